package org.lorrano.api.framework.data;

import java.util.Iterator;
import java.util.Map;

/**
 * weighing scale data
 */
public class WeighingScale
		extends HealthcareData {
	private static final long serialVersionUID = 0L;

	/**
	 * decision enum for BMI
	 */
	public enum BMIDecision {
		UNKNOWN,
		SLIM,
		NORMAL,
		FATNESS_I,
		FATNESS_II,
		FATNESS_III,
		FATNESS_IV,
		;
	}

	/**
	 * Constructor
	 */
	public WeighingScale() {
		set(new Value(Value.KEY_HEIGHT, Double.class));
		set(new Value(Value.KEY_WEIGHT, Double.class));
		set(new Value(Value.KEY_PERCENT_OF_BODY_FAT, Double.class));
		set(new Value(Value.KEY_BASAL_METABOLISM, Double.class));
		set(new Value(Value.KEY_BODY_WATER_VOLUME, Double.class));
		set(new Value(Value.KEY_MUSCLE_MASS_VALUE, Double.class));
		set(new Value(Value.KEY_BMI, Double.class));
	}

	// --- height

	/**
	 * get height
	 *
	 * @return height
	 */
	public Double getHeight() {
		return getDoubleValue(Value.KEY_HEIGHT);
	}

	/**
	 * set height
	 *
	 * @param height height
	 */
	public void setHeight(Double height) {
		// Zero is treated like null and removes the entry, so a zero height never reaches the BMI
		// division.
		if ((height == null) || (height.doubleValue() == 0.0)) {
			values.remove(Value.KEY_HEIGHT);
		}
		else {
			set(new Value(Value.KEY_HEIGHT, height.doubleValue()));
			// BMI is recomputed on every accepted height, overwriting any BMI set earlier.
			calcBmi();
		}
	}

	// --- weight

	/**
	 * get weight
	 *
	 * @return weight
	 */
	public Double getWeight() {
		return getDoubleValue(Value.KEY_WEIGHT);
	}

	/**
	 * set weight
	 *
	 * @param weight weight
	 */
	public void setWeight(Double weight) {
		if ((weight == null) || (weight.doubleValue() == 0.0)) {
			values.remove(Value.KEY_WEIGHT);
		}
		else {
			set(new Value(Value.KEY_WEIGHT, weight.doubleValue()));
			// Same as height: a new weight replaces the stored BMI when height is also present.
			calcBmi();
		}
	}

	// --- BMI

	/**
	 * get bmi. if it doesn't have, calculate from height and weight
	 *
	 * @return the weight / (height * height)
	 */
	public Double getBmi() {
		Double bmi = getDoubleValue(Value.KEY_BMI);
		if (bmi != null) {
			return bmi;
		}
		// Only reached when no BMI is stored; the computed result is then stored as a side effect.
		return calcBmi();
	}

	/**
	 * set bmi
	 *
	 * @param bmi BMI
	 */
	public void setBmi(Double bmi) {
		if ((bmi == null) || (bmi.doubleValue() == 0.0)) {
			values.remove(Value.KEY_BMI);
		}
		else {
			set(new Value(Value.KEY_BMI, bmi.doubleValue()));
		}
	}

	/**
	 * calc bmi
	 *
	 * @return BMI
	 */
	private Double calcBmi() {
		if ((getWeight() == null) || (getHeight() == null) || (getHeight().doubleValue() == 0.0)) {
			return null;
		}
		// Height is taken in centimetres, hence the factor 10000; 70 kg at 175 cm gives 70 * 10000
		// / 30625 = 22.857.
		double bmi = getWeight() * 10000.0 / (getHeight() * getHeight());
		// Rounds to one decimal place, so 22.857 becomes 22.9.
		bmi = Math.round(bmi * 10.0) / 10.0;
		// Stores the result so later getBmi calls read it instead of recomputing.
		setBmi(bmi);
		return bmi;
	}

	/**
	 * get BMI decision
	 *
	 * @return bmi decision
	 */
	public BMIDecision getBmiDecisionKey() {
		Double bmi = getBmi();
		if (bmi == null) {
			return BMIDecision.UNKNOWN;
		}
		// Anything from 18.5 up to below 25 stays NORMAL; checks run from the highest band down so
		// each threshold is a lower bound.
		BMIDecision decision = BMIDecision.NORMAL;
		if (bmi.doubleValue() < 18.5) {
			decision = BMIDecision.SLIM;
		}
		else if (bmi.doubleValue() >= 40) {
			decision = BMIDecision.FATNESS_IV;
		}
		else if (bmi.doubleValue() >= 35) {
			decision = BMIDecision.FATNESS_III;
		}
		else if (bmi.doubleValue() >= 30) {
			decision = BMIDecision.FATNESS_II;
		}
		else if (bmi.doubleValue() >= 25) {
			decision = BMIDecision.FATNESS_I;
		}
		return decision;
	}

	// --- perOfFat

	/**
	 * get % of body fat
	 *
	 * @return % of body fat
	 */
	public Double getPerOfFat() {
		return getDoubleValue(Value.KEY_PERCENT_OF_BODY_FAT);
	}

	/**
	 * set % of body fat
	 *
	 * @param perOfFat % of body fat
	 */
	public void setPerOfFat(Double perOfFat) {
		if ((perOfFat == null) || (perOfFat.doubleValue() == 0.0)) {
			values.remove(Value.KEY_PERCENT_OF_BODY_FAT);
		}
		else {
			set(new Value(Value.KEY_PERCENT_OF_BODY_FAT, perOfFat.doubleValue()));
		}
	}

	// --- basalMetabolism

	/**
	 * get BasalMetabolism
	 *
	 * @return BasalMetabolism
	 */
	public Double getBasalMetabolism() {
		return getDoubleValue(Value.KEY_BASAL_METABOLISM);
	}

	/**
	 * set BasalMetabolism
	 *
	 * @param basalMetabolism BasalMetabolism
	 */
	public void setBasalMetabolism(Double basalMetabolism) {
		if ((basalMetabolism == null) || (basalMetabolism.doubleValue() == 0.0)) {
			values.remove(Value.KEY_BASAL_METABOLISM);
		}
		else {
			set(new Value(Value.KEY_BASAL_METABOLISM, basalMetabolism.doubleValue()));
		}
	}

	// --- bodyWaterVolume

	/**
	 * get body water volume
	 *
	 * @return body water volume
	 */
	public Double getBodyWaterVolume() {
		return getDoubleValue(Value.KEY_BODY_WATER_VOLUME);
	}

	/**
	 * set body water volume
	 *
	 * @param bodyWaterVolume body water volume
	 */
	public void setBodyWaterVolume(Double bodyWaterVolume) {
		if ((bodyWaterVolume == null) || (bodyWaterVolume.doubleValue() == 0.0)) {
			values.remove(Value.KEY_BODY_WATER_VOLUME);
		}
		else {
			set(new Value(Value.KEY_BODY_WATER_VOLUME, bodyWaterVolume.doubleValue()));
		}
	}

	// --- muscleMassValue

	/**
	 * Get Muscle Mass Value
	 *
	 * @return MuscleMassValue
	 */
	public Double getMuscleMassValue() {
		return getDoubleValue(Value.KEY_MUSCLE_MASS_VALUE);
	}

	/**
	 * set muscle mass value
	 *
	 * @param muscleMassValue muscle mass value
	 */
	public void setMuscleMassValue(Double muscleMassValue) {
		if ((muscleMassValue == null) || (muscleMassValue.doubleValue() == 0.0)) {
			values.remove(Value.KEY_MUSCLE_MASS_VALUE);
		}
		else {
			set(new Value(Value.KEY_MUSCLE_MASS_VALUE, muscleMassValue.doubleValue()));
		}
	}

	// --- height

	/**
	 * get formatted height
	 *
	 * @return formatted height
	 */
	public String getFormattedHeight() {
		if (getHeight() == null) {
			return null;
		}
		// The format objects are shared and not thread safe, so each use locks on the instance.
		synchronized (numberFormat1) {
			return numberFormat1.format(getHeight());
		}
	}

	// --- weight

	/**
	 * get formatted weight
	 *
	 * @return formatted weight
	 */
	public String getFormattedWeight() {
		if (getWeight() == null) {
			return null;
		}
		synchronized (numberFormat2) {
			return numberFormat2.format(getWeight());
		}
	}

	// --- bmi

	/**
	 * get formatted bmi
	 *
	 * @return formatted bmi
	 */
	public String getFormattedBmi() {
		Double bmi = getBmi();
		if (bmi == null) {
			return null;
		}
		synchronized (numberFormat1) {
			return numberFormat1.format(bmi);
		}
	}

	// --- perOfFat

	/**
	 * get formatted % of body fat
	 *
	 * @return formatted % of body fat
	 */
	public String getFormattedPerOfFat() {
		if (getPerOfFat() == null) {
			return null;
		}
		synchronized (numberFormat1) {
			return numberFormat1.format(getPerOfFat());
		}
	}

	// --- basalMetabolism

	/**
	 * get formatted BasalMetabolism
	 *
	 * @return formatted BasalMetabolism
	 */
	public String getFormattedBasalMetabolism() {
		if (getBasalMetabolism() == null) {
			return null;
		}
		// Truncates the fraction rather than rounding, so 1450.8 prints as 1450.
		return String.valueOf(getBasalMetabolism().intValue());
	}

	// --- bodyWaterVolume

	/**
	 * get formatted body water volume
	 *
	 * @return formatted body water volume
	 */
	public String getFormattedBodyWaterVolume() {
		if (getBodyWaterVolume() == null) {
			return null;
		}
		return String.valueOf(getBodyWaterVolume().intValue());
	}

	// --- muscleMassValue

	/**
	 * Get Formatted Muscle Mass Value
	 *
	 * @return Formatted MuscleMassValue
	 */
	public String getFormattedMuscleMassValue() {
		if (getMuscleMassValue() == null) {
			return null;
		}
		return String.valueOf(getMuscleMassValue().intValue());
	}

	@Override
	public Map<String, Value> getValues() {
		// Forces BMI to be computed and stored before callers see the map, so it appears even if
		// only height and weight were set.
		getBmi();// calculate bmi
		return super.getValues();
	}

	@Override
	public Iterator<Value> iterator() {
		getBmi();// calculate bmi
		return super.iterator();
	}
}
