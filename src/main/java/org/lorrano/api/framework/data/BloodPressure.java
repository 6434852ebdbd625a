/*
 * Blood pressure reading that stores systolic, diastolic and pulse values as Double entries under
 * the keys sbp, dbp and pulseRate, with display strings from the shared formatter.
 */
package org.lorrano.api.framework.data;

public class BloodPressure extends HealthcareData {
	private static final long serialVersionUID = 0L;
	
	/**
	 * Each key is registered up front from the key and Double.class, so iteration order is sbp,
	 * dbp, pulseRate before any value is set.
	 */
	public BloodPressure() {
		set(new Value("sbp", Double.class));
		set(new Value("dbp", Double.class));
		set(new Value("pulseRate", Double.class));
	}
	
	public Double getSystolicBp() {
		return getDoubleValue("sbp");
	}
	public void setSystolicBp(Double v) {
		// Null or zero removes the key instead of storing it, so the getter then returns null. For
		// example, setSystolicBp(0.0) drops sbp and getFormattedSystolicBp() returns null.
		if (v == null || v == 0)
			values.remove("sbp");
		else
			set(new Value("sbp", v));
	}
	public Double getDiastolicBp() {
		return getDoubleValue("dbp");
	}
	public void setDiastolicBp(Double v) {
		if (v == null || v == 0)
			values.remove("dbp");
		else
			set(new Value("dbp", v));
	}
	public Double getPulseRate() {
		return getDoubleValue("pulseRate");
	}
	public void setPulseRate(Double v) {
		if (v == null || v == 0)
			values.remove("pulseRate");
		else
			set(new Value("pulseRate", v));
	}

	
	// Formatterの付加
	//---------------------------------------------------------------------
	public String getFormattedSystolicBp() {
		if (getSystolicBp() == null)
			return null;
		// The formatter is a static DecimalFormat shared by all records and not thread-safe, hence
		// the lock. 120.0 formats as 120 and 1234.56 as 1,234.6.
		synchronized (numberFormatInt) {
			return numberFormatInt.format(getSystolicBp());
		}
	}
	public String getFormattedDiastolicBp() {
		if (getDiastolicBp() == null)
			return null;
		synchronized (numberFormatInt) {
			return numberFormatInt.format(getDiastolicBp());
		}
	}
	public String getFormattedPulseRate() {
		if (getPulseRate() == null)
			return null;
		synchronized (numberFormatInt) {
			return numberFormatInt.format(getPulseRate());
		}
	}
}
