/*
 * Checks LocalUser alone: a hashed password and a blank one, the service account built from the
 * service fields, an XML round trip of all of these, and the order users sort in. The user helper
 * sets only a name and a display index, and every other field is set by the test that needs it.
 */
package org.lorrano.intelapp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk_jp.xml.XMLSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lorrano.api.framework.StorageService;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.WeighingScale;
import org.lorrano.api.framework.impl.ServiceKaradaLog;

class LocalUserTest {
	/**
	 * A day in milliseconds, 86,400,000, held in a long so 365 * DAY, about 31.5 billion, does not
	 * overflow an int.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	static LocalUser user(String name, int displayIndex) {
		LocalUser user = new LocalUser();
		user.setName(name);
		user.setDisplayIndex(displayIndex);
		return user;
	}

	/** Stored and loaded as Main.save and Main.statusLoad do. */
	static LocalUser saveAndLoad(LocalUser user) {
		return (LocalUser) XMLSerializer.toObject(XMLSerializer.toXML(user));
	}

	@Test
	void aPasswordIsStoredHashedAndChecked() {
		LocalUser user = user("Hanako", 0);
		user.setPassword("s3cret");
		// The plain password must appear nowhere in the XML, and the check is case sensitive.
		assertFalse(XMLSerializer.toXML(user).contains("s3cret"));
		assertTrue(user.auth("s3cret"));
		assertFalse(user.auth("S3cret"));
	}

	@Test
	void aBlankPasswordRemovesItAndThenAnyPasswordPasses() {
		LocalUser user = user("Hanako", 0);
		user.setPassword("s3cret");
		// A password of only a space counts as blank: it removes the password, and auth then
		// passes for any input.
		user.setPassword(" ");
		assertFalse(user.isPasswordEnabled());
		assertTrue(user.auth("anything"));
	}

	@Test
	void aServiceUserIdGivesOneAccountForTheChosenService() {
		LocalUser user = user("Hanako", 0);
		user.setServiceName(ServiceKaradaLog.class.getName());
		user.setServicePassword("pw");
		// With no user id the account list stays empty even though a service and a password are
		// set.
		assertTrue(user.getServiceAccounts().isEmpty());

		user.setServiceUserId("alice");
		List<StorageService.Account> accounts = user.getServiceAccounts();
		assertEquals(1, accounts.size());
		assertEquals(ServiceKaradaLog.class.getName(), accounts.get(0).getServiceName());
		assertEquals("alice", accounts.get(0).getUserId());
		assertEquals("pw", accounts.get(0).getPassword());
	}

	@Test
	void aUserSurvivesSaveAndLoad() {
		LocalUser user = user("Hanako", 3);
		user.setPassword("s3cret");
		user.setServiceName(ServiceKaradaLog.class.getName());
		user.setServiceUserId("alice");
		user.setGraphRange(BloodPressure.class, 7 * DAY);
		user.setGraphRange(WeighingScale.class, 365 * DAY);

		LocalUser loaded = saveAndLoad(user);
		assertEquals("Hanako", loaded.getName());
		assertEquals(3, loaded.getDisplayIndex());
		assertTrue(loaded.auth("s3cret"));
		assertFalse(loaded.auth("wrong"));
		assertEquals("alice", loaded.getServiceAccounts().get(0).getUserId());
		assertEquals(7 * DAY, loaded.getGraphRange(BloodPressure.class));
		assertEquals(365 * DAY, loaded.getGraphRange(WeighingScale.class));
		// A class with no range set reads as 0 after loading.
		assertEquals(0, loaded.getGraphRange(FitnessMonitor.class));
	}

	@Test
	void loadedUsersSortByDisplayIndex() {
		List<LocalUser> users = new ArrayList<>();
		// Display indexes 2, 10 and 1 come out as a, b, c, so the order is numeric: 10 sorts after
		// 2, which a text order would not give.
		for (LocalUser u : new LocalUser[] {user("b", 2), user("c", 10), user("a", 1)}) {
			users.add(saveAndLoad(u));
		}
		Collections.sort(users);
		List<String> names = new ArrayList<>();
		for (LocalUser u : users) {
			names.add(u.getName());
		}
		assertEquals(List.of("a", "b", "c"), names);
	}
}
