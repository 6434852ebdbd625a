/*
 * Holds one user's data state (owner id, selection flag, file name and sending state) plus a map
 * of named extra values that put and get work on. clone gives a copy with its own map, so adding
 * or removing names on one copy leaves the other alone, while the value objects themselves stay
 * shared.
 */
package org.lorrano.api.framework.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * ユーザごとのデータ状態。どのユーザのデータか、選択状態、保存ファイル名、送信状態と、
 * 名前付きの追加値を保持する。
 */
public class UserAttributes implements Serializable, Cloneable {
	private static final long serialVersionUID = 0L;

	/**
	 * 送信状態
	 */
	public enum SendingState {
		SENDING,
		SENT,
		NEEDS_RESEND,
		CANNOT_RETRY,
	}

	private String userId;
	private boolean selected;
	private String filename;
	private SendingState sendingState;
	/**
	 * Never holds a null value, because put removes the key instead of storing null.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public SendingState getSendingState() {
		return sendingState;
	}

	public void setSendingState(SendingState sendingState) {
		this.sendingState = sendingState;
	}

	/**
	 * 名前付きの追加値を設定する。null を設定すると値を取り除く。
	 */
	public void put(String name, Object value) {
		// Removing on null means get returns null alike for a name never set and a name cleared.
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}

	@Override
	public UserAttributes clone() {
		try {
			UserAttributes copy = (UserAttributes) super.clone();
			// super.clone copies fields shallowly, so without a new map both objects would share
			// one, and a put on the copy would show in the original.
			copy.values = new HashMap<String, Object>(values);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Object.clone only throws this for classes that do not implement Cloneable, which
			// this one does.
			throw new InternalError(e);
		}
	}
}
