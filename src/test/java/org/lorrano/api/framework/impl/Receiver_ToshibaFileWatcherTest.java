/*
 * Drives the export receiver by writing XML export files and calling its file-change handler
 * directly, then checks what reaches the measuring listener. It covers blood pressure, scale and
 * fitness values with their units converted. Records are taken only once the listener accepts
 * them, and a systolic reading with no pulse is held back until the pulse arrives. The "checked"
 * preferences node is cleared before each test, so records remembered from earlier runs don't drop
 * out of a batch.
 */
package org.lorrano.api.framework.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk_jp.io.FileWatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lorrano.api.framework.HealthcareDataReader;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.WeighingScale;

class Receiver_ToshibaFileWatcherTest {

	Receiver_ToshibaFileWatcher receiver;
	/**
	 * Every batch handed to the listener, in order; receive() returns the newest one only if its
	 * own call added it.
	 */
	List<List<HealthcareData>> batches = new ArrayList<>();
	/**
	 * The listener's answer to each batch; setting it to false rejects the batch, and the receiver
	 * then offers the same records again on the next read.
	 */
	boolean accept = true;

	@BeforeEach
	void start() throws Exception {
		Preferences.userNodeForPackage(Receiver_ToshibaFileWatcher.class).node("checked").clear();
		receiver = new Receiver_ToshibaFileWatcher();
		receiver.addMeasuringListener(new HealthcareDataReader.Listener() {
			public boolean receiveData(List<HealthcareData> data) {
				batches.add(data);
				return accept;
			}
			public void receiveError(Exception e) {
			}
		});
		receiver.start();
	}

	@AfterEach
	void stop() {
		receiver.stop();
	}

	/** Writes an export file outside the watched folders and hands it to the receiver. */
	List<HealthcareData> receive(String name, String dataType, String... records) throws Exception {
		// The device name is both the folder under exports/HealthCare and the file name, so
		// repeated calls for one device overwrite the same file with the full record list given.
		File f = new File("exports/HealthCare/" + name + "/dev/" + name + ".xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("<export><device_info><data_type>" + dataType + "</data_type><device_id>DEV-1</device_id></device_info><msrd_data>"
				+ String.join("", records) + "</msrd_data></export>").getBytes(StandardCharsets.UTF_8));
		int before = batches.size();
		receiver.fileChanged(f, FileWatcher.Op.MODIFIED);
		// Null means the call produced no batch at all, while an empty list means a batch was
		// delivered that held no new records.
		return batches.size() > before ? batches.get(batches.size() - 1) : null;
	}

	/**
	 * Each record carries serial SN-<num> and person_id 2, which come back as the reading's device
	 * serial and device user id.
	 */
	static String record(int num, String syncDate, String values) {
		return "<record num=\"" + num + "\"><sync_date>" + syncDate + "</sync_date><production_spec><spec><spec_type>serial-number</spec_type>"
				+ "<prod_spec>SN-" + num + "</prod_spec></spec></production_spec><person_id>2</person_id>" + values + "</record>";
	}

	/**
	 * Only the systolic value has a unit and a time stamp; the diastolic value is paired with the
	 * systolic one inside the record.
	 */
	static String bp(int sys, int dia, String time) {
		return "<systolic_value>" + sys + "</systolic_value><systolic_unit_code>mmHg</systolic_unit_code><systolic_time_stamp>" + time
				+ "</systolic_time_stamp><diastolic_value>" + dia + "</diastolic_value>";
	}

	static String pulse(int pulse, String time) {
		return "<pulse_rate_value>" + pulse + "</pulse_rate_value><pulse_rate_time_stamp>" + time + "</pulse_rate_time_stamp>";
	}

	@Test
	void bloodPressureRecordsBecomeOneReadingEach() throws Exception {
		List<HealthcareData> list = receive("BloodPressureMonitor", "Blood Pressure Monitor",
				record(1, "20261201080000", bp(121, 79, "20261201075901") + pulse(66, "20261201075903")),
				record(2, "20261202080000", bp(130, 85, "20261202075901") + pulse(70, "20261202075901")));
		assertEquals(2, list.size());
		BloodPressure first = (BloodPressure) list.get(0);
		assertEquals(121.0, first.getSystolicBp());
		assertEquals(79.0, first.getDiastolicBp());
		assertEquals(66.0, first.getPulseRate());
		assertEquals("DEV-1", first.getDeviceId());
		assertEquals("SN-1", first.getDeviceSerial());
		assertEquals("2", first.getDeviceUserId());
		// The record number attribute is expected to be absent from the user attributes of a
		// delivered reading.
		assertEquals(null, first.getUserAttributes().get("recordNumber"));
	}

	@Test
	void weighingScaleValuesMergeAndConvertUnits() throws Exception {
		List<HealthcareData> list = receive("WeighingScale", "Weighing Scale", record(1, "20261201080000",
				"<height_value>1.7</height_value><height_unit_code>m</height_unit_code><height_time_stamp>20261201075900</height_time_stamp>"
				+ "<weight_value>65000</weight_value><weight_unit_code>g</weight_unit_code><weight_time_stamp>20261201075905</weight_time_stamp>"
				+ "<fat_value>20.5</fat_value><fat_time_stamp>20261201075912</fat_time_stamp>"));
		assertEquals(1, list.size());
		WeighingScale w = (WeighingScale) list.get(0);
		// Height 1.7 m becomes 170.0 and weight 65000 g becomes 65.0. The BMI 65 / 1.7² = 65 /
		// 2.89 ≈ 22.49 is expected as 22.5, so it is rounded to one decimal.
		assertEquals(170.0, w.getHeight());
		assertEquals(65.0, w.getWeight());
		assertEquals(20.5, w.getPerOfFat());
		assertEquals(22.5, w.getBmi());
	}

	@Test
	void fitnessValuesAreStoredInCaloriesAndMetres() throws Exception {
		List<HealthcareData> list = receive("FitnessMonitor", "Fitness Monitor", record(1, "20261201080000",
				"<step_value>5000</step_value><step_time_stamp>20261201070000</step_time_stamp>"
				+ "<calorie_value>150</calorie_value><calorie_unit_code>kcal</calorie_unit_code><calorie_time_stamp>20261201070000</calorie_time_stamp>"
				+ "<distance_value>3.5</distance_value><distance_unit_code>km</distance_unit_code><distance_time_stamp>20261201070000</distance_time_stamp>"));
		FitnessMonitor f = (FitnessMonitor) list.get(0);
		assertEquals(5000.0, f.getStepValue());
		// 150 kcal is expected as 150000.0 and 3.5 km as 3500.0.
		assertEquals(150000.0, f.getCalorieValue());
		assertEquals(3500.0, f.getDistanceValue());
	}

	@Test
	void recordsAreTakenOnceAndARejectedBatchIsReadAgain() throws Exception {
		String one = record(1, "20261201080000", bp(121, 79, "20261201075901") + pulse(66, "20261201075901"));
		accept = false;
		// The listener rejects this first batch of one record, so the record is not marked as
		// taken.
		assertEquals(1, receive("BloodPressureMonitor", "Blood Pressure Monitor", one).size());
		accept = true;
		// Read again with acceptance on, the same record comes back, and this time it is accepted.
		assertEquals(1, receive("BloodPressureMonitor", "Blood Pressure Monitor", one).size());
		// A third read still delivers a batch, because receive() would return null otherwise, but
		// that batch is empty since record 1 is already taken.
		assertTrue(receive("BloodPressureMonitor", "Blood Pressure Monitor", one).isEmpty());
	}

	@Test
	void aReadingWithoutItsPulseWaitsForIt() throws Exception {
		String one = record(1, "20261201080000", bp(121, 79, "20261201075901") + pulse(66, "20261201075901"));
		// Record 2 has systolic and diastolic values but no pulse, so the first read delivers only
		// record 1.
		String systolic = record(2, "20261202080000", bp(130, 85, "20261202075901"));
		assertEquals(1, receive("BloodPressureMonitor", "Blood Pressure Monitor", one, systolic).size());
		// Record 1 is already taken. Record 3 supplies the pulse one second after record 2's
		// systolic stamp, and the two merge into a single reading of 130 with pulse 72.
		List<HealthcareData> list = receive("BloodPressureMonitor", "Blood Pressure Monitor", one, systolic,
				record(3, "20261202080000", pulse(72, "20261202075902")));
		assertEquals(1, list.size());
		assertEquals(130.0, ((BloodPressure) list.get(0)).getSystolicBp());
		assertEquals(72.0, ((BloodPressure) list.get(0)).getPulseRate());
	}
}
