package org.lorrano.api.framework.data;

import com.sk_jp.res.RES;

import java.io.Serializable;

/**
 * a single measured value, stored as string together with its key and type
 */
public class Value implements Serializable, Cloneable {
	private static final long serialVersionUID = 0L;

	public static final String KEY_HEIGHT = "height";
	public static final String KEY_WEIGHT = "weight";
	public static final String KEY_BMI = "bmi";
	public static final String KEY_PERCENT_OF_BODY_FAT = "perOfFat";
	public static final String KEY_BASAL_METABOLISM = "basalMetabolism";
	public static final String KEY_BODY_WATER_VOLUME = "bodyWaterVolume";
	public static final String KEY_MUSCLE_MASS_VALUE = "muscleMassValue";
	public static final String KEY_SYSTOLIC_BP = "sbp";
	public static final String KEY_DIASTOLIC_BP = "dbp";
	public static final String KEY_PULSE_RATE = "pulseRate";
	public static final String KEY_FITNESS_STEP_VALUE = "fitnessStepValue";
	public static final String KEY_FITNESS_CALORIE_VALUE = "fitnessCalorieValue";
	public static final String KEY_FITNESS_DISTANCE_VALUE = "fitnessDistanceValue";
	public static final String KEY_FITNESS_FAT_BURNING_AMOUNT_VALUE = "fitnessFatBurningAmountValue";
	public static final String KEY_THERMOMETER = "thermometer";

	private String key;
	private Class<?> type;
	private String value;

	public Value() {
	}

	public Value(String key, Class<?> type) {
		this.key = key;
		this.type = type;
	}

	/**
	 * Constructor
	 *
	 * @param key key
	 * @param number An int number to set
	 */
	public Value(String key, int number) {
		this.key = key;
		this.type = Integer.class;
		setValue(number);
	}

	/**
	 * Constructor
	 *
	 * @param key key
	 * @param number A double number to set
	 */
	public Value(String key, double number) {
		this.key = key;
		this.type = Double.class;
		setValue(number);
	}

	/**
	 * Constructor
	 *
	 * @param key key
	 * @param text text to set
	 */
	public Value(String key, String text) {
		this.key = key;
		this.type = String.class;
		setValue(text);
	}

	/**
	 * get key
	 *
	 * @return key
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * get type
	 *
	 * @return type
	 */
	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	/**
	 * get string representation of value
	 *
	 * @return string representation of value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * <p>
	 * set value
	 * </p>
	 * <p>
	 * internally, it is always stored as string
	 * </p>
	 *
	 * @param value value to set
	 */
	public void setValue(Object value) {
		if (value == null) {
			this.value = null;
		}
		else {
			this.value = String.valueOf(value);
		}
	}

	/**
	 * Returns the int representation of this Value
	 *
	 * @return Int representation of this Value
	 */
	public Integer toInt() {
		Double number = toDouble();
		if (number == null) {
			return null;
		}
		return Integer.valueOf(number.intValue());
	}

	/**
	 * Returns the double representation of this Value
	 *
	 * @return Double representation of this Value
	 */
	public Double toDouble() {
		if (value == null) {
			return null;
		}
		// A stored text that is not a number throws NumberFormatException here rather than
		// returning null.
		return Double.parseDouble(value);
	}

	/**
	 * <p>
	 * get type name with unit by resource
	 * </p>
	 * <p>
	 * e.g. weight(kg)
	 * </p>
	 *
	 * @return name with unit
	 */
	public String getNameWithUnit() {
		String unit = getUnit();
		if (unit == null) {
			return getName();
		}
		return getName() + "(" + unit + ")";
	}

	/**
	 * <p>
	 * get type name by resource
	 * </p>
	 * <p>
	 * e.g. weight
	 * </p>
	 *
	 * @return name
	 */
	public String getName() {
		// When no resource exists for the key, the raw key is used as the display name.
		return RES.get("typeName." + this.key, this.key);
	}

	/**
	 * get unit name by resource
	 *
	 * @return unit name, null is returned when there is no corresponding resource
	 */
	public String getUnit() {
		// The null default means getNameWithUnit leaves off the parentheses for keys without a
		// unit resource.
		return RES.get("unit." + this.key, null);
	}

	@Override
	public Value clone() {
		Value copy = null;
		try {
			// Shallow copy: key, type and value are immutable or shared references, so the copy is
			// independent for reassignment.
			copy = (Value) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// DO NOTHING
		}
		return copy;
	}

	@Override
	public String toString() {
		// When no unit resource exists this prints the text "null" after the value.
		return key + ":" + value + " " + getUnit();
	}
}
