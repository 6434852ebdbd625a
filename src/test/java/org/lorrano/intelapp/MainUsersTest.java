/*
 * Starts the program through Desktop and works it as a user would: switching language from the
 * tray, registering, logging in, editing and deleting a user, setting auto start and moving the
 * window. Each test reads the outcome off Main's fields, the resource texts, the user file and the
 * stored data, and boxes are answered through answering with the keys expected in them.
 */
package org.lorrano.intelapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lorrano.intelapp.Desktop.answering;
import static org.lorrano.intelapp.Desktop.assertShown;
import static org.lorrano.intelapp.Desktop.click;
import static org.lorrano.intelapp.Desktop.onEdt;
import static org.lorrano.intelapp.Desktop.type;

import com.sk_jp.res.RES;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.intelapp.data.FitnessMonitorSub;
import org.lorrano.intelapp.data.LocalUser;

/**
 * The desktop program's start, users, settings, tray menu and window, as a user works them.
 */
class MainUsersTest {

	@Test
	void startsOnTheMenuWithItsTrayIconAndKeepsItsUsersOverALanguageRestart() throws Exception {
		Main main = Desktop.start();
		assertTrue(main.mainWindow.isShowing());
		assertSame(main.menuPanel, main.mainWindow.current);
		assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(main.TRAY_ICON));
		Desktop.user("Kept", 0);

		// The listener is called with a null event, so it must not read the event; it builds a new
		// program, which is why Main.INSTANCE is fetched again right after.
		onEdt(() -> ((CheckboxMenuItem) menuItem(main, "日本語")).getItemListeners()[0].itemStateChanged(null));
		Main restarted = Main.INSTANCE;
		assertNotSame(main, restarted);
		assertEquals("ヘルスケアキット", RES.get("title"));
		assertTrue(restarted.users.stream().anyMatch(u -> u.getName().equals("Kept")));
		// Exactly one tray icon after the restart: the new program's icon does not sit beside the
		// old one.
		assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);

		// Switching back to English leaves RES with English texts again, as the last assertion
		// checks.
		onEdt(() -> ((CheckboxMenuItem) menuItem(restarted, "English")).getItemListeners()[0].itemStateChanged(null));
		assertEquals("OK", RES.get("ok"));
	}

	/**
	 * Looks for the label among the popup's top items and one level of submenus, checking a
	 * submenu's items before the submenu's own label; deeper items are not searched, and a missing
	 * label fails the test with an AssertionError naming it.
	 */
	static MenuItem menuItem(Main main, String label) {
		Menu menu = main.TRAY_ICON.getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			if (item instanceof Menu) {
				Menu sub = (Menu) item;
				for (int j = 0; j < sub.getItemCount(); j++) {
					if (label.equals(sub.getItem(j).getLabel()))
						return sub.getItem(j);
				}
			}
			if (label.equals(item.getLabel()))
				return item;
		}
		throw new AssertionError(label);
	}

	@Test
	void registerRefusesBlankIllegalAndDuplicateNamesUnmatchedPasswordsAndATakenSlot() throws Exception {
		Main main = Desktop.start();
		Desktop.user("Taken", 2);
		onEdt(() -> main.openRegisterPanel(null));
		RegisterPanel sheet = (RegisterPanel) main.mainWindow.current;
		// Each row is name, password, repeat, device slot and the key the refusal box must show;
		// each row gets past the checks the rows above it trip, and the last runs into slot 2,
		// which Taken holds.
		String[][] refused = {
			{ "", "", "", "", "error.missing.name" },
			{ "a/b", "", "", "", "error.name.illegal" },
			{ "Taken", "", "", "", "error.user.duplicate" },
			{ "Newcomer", "pw", "px", "", "error.password.unmatch" },
			{ "Newcomer", "", "", "2", "error.conflict.device" },
		};
		for (String[] c : refused) {
			fill(sheet.form1, c);
			assertShown(answering(() -> onEdt(sheet.okButton::doClick), click(RES.get("ok"))), c[4]);
		}
		// Matching passwords and a slot other than Taken's 2 get through: no box needs answering
		// and the menu comes back.
		fill(sheet.form1, new String[] { "Newcomer", "pw", "pw", "3" });
		assertShown(answering(() -> onEdt(sheet.okButton::doClick)));
		assertSame(main.menuPanel, main.mainWindow.current);
		LocalUser user = main.getUserByName("Newcomer");
		assertEquals(3, user.getIdOnDevice());
		assertTrue(user.auth("pw"));
		assertTrue(main.userFile(user).exists());
	}

	/**
	 * Sets all four fields in one event-thread task; the slot is chosen by its string, blank for
	 * none.
	 */
	static void fill(UserSettingForm form, String[] c) throws Exception {
		onEdt(() -> {
			form.nameField.setText(c[0]);
			form.passwordField.setText(c[1]);
			form.passwordField2.setText(c[2]);
			form.idOnDeviceField.setSelectedItem(c[3]);
		});
	}

	@Test
	void choosingAUserAsksItsPasswordAndOpensItsSheet() throws Exception {
		Main main = Desktop.start();
		LocalUser user = new LocalUser();
		user.setName("Locked");
		user.setPassword("secret");
		main.register(user);

		// A wrong password gives the auth failure as the second text shown, after the password
		// box, and leaves no user chosen.
		List<String> shown = answering(() -> onEdt(() -> main.menuPanel.selected(user)),
				type(RES.get("ok"), "wrong"), click(RES.get("ok")));
		assertEquals(RES.get("message.authFail"), shown.get(1));
		assertNull(main.currentUser);

		answering(() -> onEdt(() -> main.menuPanel.selected(user)), type(RES.get("ok"), "secret"));
		assertSame(user, main.currentUser);
		assertSame(main.userMainPanel, main.mainWindow.current);
	}

	@Test
	void settingsRenameTheUserWithItsDataChangeThePasswordAndDeleteTheUser() throws Exception {
		Main main = Desktop.start();
		LocalUser user = Desktop.user("Before", 0);
		Desktop.open(user);
		BloodPressure data = new BloodPressure();
		data.setCreated(new Timestamp(System.currentTimeMillis() - 60000));
		data.setSystolicBp(120.0);
		data.setDiastolicBp(80.0);
		data.setPulseRate(60.0);
		main.addData(List.of(data));
		// The reading must be stored under Before before the sheet opens, hence the wait on
		// dataManager.
		Desktop.until(() -> !main.dataManager.getByUser("Before", BloodPressure.class).isEmpty());

		answering(() -> onEdt(() -> main.openUserSettingPanel(user)));
		UserSettingPanel sheet = (UserSettingPanel) main.mainWindow.current;
		onEdt(() -> {
			sheet.form1.nameField.setText("After");
			sheet.form1.passwordField.setText("new");
			sheet.form1.passwordField2.setText("new");
			sheet.okButton.doClick();
		});
		assertSame(main.userMainPanel, main.mainWindow.current);
		assertEquals("After", user.getName());
		assertTrue(user.auth("new"));
		// The stored reading moved with the rename: it is found under After with its systolic 120.
		List<HealthcareData> moved = main.dataManager.getByUser("After", BloodPressure.class);
		assertEquals(120.0, ((BloodPressure) moved.get(0)).getSystolicBp());
		assertTrue(main.userFile(user).exists());
		// the sender knows the account under the new name
		main.addData(List.of(MainDataTest.reading(136, MainDataTest.HOUR)));
		Desktop.until(() -> Desktop.standIn.get("http://karadalog.example/").contains("sbp=136.0"));
		MainDataTest.sent(main, "After", BloodPressure.class, 2);

		// a stored service that is no longer listed: the device tab still opens the wizard
		user.setServiceName("org.lorrano.api.framework.impl.Gone");
		answering(() -> onEdt(() -> main.openUserSettingPanel(user)));
		UserSettingPanel gone = (UserSettingPanel) main.mainWindow.current;
		onEdt(gone.deviceButton::doClick);
		assertTrue(main.mainWindow.current instanceof DeviceSettingPanel);
		// The result is not used; the cache file for this key is checked again after the deletion.
		main.getData("After", FitnessMonitorSub.class, false);

		answering(() -> onEdt(() -> main.openUserSettingPanel(user)));
		UserSettingPanel again = (UserSettingPanel) main.mainWindow.current;
		List<String> shown = answering(() -> onEdt(again.form1.deleteButton::doClick), click(RES.get("ok")));
		// The first text shown is the delete confirmation, which names the user.
		assertTrue(shown.get(0).contains("After"));
		assertNull(main.getUserByName("After"));
		assertFalse(main.userFile(user).exists());
		assertSame(main.menuPanel, main.mainWindow.current);
		// a new user of that name starts without the old data
		assertFalse(main.getCacheFile(main.getCacheKey("After", FitnessMonitorSub.class)).exists());
		Desktop.user("After", 0);
		assertTrue(main.getData("After", BloodPressure.class, false).isEmpty());
	}

	@Test
	void trayMenuSetsAutoStartAndShowsTheVersion() throws Exception {
		Main main = Desktop.start();
		CheckboxMenuItem auto = (CheckboxMenuItem) menuItem(main, RES.get("tray.menu.configInMenu.autoStartUp"));
		// Each pass sets the checkbox, fires its listeners with the matching SELECTED or
		// DESELECTED event and expects UtilApp.isStartup to follow; on, then off, so auto start
		// ends off.
		for (boolean on : new boolean[] { true, false }) {
			auto.setState(on);
			for (ItemListener l : auto.getItemListeners())
				l.itemStateChanged(new ItemEvent(auto, ItemEvent.ITEM_STATE_CHANGED, auto, on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			assertEquals(on, UtilApp.isStartup());
		}
		MenuItem version = menuItem(main, RES.get("tray.menu.version"));
		// The version item's listener gets a null event; its box is closed with OK and must show
		// the version text.
		assertShown(answering(() -> version.getActionListeners()[0].actionPerformed(null), click(RES.get("ok"))), "version");
	}

	@Test
	void windowGoesFullScreenAndBackMovesHidesToTheTrayAndAsksBeforeClosing() throws Exception {
		Main main = Desktop.start();
		MainWindow window = main.mainWindow;
		// Kept so that leaving full screen can be checked against the first windowed bounds.
		Rectangle windowed = window.getBounds();
		Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		// the X server answers each move and resize later: wait until the window shows the result
		onEdt(window.maxButton::doClick);
		assertTrue(main.isFullScreen);
		Desktop.until(() -> window.getBounds().equals(screen));
		onEdt(window.maxButton::doClick);
		assertFalse(main.isFullScreen);
		Desktop.until(() -> window.getBounds().equals(windowed));

		int x = window.getX();
		onEdt(() -> {
			// A press at 10,10 and a drag to 40,10 on the handle move the window right by 30, the
			// difference; the drag's screen point is the window's origin plus that offset.
			window.handleArea.dispatchEvent(new MouseEvent(window.handleArea, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
			window.handleArea.dispatchEvent(new MouseEvent(window.handleArea, MouseEvent.MOUSE_DRAGGED, 0, 0, 40, 10,
					window.getX() + 40, window.getY() + 10, 0, false, 0));
		});
		Desktop.until(() -> window.getX() == x + 30);
		// in full screen a drag of the handle leaves the window where it is
		Rectangle dragged = window.getBounds();
		onEdt(window.maxButton::doClick);
		Desktop.until(() -> window.getBounds().equals(screen));
		onEdt(() -> {
			window.handleArea.dispatchEvent(new MouseEvent(window.handleArea, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
			window.handleArea.dispatchEvent(new MouseEvent(window.handleArea, MouseEvent.MOUSE_DRAGGED, 0, 0, 40, 10, 40, 10, 0, false, 0));
		});
		// There is no change to wait for here, so a fixed pause gives any late move time to land
		// before the bounds are compared.
		Thread.sleep(500);
		assertEquals(screen, window.getBounds());
		onEdt(window.maxButton::doClick);
		// Leaving full screen returns to the bounds after the drag, not to the first windowed
		// ones.
		Desktop.until(() -> window.getBounds().equals(dragged));

		onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_ICONIFIED)));
		// Iconifying hides the window, and A_OPEN shows it again.
		assertFalse(window.isVisible());
		onEdt(() -> main.A_OPEN.actionPerformed(null));
		assertTrue(window.isVisible());

		assertShown(answering(() -> onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING))),
				click(RES.get("cancel"))), "message.confirm.exit");
		// Cancel in the exit confirmation keeps the program open.
		assertTrue(window.isShowing());
	}
}
