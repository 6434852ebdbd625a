package org.lorrano.api.diagnosis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The diagnosis program's close question. Needs a display (the build runs it under Xvfb).
 * Main.main runs once in this JVM and ends it only on the OK answer, so the test answers Cancel.
 */
class MainTest {

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void cancellingTheCloseQuestionKeepsTheWindow() throws Exception {
		// a second instance would end the JVM: fail here instead when the lock's port is taken
		new ServerSocket(29879, 1, InetAddress.getLoopbackAddress()).close();
		LookAndFeel before = UIManager.getLookAndFeel();
		try {
			Main.main(new String[0]);
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(Main.mainWindow, WindowEvent.WINDOW_CLOSING));

			Window question = null;
			while (question == null) {
				Thread.sleep(50);
				for (Window w : Main.mainWindow.getOwnedWindows()) {
					if (w.isShowing()) {
						question = w;
					}
				}
			}
			Window asked = question;
			EventQueue.invokeAndWait(() -> button(asked, UIManager.getString("OptionPane.cancelButtonText")).doClick());
			while (asked.isShowing()) {
				Thread.sleep(50);
			}
			assertTrue(Main.mainWindow.isShowing());
		} finally {
			if (Main.mainWindow != null) {
				EventQueue.invokeAndWait(Main.mainWindow::dispose);
			}
			UIManager.setLookAndFeel(before);
		}
	}
}
