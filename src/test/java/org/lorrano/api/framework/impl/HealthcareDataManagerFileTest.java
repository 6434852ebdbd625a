/*
 * Checks the file-backed data manager on a fresh JUnit temporary folder per test. Records received
 * with no user are stored, and storing listeners hear of them once per type. They can then be read
 * back and removed. Sent records leave the received pool for a per-user store, which then follows
 * removing records, renaming the user and deleting the user.
 */
package org.lorrano.api.framework.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorrano.api.framework.HealthcareDataManager;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.HealthcareData;

class HealthcareDataManagerFileTest {

	@TempDir
	File dir;

	/**
	 * The created time is a fixed base plus the systolic value in milliseconds, so readings of 120
	 * and 130 get distinct timestamps 10 ms apart; diastolic and pulse are the same for every
	 * reading.
	 */
	static BloodPressure reading(String user, double sys) {
		BloodPressure d = new BloodPressure();
		d.setCreated(new Timestamp(1765000000000L + (long) sys));
		d.setSystolicBp(sys);
		d.setDiastolicBp(80.0);
		d.setPulseRate(60.0);
		d.getUserAttributes().setUserId(user);
		return d;
	}

	@Test
	void storedRecordsLoadBackAndReachTheListeners() {
		HealthcareDataManagerFile manager = new HealthcareDataManagerFile(dir.getPath());
		List<Class<? extends HealthcareData>> storedTypes = new ArrayList<>();
		manager.addStoringListener(new HealthcareDataManager.StoringListener() {
			public void stored(List<HealthcareData> list, Class<? extends HealthcareData> type) {
				storedTypes.add(type);
			}
			public void storingError(Exception e) {
			}
		});
		assertTrue(manager.receiveData(List.of(reading(null, 120), reading(null, 130))));
		// The batch of two gives a single listener call carrying BloodPressure.class, so the list
		// holds one entry, not one per record.
		assertEquals(List.of(BloodPressure.class), storedTypes);
		List<HealthcareData> loaded = manager.getRecieved(BloodPressure.class);
		assertEquals(2, loaded.size());
		manager.removeRecieved(loaded.subList(0, 1));
		assertEquals(1, manager.getRecieved(BloodPressure.class).size());
	}

	@Test
	void sentRecordsMoveToTheUserAndFollowRenameAndDelete() throws Exception {
		HealthcareDataManagerFile manager = new HealthcareDataManagerFile(dir.getPath());
		// The sender gets an empty service map before sending; the assertions below check only
		// where the records are kept afterwards.
		manager.getSender().setServiceMap(Collections.emptyMap());
		manager.storeRecieved(List.of(reading("anna", 120), reading("anna", 125)));
		manager.send(manager.getRecieved(BloodPressure.class));

		// Sending empties the received pool, and both records are then found under the user id set
		// on them.
		assertTrue(manager.getRecieved(BloodPressure.class).isEmpty());
		List<HealthcareData> mine = manager.getByUser("anna", BloodPressure.class);
		assertEquals(2, mine.size());

		manager.removeByUser("anna", mine.subList(0, 1));
		assertTrue(manager.rename("anna", "bea"));
		assertTrue(manager.getByUser("anna", BloodPressure.class).isEmpty());
		List<HealthcareData> hers = manager.getByUser("bea", BloodPressure.class);
		assertEquals(1, hers.size());
		// After removing the first record, bea's only record must be mine.get(1), the reading with
		// systolic 125.
		assertEquals(((BloodPressure) mine.get(1)).getSystolicBp(), ((BloodPressure) hers.get(0)).getSystolicBp());

		assertTrue(manager.deleteUser("bea"));
		assertTrue(manager.getByUser("bea", BloodPressure.class).isEmpty());
		// Deleting the user also removes the user's folder under user/ in the manager's directory.
		assertTrue(Files.notExists(new File(dir, "user/bea").toPath()));
	}
}
