/*
 * Runs Version as a program in a child JVM on this test's classpath and checks that it prints only
 * the version and a line separator, then exits with 0 once its input is closed.
 */
package org.lorrano.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class VersionTest {

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void printsTheVersionAndEndsWhenItsInputCloses() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Version.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing stdin at once is what lets the child end; the read below waits for it.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(Version.VERSION + System.lineSeparator(), out);
		assertEquals(0, p.exitValue());
	}
}
