/*
 * Fitness reading that holds step count, calories, distance and fat-burning amount as Double
 * entries. Setting null or zero removes an entry, and only the step count is rounded before
 * storing.
 */
package org.lorrano.api.framework.data;

public class FitnessMonitor extends HealthcareData {
	private static final long serialVersionUID = 0L;
	
	public FitnessMonitor() {
		set(new Value("fitnessStepValue", Double.class));
		set(new Value("fitnessCalorieValue", Double.class));
		set(new Value("fitnessDistanceValue", Double.class));
		set(new Value("fitnessFatBurningAmountValue", Double.class));
	}

	public Double getStepValue() {
		return getDoubleValue("fitnessStepValue");
	}
	public void setStepValue(Double v) {
		// Null or zero removes the entry rather than storing it, so its getter returns null
		// afterwards; the same rule holds in each setter below.
		if (v == null || v == 0)
			values.remove("fitnessStepValue");
		else {
			// Rounds to one decimal: 1234.56 becomes Math.round(12345.6) / 10.0 = 1234.6. The zero
			// check runs before rounding, so 0.04 is stored as 0.0 rather than removed.
			v = Math.round(v * 10)/ 10.0;
			set(new Value("fitnessStepValue", v));
		}
	}
	public Double getCalorieValue() {
		return getDoubleValue("fitnessCalorieValue");
	}
	public void setCalorieValue(Double v) {
		if (v == null || v == 0)
			values.remove("fitnessCalorieValue");
		else
			set(new Value("fitnessCalorieValue", v));
	}
	public Double getDistanceValue() {
		return getDoubleValue("fitnessDistanceValue");
	}
	public void setDistanceValue(Double v) {
		if (v == null || v == 0)
			values.remove("fitnessDistanceValue");
		else
			set(new Value("fitnessDistanceValue", v));
	}
	public Double getFatBurningAmountValue() {
		return getDoubleValue("fitnessFatBurningAmountValue");
	}
	public void setFatBurningAmountValue(Double v) {
		if (v == null || v == 0)
			values.remove("fitnessFatBurningAmountValue");
		else
			set(new Value("fitnessFatBurningAmountValue", v));
	}

	// Formatterの付加
	//---------------------------------------------------------------------
	public String getFormattedStepValue() {
		if (getStepValue() == null)
			return null;
		// Locks the static formatter shared by all records; a step count of 1234.6 formats as
		// 1,234.6 and 8000.0 as 8,000.
		synchronized (numberFormatInt) {
			return numberFormatInt.format(getStepValue());
		}
	}
	public String getFormattedCalorieValue() {
		if (getCalorieValue() == null)
			return null;
		synchronized (numberFormatInt) {
			return numberFormatInt.format(getCalorieValue());
		}
	}
	public String getFormattedDistanceValue() {
		if (getDistanceValue() == null)
			return null;
		synchronized (numberFormatInt) {
			return numberFormatInt.format(getDistanceValue());
		}
	}
}

//-----------------------------------------------------------------------
// End of file
//-----------------------------------------------------------------------
