/*
 * Drives the running program through a card file and a registry key, then checks which user is
 * chosen, which panel is shown and what is stored. The first test appends card lines for a saved
 * user and waits for Main to pick that user, post a reading and let go again, then binds a new
 * card to a second user after an OK. The second test rewrites the registry's DisplayName and walks
 * the device wizard to its last page, expecting the same final phase whether or not the name
 * matches.
 */
package org.lorrano.intelapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lorrano.intelapp.Desktop.answering;
import static org.lorrano.intelapp.Desktop.assertShown;
import static org.lorrano.intelapp.Desktop.click;
import static org.lorrano.intelapp.Desktop.onEdt;
import static org.lorrano.intelapp.Desktop.type;
import static org.lorrano.intelapp.Desktop.until;

import com.roxes.win32.Registry;
import com.sk_jp.io.UtilIO;
import com.sk_jp.res.RES;
import com.sk_jp.xml.XMLSerializer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.lorrano.intelapp.data.LocalUser;

/**
 * The card reader and the device wizard's pairing tool, through their stand-ins in stubs/bin.
 */
class MainDevicesTest {

	/**
	 * Appends one line and a newline to felica-cards.txt in the working directory, creating the
	 * file when it is missing; earlier lines stay, so each call adds one event after the last.
	 */
	static void card(String line) throws Exception {
		Files.write(Paths.get("felica-cards.txt"), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	@Test
	void aKnownCardChoosesItsUserRemovingItGoesHomeAndANewCardIsBoundAfterYes() throws Exception {
		Main main = Desktop.start();
		LocalUser carded = Desktop.user("Carded", 0);
		carded.setFelicaId("card-1");
		main.save(carded);
		LocalUser other = Desktop.user("NewCard", 0);
		// Links Facebook for the carded user first by typing jane into the OK box, so that user
		// has a Facebook id before the card picks it.
		answering(() -> onEdt(() -> carded.setFbUid(ConnectFB.connect())), type(RES.get("ok"), "jane"));
		// as at the start: no user sheet has been opened yet
		onEdt(() -> main.userMainPanel = new UserMainPanel());
		card("on : card-1");
		until(() -> main.currentUser == carded);
		// a measurement for the user that the card chose is sent and posted, though the menu stays
		main.addData(List.of(MainDataTest.reading(137, MainDataTest.HOUR)));
		// The wait ends once the page holds the short blood pressure name followed by ': 137', the
		// value given to reading.
		until(() -> Desktop.standIn.get("http://standin.example/").contains(RES.get("typeName.short.sbp") + ": 137"));
		assertSame(main.menuPanel, main.mainWindow.current);
		card("off : card-1");
		until(() -> main.currentUser == null && main.mainWindow.current == main.menuPanel);
		// the reader's thread is still filling the menu
		Thread.sleep(500);

		Desktop.open(other);
		// The second card arrives while other's sheet is open; the OK click answers the box it
		// raises, and only then is card-2 expected on other.
		answering(() -> card("on : card-2"), click(RES.get("ok")));
		until(() -> "card-2".equals(other.getFelicaId()));
		// Reads the user's file back through XMLSerializer, so the binding is checked on disk and
		// not only in memory.
		assertEquals("card-2", ((LocalUser) XMLSerializer.toObject(UtilIO.load(main.userFile(other), "UTF-8"))).getFelicaId());
	}

	@Test
	void theWizardsLastStepRunsThePairingToolThatTheRegistryNames() throws Exception {
		Main main = Desktop.start();
		Registry stack = new Registry(Registry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BTStack");
		stack.setValue("DisplayName", "Bluetooth Stack for Windows by Toshiba");
		stack.setValue("InstallLocation", new File(System.getProperty("basedir"), "stubs/bin").getPath() + "/");
		Desktop.open(Desktop.user("Pairing", 0));
		// The first pass keeps the Toshiba DisplayName and the second sets one that names no known
		// stack; the wizard is reopened on each pass so each starts from its first page.
		for (String name : new String[] { "Bluetooth Stack for Windows by Toshiba", "none" }) {
			stack.setValue("DisplayName", name);
			onEdt(main::openDeviceSetting);
			DeviceSettingPanel wizard = (DeviceSettingPanel) main.mainWindow.current;
			onEdt(wizard.nextButton::doClick);
			// the welcome page's help button leaves with that page
			assertTrue(Desktop.all(wizard, AbstractButton.class).stream().noneMatch(b -> RES.get("deviceSetting.message.1.2").equals(b.getText())));
			if (name.equals("none")) {
				// Only the unmatched name is expected to raise the error.launch.toshiba box, which
				// the OK click closes; either way the phase must end as pairing_launch.
				assertShown(answering(() -> onEdt(wizard.nextButton::doClick), click(RES.get("ok"))), "error.launch.toshiba");
			} else {
				assertShown(answering(() -> onEdt(wizard.nextButton::doClick)));
			}
			assertEquals("pairing_launch", wizard.currentPhase);
		}
	}
}
