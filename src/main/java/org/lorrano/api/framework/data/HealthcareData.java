/*
 * Base record for one device measurement: named values kept in insertion order, device metadata,
 * creation and receipt timestamps, and a per-user sending state. Subclasses register their keys in
 * their constructors and expose typed getters over getIntValue and getDoubleValue. Static
 * comparators order records by created or received time. Shared static formatters, locked on each
 * use, build the display strings.
 */
package org.lorrano.api.framework.data;

import com.sk_jp.res.RES;
import com.sk_jp.util.Json;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デバイスから得られる生体情報等のデータ記録単位
 * 測定値はキーごとにValueとして格納する。
 * ユーザごとのデータ状態はUserAttributesインスタンスに保持される。
 */
public abstract class HealthcareData implements Serializable, Iterable<Value>,
Comparable<HealthcareData>, Cloneable  {

	protected static final Log log =
        LogFactory.getLog(HealthcareData.class);
	
	/**
	 * Sorts ascending by created, then by received on a tie. A null record or null created on
	 * either side, or a null received when breaking a tie, makes the pair compare as equal. For
	 * example, with equal created times, received 10:00 sorts before 10:05.
	 */
	public static Comparator<HealthcareData> MEASURED_COMPARATOR = new Comparator<HealthcareData>() {
		
		public int compare(HealthcareData o1, HealthcareData o2) {
			if (o1 == null || o1.getCreated() == null)
				return 0;
			if (o2 == null || o2.getCreated() == null)
				return 0;
			int c = o1.getCreated().compareTo(o2.getCreated());
			if (c != 0)
				return c;
			if (o1.getReceived() == null)
				return 0;
			if (o2.getReceived() == null)
				return 0;
			return o1.getReceived().compareTo(o2.getReceived());
		}
	};
	/**
	 * Same null rules as MEASURED_COMPARATOR with both comparisons reversed, so the newest created
	 * comes first.
	 */
	public static Comparator<HealthcareData> MEASURED_COMPARATOR_DESC = new Comparator<HealthcareData>() {
		
		public int compare(HealthcareData o1, HealthcareData o2) {
			if (o1 == null || o1.getCreated() == null)
				return 0;
			if (o2 == null || o2.getCreated() == null)
				return 0;
			int c = o2.getCreated().compareTo(o1.getCreated());
			if (c != 0)
				return c;
			if (o1.getReceived() == null)
				return 0;
			if (o2.getReceived() == null)
				return 0;
			return o2.getReceived().compareTo(o1.getReceived());
		}
	};
	/**
	 * Sorts ascending by received, then by created on a tie, with the same rule that nulls compare
	 * as equal.
	 */
	public static Comparator<HealthcareData> RECIEVED_COMPARATOR = new Comparator<HealthcareData>() {
		
		public int compare(HealthcareData o1, HealthcareData o2) {
			if (o1 == null || o1.getReceived() == null)
				return 0;
			if (o2 == null || o2.getReceived() == null)
				return 0;
			int c = o1.getReceived().compareTo(o2.getReceived());
			if (c != 0)
				return c;
			if (o1.getCreated() == null)
				return 0;
			if (o2.getCreated() == null)
				return 0;
			return o1.getCreated().compareTo(o2.getCreated());
		}
	};
	/**
	 * Newest received first, falling back to created when received is equal.
	 */
	public static Comparator<HealthcareData> RECIEVED_COMPARATOR_DESC = new Comparator<HealthcareData>() {
		
		public int compare(HealthcareData o1, HealthcareData o2) {
			if (o1 == null || o1.getReceived() == null)
				return 0;
			if (o2 == null || o2.getReceived() == null)
				return 0;
			int c = o2.getReceived().compareTo(o1.getReceived());
			if (c != 0)
				return c;
			if (o1.getCreated() == null)
				return 0;
			if (o2.getCreated() == null)
				return 0;
			return o2.getCreated().compareTo(o1.getCreated());
		}
	};
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the per-record sending state and user ID that HealthcareDataSender reads and updates.
	 * clone copies it, so a clone's state changes independently.
	 */
	protected UserAttributes userAttributes = new UserAttributes();
	/**
	 * Insertion-ordered, so iteration follows the order in which a subclass registers its keys.
	 * Setting an existing key replaces its Value but keeps its position.
	 */
	protected Map<String, Value> values = new LinkedHashMap<String, Value>();
	
	private String deviceId;
	private String deviceSerial;
	
	private String deviceUserId;
	private Timestamp created;
	private Timestamp received;
	
	public HealthcareData() {
	}
	
	/**
	 * Looks up the simple class name, such as BloodPressure, in RES to get a display name.
	 */
	public String getTypeName() {
            return RES.get(getClass().getSimpleName());
	}
	
	public UserAttributes getUserAttributes() {
		return userAttributes;
	}
	
	/**
	 * 測定項目
	 * @param valueType types
	 * @return
	 */
	public Value get ( String valueType ) {
            return values.get(valueType);
	}
	
	/**
	 * 測定値
	 * @param valueType types
	 * @return 測定値
	 */
	public Object getValue(String valueType) {
		Value v = get(valueType);
		return (v == null) ? null : v.getValue();
	}
	/**
	 * 測定値(int)
	 * @param valueType types
	 * @return 測定値(int)
	 */
	public Integer getIntValue(String valueType) {
		// A missing key yields null; converting a present Value is left to Value.toInt.
		Value v = get(valueType);
		return (v == null) ? null : v.toInt();
	}
	/**
	 * 測定値(double)
	 * @param valueType types
	 * @return 測定値(double)
	 */
	public Double getDoubleValue(String valueType) {
		Value v = get(valueType);
		return (v == null) ? null : v.toDouble();
	}
	
	/**
	 * Keyed by Value.getKey(), so a later Value with the same key overwrites the earlier one.
	 */
	public void set(Value v) {
		values.put(v.getKey(), v);
	}
	
	/**
	 * Returns the live map itself, not a copy, so changes made through it alter this record.
	 */
	public Map<String, Value> getValues() {
		return values;
	}

	public Iterator<Value> iterator() {
		return values.values().iterator();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}
	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}
	
	public String getDeviceUserId() {
		return deviceUserId;
	}

	public void setDeviceUserId(String deviceUserId) {
		this.deviceUserId = deviceUserId;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp createDate) {
		this.created = createDate;
	}

	public Timestamp getReceived() {
		return received;
	}

	public void setReceived(Timestamp recieveDate) {
		this.received = recieveDate;
	}

	//レポート表示の時間用
	protected static DateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Same layout as timeFormat without the year; dateFormatShort below keeps only month and day.
	 */
	protected static DateFormat timeFormatShort = new SimpleDateFormat("MM/dd HH:mm");
	protected static DateFormat dateFormatShort = new SimpleDateFormat("MM/dd");
	//数値の表示用
	protected static DecimalFormat numberFormat1 = new DecimalFormat("#,##0.0");
	/**
	 * Two fixed decimals, e.g. 5 formats as 5.00, while numberFormat1 gives 5.0.
	 */
	protected static DecimalFormat numberFormat2 = new DecimalFormat("#,##0.00");
	/**
	 * Keeps at most one decimal and drops a zero fraction: 36.0 gives 36 and 1234.56 gives
	 * 1,234.6.
	 */
	protected static DecimalFormat numberFormatInt = new DecimalFormat("#,##0.#");
	
	//formattedDateの取得
	//---------------------------------------------------------------------
	public String getFormattedTime() {
		// Each formatter is a static SimpleDateFormat shared by all records and not thread-safe,
		// so every use locks it. All three methods format created, not received.
		synchronized (timeFormat) {
			return timeFormat.format(this.getCreated());
		}
	}
	public String getFormattedTimeShort() {
		synchronized (timeFormatShort) {
			return timeFormatShort.format(this.getCreated());
		}
	}
	public String getFormattedDateShort() {
		synchronized (dateFormatShort) {
			return dateFormatShort.format(this.getCreated());
		}
	}
	
	/**
	 * 時系列ソート
	 */
	public int compareTo(HealthcareData o) {
		// Orders by created ascending like MEASURED_COMPARATOR, but without its null handling or
		// received tie-break, so this record's created must be set.
		return this.created.compareTo(o.getCreated());
	}

	/**
	 * Copies the value map, each Value in it and the UserAttributes, so edits to the copy's values
	 * or sending state leave this record unchanged. The device strings and the created and
	 * received Timestamps are shared with the copy.
	 */
	public HealthcareData clone() {
		HealthcareData d = null;
		try {
			d = (HealthcareData) super.clone();
			// The cast holds because LinkedHashMap extends HashMap, and the cloned map keeps the
			// linked order.
			d.values = (Map<String, Value>) ((HashMap<String, Value>) d.values).clone();
			d.userAttributes = d.userAttributes.clone();
	        // Replacing the values of existing keys is not a structural change, so it does not
	        // break iteration over the entry set.
	        for (Map.Entry<String, Value> e : d.getValues().entrySet())
	                d.set(e.getValue().clone());
		} catch (CloneNotSupportedException e) {
			// 起こり得ない
			log.error("CANT HAPPEN", e);
		}
		return d;
	}

	public String toString() {
		return Json.toString(this);
	}
}
