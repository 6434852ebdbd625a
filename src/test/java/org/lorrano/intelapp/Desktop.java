package org.lorrano.intelapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.sk_jp.io.UtilFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.lorrano.WebStandInProcess;
import org.lorrano.intelapp.data.LocalUser;

/**
 * Starts the desktop program once in the test JVM, as its main() does, with the web stand-in as its
 * proxy, and plays the user's part in the dialogs it shows.
 */
class Desktop {

	static WebStandInProcess standIn;

	/** What the user does with a dialog. */
	interface Answer {
		void answer(Window dialog) throws Exception;
	}

	interface Action {
		void run() throws Exception;
	}

	static synchronized Main start() throws Exception {
		if (standIn == null) {
			for (String dir : new String[] { "Qute", "HealthCare", "registry" }) {
				UtilFile.delete(new File(dir));
			}
			standIn = WebStandInProcess.start("--karadalog", "alice:secret", "--facebook", "jane");
			String twitter = "http://api.twitter.com/";
			System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
			System.setProperty("twitter4j.oauth.consumerKey", "test-key");
			System.setProperty("twitter4j.oauth.consumerSecret", "test-secret");
			Main.main(new String[] { "-tools" });
		}
		// other tests stop their own stand-in and clear the proxy setting
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
		onEdt(() -> Main.INSTANCE.home());
		return Main.INSTANCE;
	}

	/** Registers a user with the given device slot, as the register sheet does. */
	static LocalUser user(String name, long idOnDevice) throws Exception {
		LocalUser user = new LocalUser();
		user.setName(name);
		user.setIdOnDevice(idOnDevice);
		user.setHeight(170);
		user.setServiceName(org.lorrano.api.framework.impl.ServiceKaradaLog.class.getName());
		user.setServiceUserId("alice");
		user.setServicePassword("secret");
		if (!Main.INSTANCE.register(user)) {
			fail("not registered: " + name);
		}
		return user;
	}

	/** Chooses the user on the menu, which opens the user's sheet. */
	static void open(LocalUser user) throws Exception {
		answering(() -> onEdt(() -> Main.INSTANCE.openUserMainPanel(user)));
	}

	static void onEdt(Action action) throws Exception {
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/**
	 * Runs the action and answers the dialogs that show up meanwhile or after it, in order; returns
	 * the texts that the dialogs showed. Fails when a dialog shows up that has no answer left.
	 */
	static List<String> answering(Action action, Answer... answers) throws Exception {
		List<String> texts = Collections.synchronizedList(new ArrayList<String>());
		Set<Window> seen = new HashSet<Window>();
		for (Window w : Window.getWindows()) {
			seen.add(w);
		}
		int[] next = { 0 };
		String[] unexpected = { null };
		Thread watcher = new Thread(() -> {
			try {
				while (!Thread.interrupted()) {
					for (Window w : Window.getWindows()) {
						if (w instanceof Dialog && !(w instanceof Main.ProgressDialog) && w.isShowing() && seen.add(w)) {
							List<String> shown = new ArrayList<String>();
							collect(w, shown);
							texts.add(String.join(" ", shown));
							// later, not and-wait: an answer may open the next dialog before it returns
							if (next[0] < answers.length) {
								Answer a = answers[next[0]++];
								SwingUtilities.invokeLater(() -> {
									try {
										a.answer(w);
									} catch (Exception e) {
										unexpected[0] = e.toString();
									}
								});
							} else {
								unexpected[0] = String.join(" ", shown);
								SwingUtilities.invokeLater(w::dispose);
							}
						}
					}
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				// done
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		try {
			action.run();
			until(() -> next[0] == answers.length);
			Thread.sleep(200);
		} finally {
			watcher.interrupt();
			watcher.join();
		}
		if (unexpected[0] != null) {
			fail("unexpected dialog: " + unexpected[0] + " after " + texts);
		}
		return texts;
	}

	static void collect(Container c, List<String> texts) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null) {
				String text = ((JLabel) child).getText();
				texts.add(text.startsWith("<html>") ? text.replaceAll("<[^>]*>", "") : text);
			}
			if (child instanceof Container) {
				collect((Container) child, texts);
			}
		}
	}

	/** Clicks the button with this label. */
	static Answer click(String label) {
		return w -> find(w, AbstractButton.class, b -> label.equals(b.getText())).doClick();
	}

	/** Types the texts into the dialog's text fields, in order, and clicks the button. */
	static Answer type(String label, String... texts) {
		return w -> {
			List<JTextComponent> fields = all(w, JTextComponent.class);
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] != null) {
					fields.get(i).setText(texts[i]);
				}
			}
			click(label).answer(w);
		};
	}

	/** Chooses the file in a file chooser. */
	static Answer choose(File file) {
		return w -> {
			JFileChooser chooser = find(w, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		};
	}

	interface Test<T> {
		boolean test(T t);
	}

	static <T> T find(Container c, Class<T> type, Test<T> test) {
		for (T t : all(c, type)) {
			if (test.test(t)) {
				return t;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + c);
	}

	static <T> List<T> all(Container c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				list.add(type.cast(child));
			}
			if (child instanceof Container) {
				list.addAll(all((Container) child, type));
			}
		}
		return list;
	}

	/** Waits up to 20 seconds for the condition. */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	static void assertShown(List<String> texts, String... keys) {
		List<String> expected = new ArrayList<String>();
		for (String key : keys) {
			expected.add(com.sk_jp.res.RES.get(key));
		}
		assertEquals(expected, texts);
	}
}
