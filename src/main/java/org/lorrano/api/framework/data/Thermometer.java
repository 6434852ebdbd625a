/*
 * Temperature reading stored as a single Integer entry under the key thermometer, with its display
 * string from the shared formatter.
 */
package org.lorrano.api.framework.data;

public class Thermometer extends HealthcareData {
	private static final long serialVersionUID = 0L;
	
	public Thermometer() {
		set(new Value("thermometer", Integer.class));
	}

	public Integer getThermometerValue() {
		return getIntValue("thermometer");
	}
	
	/**
	 * Takes a primitive int, so unlike the other readings' setters it always stores the value,
	 * zero included, and never removes the key.
	 */
	public void setThermometerValue(int v) {
		set(new Value("thermometer", v));
	}

	// Formatterの付加
	//---------------------------------------------------------------------
	public String getFormattedThermometerValue() {
		if (getThermometerValue() == null)
			return null;
		synchronized (numberFormatInt) {
			return numberFormatInt.format(getThermometerValue());
		}
	}

}

//-----------------------------------------------------------------------
// End of file
//-----------------------------------------------------------------------
