/*
 * Shows MessageBox dialogs and works them from a Swing timer, checking the number showCenter
 * returns: 1 for the first button, 0 for the other button or a window close. A validator is
 * checked only for the first button, and while it refuses the box stays open. The timer is needed
 * because showCenter does not return while the box is open.
 */
package org.lorrano.intelapp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Needs a display (the build runs it under Xvfb).
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MessageBoxTest {

	/** Shows the box and, once it is on screen, runs the action on the event thread. */
	private static int show(MessageBox box, Consumer<MessageBox> action) {
		// Polls every 50 ms on the event thread and stops before running the action, so the action
		// runs once; it must be started before showCenter is called.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			if (box.isShowing()) {
				timer.stop();
				action.accept(box);
			}
		});
		timer.start();
		return box.showCenter();
	}

	private static AbstractButton button(Container c, String text) {
		// Depth first: a button with the text is returned before its own children are searched,
		// and null means no match anywhere below c.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())) {
				return (AbstractButton)child;
			}
			if (child instanceof Container) {
				AbstractButton b = button((Container)child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	void firstButtonGivesOne() {
		MessageBox box = MessageBox.createWithButton(null, "yes", "no");
		assertEquals(1, show(box, b -> button(b, "yes").doClick()));
	}

	@Test
	void otherButtonGivesZeroWithoutAskingTheValidator() {
		MessageBox box = MessageBox.createWithButton(null, "yes", "no");
		box.setValidator(w -> false);
		assertEquals(0, show(box, b -> button(b, "no").doClick()));
	}

	@Test
	void closingGivesZero() {
		MessageBox box = MessageBox.createWithButton(null, "yes", "no");
		assertEquals(0, show(box, b -> b.dispatchEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING))));
	}

	@Test
	void refusingValidatorKeepsItOpenUntilItAccepts() {
		MessageBox box = MessageBox.createWithButton(null, "yes", "no");
		boolean[] accept = {false};
		boolean[] openAfterRefusal = {false};
		box.setValidator(w -> accept[0]);
		int result = show(box, b -> {
			button(b, "yes").doClick();
			// Read right after the refused click, before the second click with the validator now
			// accepting.
			openAfterRefusal[0] = b.isShowing();
			accept[0] = true;
			button(b, "yes").doClick();
		});
		assertTrue(openAfterRefusal[0]);
		assertEquals(1, result);
	}
}
