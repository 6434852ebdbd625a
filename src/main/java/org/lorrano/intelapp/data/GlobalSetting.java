/*
 * Application-wide settings as a plain bean with one getter and setter per field; only the
 * language and the received sound start with non-false defaults.
 */
package org.lorrano.intelapp.data;

import java.util.Locale;

/**
 * アプリ全体の設定。setting.xml に保存される。
 */
public class GlobalSetting {

	/** 表示言語。既定はこのマシンのロケールの言語 */
	private Locale lang = new Locale(Locale.getDefault().getLanguage());
	/**
	 * This flag and the next two start false until they are set.
	 */
	private boolean useLastData;
	private boolean needsConfirm;
	private boolean autoDetect;
	/**
	 * The only flag that is on by default.
	 */
	private boolean soundReceived = true;

	public Locale getLang() {
		return lang;
	}

	public void setLang(Locale lang) {
		this.lang = lang;
	}

	public boolean isUseLastData() {
		return useLastData;
	}

	public void setUseLastData(boolean useLastData) {
		this.useLastData = useLastData;
	}

	public boolean isNeedsConfirm() {
		return needsConfirm;
	}

	public void setNeedsConfirm(boolean needsConfirm) {
		this.needsConfirm = needsConfirm;
	}

	public boolean isAutoDetect() {
		return autoDetect;
	}

	public void setAutoDetect(boolean autoDetect) {
		this.autoDetect = autoDetect;
	}

	public boolean isSoundReceived() {
		return soundReceived;
	}

	public void setSoundReceived(boolean soundReceived) {
		this.soundReceived = soundReceived;
	}
}
