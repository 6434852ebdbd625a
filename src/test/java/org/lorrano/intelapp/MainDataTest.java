/*
 * Runs the desktop program, started once per JVM by Desktop, through what a user does: receiving
 * from device files and from Main.addData, sending, resending, the graph and table sheets,
 * printing and CSV. The program and its stored users persist between tests, so each test registers
 * a user under its own name. sent() polls the data manager until the expected records are all in
 * SENT state. The page fetched for the health service shows what it received, and dialogs are
 * answered in order by Desktop.answering.
 */
package org.lorrano.intelapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lorrano.intelapp.Desktop.answering;
import static org.lorrano.intelapp.Desktop.assertShown;
import static org.lorrano.intelapp.Desktop.click;
import static org.lorrano.intelapp.Desktop.choose;
import static org.lorrano.intelapp.Desktop.onEdt;
import static org.lorrano.intelapp.Desktop.type;
import static org.lorrano.intelapp.Desktop.until;

import com.sk_jp.io.UtilIO;
import com.sk_jp.res.RES;
import com.sk_jp.xml.XMLSerializer;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.UserAttributes.SendingState;
import org.lorrano.intelapp.data.FitnessMonitorSub;
import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.graph.HealthcareGraph;

/**
 * Receiving, sending, the graph and table views, printing and CSV, as a user works them.
 */
class MainDataTest {

	/**
	 * One hour in milliseconds (3,600,000); record times below are set this far or a multiple of
	 * it before the current clock.
	 */
	static final long HOUR = 3600 * 1000L;

	/**
	 * The reading is created `ago` milliseconds before now and carries no user; who gets it
	 * depends on how it enters the program.
	 */
	static BloodPressure reading(double sys, long ago) {
		BloodPressure d = new BloodPressure();
		d.setCreated(new Timestamp(System.currentTimeMillis() - ago));
		d.setSystolicBp(sys);
		d.setDiastolicBp(80.0);
		d.setPulseRate(60.0);
		return d;
	}

	/**
	 * The device serial set here decides the owner: a user bound to this serial receives it,
	 * otherwise it goes to the chosen user.
	 */
	static FitnessMonitorSub steps(String serial, double steps) {
		FitnessMonitorSub d = new FitnessMonitorSub();
		d.setCreated(new Timestamp(System.currentTimeMillis() - HOUR));
		d.setDeviceSerial(serial);
		d.setStepValue(steps);
		return d;
	}

	/**
	 * Polls for up to 20 seconds, via until, for exactly `count` records of the type under the
	 * user, each in SENT state, and fails on timeout. It then reads the list once more for the
	 * caller.
	 */
	static List<HealthcareData> sent(Main main, String user, Class<? extends HealthcareData> type, int count) throws Exception {
		until(() -> {
			List<HealthcareData> list = main.dataManager.getByUser(user, type);
			return list.size() == count && list.stream().allMatch(d -> d.getUserAttributes().getSendingState() == SendingState.SENT);
		});
		return main.dataManager.getByUser(user, type);
	}

	/** Gives the records to the chosen user as a measurement does, and waits until they are sent. */
	static void measured(Main main, LocalUser user, BloodPressure... records) throws Exception {
		// The user's sheet is opened first, so that addData gives the records to this user.
		Desktop.open(user);
		main.addData(Arrays.asList(records));
		sent(main, user.getName(), BloodPressure.class, records.length);
		// the sheet refreshes on the event thread after the sender is done
		Thread.sleep(1000);
		// Each invokeAndWait returns only after the events queued before it have run; the second
		// call also lets events queued by those run before the caller goes on.
		onEdt(() -> {});
		onEdt(() -> {});
	}

	@Test
	void aFileFromTheDeviceSoftwareGoesToTheUserOfItsSlotIsSentAndShown() throws Exception {
		Main main = Desktop.start();
		LocalUser user = Desktop.user("Slot4", 4);
		Desktop.open(user);
		// One hour ago in the export's yyyyMMddHHmmss form, used for the sync date and both value
		// time stamps.
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - HOUR));
		File f = new File("HealthCare/BloodPressureMonitor/slot4/export.xml");
		f.getParentFile().mkdirs();
		// person_id 4 is the device slot the user was registered with, and the record is expected
		// to reach that user.
		Files.write(f.toPath(), ("<export><device_info><data_type>Blood Pressure Monitor</data_type><device_id>UA-1</device_id></device_info>"
				+ "<msrd_data><record num=\"1\"><sync_date>" + time + "</sync_date><person_id>4</person_id>"
				+ "<systolic_value>141</systolic_value><systolic_time_stamp>" + time + "</systolic_time_stamp><diastolic_value>91</diastolic_value>"
				+ "<pulse_rate_value>77</pulse_rate_value><pulse_rate_time_stamp>" + time + "</pulse_rate_time_stamp></record></msrd_data></export>")
				.getBytes(StandardCharsets.UTF_8));

		// Once the record is sent, the page for the health service lists sbp=141.0, and the
		// sheet's latest-value area is expected to show the reading.
		assertEquals(141.0, ((BloodPressure) sent(main, "Slot4", BloodPressure.class, 1).get(0)).getSystolicBp());
		assertTrue(Desktop.standIn.get("http://karadalog.example/").contains("sbp=141.0"));
		until(() -> main.userMainPanel.latestArea.value instanceof BloodPressure
				&& ((BloodPressure) main.userMainPanel.latestArea.value).getSystolicBp() == 141.0);
	}

	@Test
	void otherRecordsGoToTheChosenUserAndActivityRecordsToTheUserOfTheirDevice() throws Exception {
		Main main = Desktop.start();
		LocalUser chosen = Desktop.user("Chosen", 0);
		LocalUser walker = Desktop.user("Walker", 0);
		walker.setBindedDeviceSerial("FM-7");
		// Walker is saved with serial FM-7 bound, so step records from FM-7 belong to Walker
		// whichever user is chosen.
		main.save(walker);
		Desktop.open(chosen);

		// Exactly one dialog is expected and answered with OK; its text names the chosen user. The
		// FM-8 steps, whose serial no user has, go to Chosen, who is then bound to FM-8.
		List<String> shown = answering(() -> main.addData(List.of(reading(120, HOUR), steps("FM-7", 1000), steps("FM-8", 500))),
				click(RES.get("ok")));
		assertTrue(shown.get(0).contains("Chosen"));
		assertEquals("FM-8", chosen.getBindedDeviceSerial());
		assertEquals(1000.0, ((FitnessMonitorSub) sent(main, "Walker", FitnessMonitorSub.class, 1).get(0)).getStepValue());
		assertEquals(500.0, ((FitnessMonitorSub) sent(main, "Chosen", FitnessMonitorSub.class, 1).get(0)).getStepValue());
		sent(main, "Chosen", BloodPressure.class, 1);

		answering(() -> onEdt(() -> main.openUserSettingPanel(chosen)));
		// The settings sheet opened above is the main window's current panel.
		UserSettingPanel sheet = (UserSettingPanel) main.mainWindow.current;
		assertTrue(sheet.form1.unbindDeviceButton.isVisible());
		// Unbinding asks for confirmation, answered with OK; reading the saved user file back then
		// shows no bound serial.
		answering(() -> onEdt(sheet.form1.unbindDeviceButton::doClick), click(RES.get("ok")));
		assertEquals(null, ((LocalUser) XMLSerializer.toObject(UtilIO.load(main.userFile(chosen), "UTF-8"))).getBindedDeviceSerial());
	}

	@Test
	void aRecordTheServiceCouldNotTakeIsSentAgainAfterATabClick() throws Exception {
		Main main = Desktop.start();
		LocalUser user = Desktop.user("Resend", 0);
		Desktop.open(user);
		// Port 0 yields a free port, and the socket is closed when the block ends, so the proxy
		// points at a port where nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		// The failed send shows the error.send dialog once, and the record is expected to stay in
		// NEEDS_RESEND state.
		assertShown(answering(() -> main.addData(List.of(reading(133, HOUR))), click(RES.get("ok"))), "error.send");
		until(() -> main.dataManager.getByUser("Resend", BloodPressure.class).get(0).getUserAttributes().getSendingState() == SendingState.NEEDS_RESEND);

		System.setProperty("http.proxyPort", String.valueOf(Desktop.standIn.getPort()));
		// With the proxy restored, showing the blood pressure tab again is expected to send the
		// pending record.
		onEdt(() -> main.userMainPanel.showTab(BloodPressure.class, true));
		sent(main, "Resend", BloodPressure.class, 1);
		assertTrue(Desktop.standIn.get("http://karadalog.example/").contains("sbp=133.0"));
	}

	@Test
	void graphKeepsTheRangePerUserPagesBackAndTipsThePointUnderTheMouse() throws Exception {
		Main main = Desktop.start();
		LocalUser user = Desktop.user("Grapher", 0);
		// One reading is an hour old and one ten days old, so a week-long range can't show both on
		// one page.
		measured(main, user, reading(125, HOUR), reading(118, 10 * 24 * HOUR));
		Desktop.open(user);
		UserGraphPanel panel = main.userMainPanel.userGraphPanel;

		// The second range button sets a 7-day range, which is expected in the saved user file.
		// The ten-day-old reading leaves an earlier page, so prev shows and next is hidden; after
		// paging back the two swap.
		onEdt(panel.range2::doClick);
		assertEquals(7 * 24 * HOUR, ((LocalUser) XMLSerializer.toObject(UtilIO.load(main.userFile(user), "UTF-8"))).getGraphRange(BloodPressure.class));
		assertTrue(panel.prevButton.isVisible());
		assertFalse(panel.nextButton.isVisible());
		onEdt(panel.prevButton::doClick);
		assertFalse(panel.prevButton.isVisible());
		assertTrue(panel.nextButton.isVisible());

		HealthcareGraph graph = panel.canvas.getGraph();
		// The second entry of the first graph's data, and its x position on the canvas for that
		// entry's time.
		HealthcareData old = graph.getGraph0().getData().get(1);
		int x = graph.getXByDate(old.getCreated());
		Point p = new Point(x, 0);
		// the points are those of the last paint: look on the event thread, after the new page's paint
		onEdt(() -> {
			// Scans down from y = 0 at that x until a painted point is hit or the canvas height is
			// reached.
			while (p.y < panel.canvas.getHeight() && graph.getGraph0().getDataContainsRealPoint(x, p.y) == null) {
				p.y++;
			}
		});
		int y = p.y;
		onEdt(() -> {
			// p becomes the screen position of the same spot; the event carries canvas coordinates
			// (x, y) and screen coordinates (p.x, p.y).
			SwingUtilities.convertPointToScreen(p, panel.canvas);
			panel.canvas.dispatchEvent(new MouseEvent(panel.canvas, MouseEvent.MOUSE_MOVED, 0, 0, x, y, p.x, p.y, 0, false, 0));
		});
		// A shown JWindow is taken as the tip for the point under the mouse.
		assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow && w.isShowing()));
		// moving off the canvas hides the tip
		onEdt(() -> {
			Point off = panel.canvas.getLocationOnScreen();
			// (-5, -5) lies above and left of the canvas, so the move leaves every point.
			panel.canvas.dispatchEvent(new MouseEvent(panel.canvas, MouseEvent.MOUSE_MOVED, 0, 0, -5, -5, off.x - 5, off.y - 5, 0, false, 0));
		});
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow && w.isShowing()));
	}

	@Test
	void tableDeletesCheckedRowsAfterAskingAndTakesAMeasurementByHand() throws Exception {
		Main main = Desktop.start();
		LocalUser user = Desktop.user("Tabler", 0);
		measured(main, user, reading(122, HOUR));
		Desktop.open(user);
		onEdt(main.userMainPanel::toTable);
		UserTablePanel table = main.userMainPanel.userTablePanel;

		// Deleting with no row checked shows error.table.noSelect. After a row is checked, OK on
		// the confirmation removes the records and leaves the table empty.
		assertShown(answering(() -> onEdt(table.delButton::doClick), click(RES.get("ok"))), "error.table.noSelect");
		onEdt(table.check::doClick);
		assertShown(answering(() -> onEdt(table.delButton::doClick), click(RES.get("ok"))), "message.confirm.table.del");
		assertTrue(main.dataManager.getByUser("Tabler", BloodPressure.class).isEmpty());
		assertEquals(0, table.currentTable().model.getRowCount());

		String tomorrow = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 24 * HOUR));
		Window[] dialog = new Window[1];
		Desktop.Answer refusedThenCancel = w -> {
			click(RES.get("ok")).answer(w);
			// Queued with invokeLater so it runs after the OK has closed the error dialog; it then
			// cancels the input dialog that was kept in dialog[0].
			SwingUtilities.invokeLater(() -> Desktop.find(dialog[0], AbstractButton.class, b -> RES.get("cancel").equals(b.getText())).doClick());
		};
		// Each row gives date, time, systolic, diastolic and pulse, then the expected error key;
		// null leaves a field as it is. An empty systolic value gives error.table.required.sbp,
		// and tomorrow's date gives error.table.illegalDate.
		String[][] refused = { { null, null, "", "80", "60", "error.table.required.sbp" }, { tomorrow, null, "130", "80", "60", "error.table.illegalDate" } };
		for (String[] c : refused) {
			List<String> shown = answering(() -> onEdt(table.addButton::doClick),
					w -> type(RES.get("ok"), Arrays.copyOf(c, 5)).answer(dialog[0] = w), refusedThenCancel);
			// Entry 0 holds the input dialog's labels and entry 1 the error dialog's text.
			assertEquals(RES.get(c[5]), shown.get(1));
		}
		Date hourAgo = new Date(System.currentTimeMillis() - HOUR);
		// A valid entry dated an hour ago (131/81/61) is accepted and is expected to be sent.
		answering(() -> onEdt(table.addButton::doClick), type(RES.get("ok"), new SimpleDateFormat("yyyy/MM/dd").format(hourAgo),
				new SimpleDateFormat("HH:mm:ss").format(hourAgo), "131", "81", "61"));
		assertEquals(131.0, ((BloodPressure) sent(main, "Tabler", BloodPressure.class, 1).get(0)).getSystolicBp());
	}

	@Test
	void printShowsAPreviewOfTheChosenUsersGraph() throws Exception {
		Main main = Desktop.start();
		// Printing with no chosen user shows error.needsUserSel; after a sheet is opened, the
		// first dialog is the preview, which is cancelled.
		assertShown(answering(() -> onEdt(() -> main.A_PRINT.actionPerformed(null)), click(RES.get("ok"))), "error.needsUserSel");
		LocalUser user = Desktop.user("Printer", 0);
		Desktop.open(user);
		List<String> shown = answering(() -> onEdt(() -> main.A_PRINT.actionPerformed(null)), click(RES.get("cancel")));
		assertEquals(RES.get("label.print.preview"), shown.get(0));
	}

	@Test
	void csvExportedFromOneUserIsReadBackForAnother() throws Exception {
		Main main = Desktop.start();
		LocalUser from = Desktop.user("CsvFrom", 0);
		measured(main, from, reading(128, HOUR), reading(119, 2 * HOUR));
		Desktop.open(from);
		File file = new File("export.csv").getAbsoluteFile();
		// The menu item's first action listener is called directly, and the file chooser that
		// opens is answered with the file.
		answering(() -> MainUsersTest.menuItem(main, RES.get("tray.menu.csv.export")).getActionListeners()[0].actionPerformed(null), choose(file));
		// The export is read as Windows-31J and must start with the blood pressure header line.
		assertTrue(UtilIO.load(file, "Windows-31J").startsWith("type,created,sbp,dbp,pulseRate"));

		LocalUser to = Desktop.user("CsvTo", 0);
		Desktop.open(to);
		answering(() -> MainUsersTest.menuItem(main, "read CSV").getActionListeners()[0].actionPerformed(null), choose(file));
		List<HealthcareData> read = sent(main, "CsvTo", BloodPressure.class, 2);
		// The two values are sorted in descending order before comparing, since the order in which
		// the records are read back is not fixed.
		assertEquals(List.of(128.0, 119.0), read.stream().map(d -> ((BloodPressure) d).getSystolicBp()).sorted((a, b) -> Double.compare(b, a)).toList());
	}
}
