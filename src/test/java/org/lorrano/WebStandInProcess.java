package org.lorrano;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the web stand-in (stubs/web/WebStandIn.java) as a child process for tests and points this
 * JVM's HTTP proxy setting (http.proxyHost, http.proxyPort) at it until stop().
 * Its output goes to a log file, named in the error when it does not start.
 */
public class WebStandInProcess {
	final Process process;
	final int port;

	WebStandInProcess(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	/**
	 * Starts the stand-in with the given options (for example "--karadalog", "id:password") on a free
	 * port and waits until it listens.
	 */
	public static WebStandInProcess start(String... options) throws IOException, InterruptedException {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String[] command = new String[3 + options.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = new File(System.getProperty("basedir", "."), "stubs/web/WebStandIn.java").getPath();
		command[2] = String.valueOf(port);
		System.arraycopy(options, 0, command, 3, options.length);
		File log = File.createTempFile("web-stand-in-", ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// a stand-in that no test stops (the desktop program's) ends with the test JVM
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		WebStandInProcess standIn = new WebStandInProcess(process, port);
		long end = System.currentTimeMillis() + 60 * 1000;
		for (;;) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					process.destroy();
					throw new IOException("the web stand-in did not start; see " + log);
				}
				Thread.sleep(100);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return standIn;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The body of a GET through the stand-in, for example a service's page listing what it received.
	 */
	public String get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Stops the stand-in and clears the proxy setting.
	 */
	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
