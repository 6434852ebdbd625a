package org.lorrano.api.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk_jp.net.HTTP;
import com.sk_jp.res.RES;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lorrano.WebStandInProcess;
import org.lorrano.api.diagnosis.DiagnosisPanel;
import org.lorrano.api.framework.impl.Receiver_ToshibaFileWatcher;

/**
 * The diagnosis wizard's phase order and skipping. Its receiver watches HealthCare/* under the
 * working directory (src/test/resources/setting.properties); the web stand-in is the HTTP proxy.
 * In the package of WizardPanel, to read the current phase and the buttons.
 */
class DiagnosisWizardTest {
	DiagnosisPanel panel;
	Path dropped;

	@BeforeAll
	static void resources() {
		// as the diagnosis Main does
		RES.init("resources", "/res/images/", null);
		HTTP.setDefaultThrowIfIllegalStatus(false);
	}

	@BeforeEach
	void open() throws Exception {
		Preferences.userNodeForPackage(Receiver_ToshibaFileWatcher.class).node("checked").clear();
		panel = new DiagnosisPanel();
	}

	@AfterEach
	void close() throws Exception {
		// leaving the current phase stops the receiver if it runs
		panel.setPhase(WizardPanel.PHASE_START);
		if (dropped != null) {
			Files.deleteIfExists(dropped);
		}
	}

	/** Puts an export file into the watched blood pressure folder at once, as the device software does. */
	void drop(byte[] content) throws Exception {
		Path folder = Files.createDirectories(Paths.get("HealthCare/BloodPressureMonitor"));
		Path written = Files.write(Files.createTempFile(Paths.get("."), "export", ".tmp"), content);
		dropped = Files.move(written, folder.resolve("diagnosis-" + System.nanoTime() + ".xml"), StandardCopyOption.ATOMIC_MOVE);
	}

	/** Waits up to 10 s for the receiver's callback to move the wizard on as expected. */
	void await(BooleanSupplier moved) throws InterruptedException {
		long end = System.currentTimeMillis() + 10 * 1000;
		while (!moved.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(moved.getAsBoolean(), "now on " + panel.currentPhase);
	}

	@Test
	void aMeasurementAndWorkingServicesLeadToTheClosingPage() throws Exception {
		WebStandInProcess standIn = WebStandInProcess.start("--karadalog", "YOUR_USER_ID:YOUR_PASSWORD");
		try {
			panel.doNext();
			assertEquals("measuring_prepare", panel.currentPhase);
			panel.doNext();
			assertEquals("measuring", panel.currentPhase);

			drop(Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/device/bloodpressure.xml").toPath()));
			await(() -> "service_prepare".equals(panel.currentPhase));

			panel.doNext();
			assertEquals("finish_message", panel.currentPhase);
			assertFalse(panel.prevButton.isVisible());
			assertFalse(panel.nextButton.isVisible());
			String page = standIn.get("http://karadalog.example/");
			assertTrue(page.contains("<td>YOUR_USER_ID</td>") && page.contains("sbp=112.0 dbp=75.0 pulseRate=71.0"), page);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void anUnreachableNetworkStopsOnTheNetworkError() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			panel.setPhase("service_prepare");
			panel.doNext();
			assertEquals("error_network", panel.currentPhase);
			assertFalse(panel.nextButton.isVisible());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	void anAccountTheServiceDoesNotKnowStopsOnTheServiceError() throws Exception {
		WebStandInProcess standIn = WebStandInProcess.start("--karadalog", "alice:secret");
		try {
			panel.setPhase("service_prepare");
			panel.doNext();
			assertEquals("error_service", panel.currentPhase);
			assertFalse(panel.nextButton.isVisible());
		} finally {
			standIn.stop();
		}
	}

	@Test
	void leavingTheMeasuringPageWithoutAMeasurementShowsTheDriverError() {
		panel.setPhase("measuring");
		panel.doNext();
		assertEquals("error_not_receive_at_driver", panel.currentPhase);
	}

	@Test
	void anExportThatCannotBeReadShowsTheAppError() throws Exception {
		panel.setPhase("measuring");
		drop("<export><device_info>".getBytes(StandardCharsets.UTF_8));
		// the page is built on the receiver's thread: wait until its next button is hidden too
		await(() -> "error_not_receive_at_app".equals(panel.currentPhase) && !panel.nextButton.isVisible());
	}

	@Test
	void previousPassesOverThePagesThatAreNotNeeded() {
		panel.doNext();
		assertEquals("measuring_prepare", panel.currentPhase);
		panel.doPrev();
		assertEquals(WizardPanel.PHASE_START, panel.currentPhase);
		assertFalse(panel.prevButton.isVisible());
	}
}
