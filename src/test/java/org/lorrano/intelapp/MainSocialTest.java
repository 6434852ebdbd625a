/*
 * Links Facebook and Twitter through the relation form, checks that sent readings and the day's
 * steps are posted, then unlinks both. Posts are read back from the pages Desktop.standIn returns,
 * and the Twitter PIN is scraped from the authorize page so it can be typed into the program's
 * box.
 */
package org.lorrano.intelapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.lorrano.intelapp.Desktop.answering;
import static org.lorrano.intelapp.Desktop.click;
import static org.lorrano.intelapp.Desktop.onEdt;
import static org.lorrano.intelapp.Desktop.type;
import static org.lorrano.intelapp.Desktop.until;

import com.sk_jp.res.RES;

import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.lorrano.intelapp.data.FitnessMonitorSub;
import org.lorrano.intelapp.data.LocalUser;

/**
 * Linking Facebook and Twitter in the relation form and posting after a send.
 */
class MainSocialTest {

	/**
	 * Returns group 1 of the first match, or null when nothing matches; the regex must hold a
	 * group, or group(1) throws.
	 */
	static String find(String regex, String page) {
		Matcher m = Pattern.compile(regex).matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Counts non-overlapping literal matches: the limit of -1 keeps trailing empty parts, so for
	 * page "a x a" and text "a" the split gives three parts and the count is 2.
	 */
	static int count(String text, String page) {
		return page.split(Pattern.quote(text), -1).length - 1;
	}

	@Test
	void linkedAccountsGetTheEditedPostAfterASendAndTodaysActivity() throws Exception {
		Main main = Desktop.start();
		LocalUser user = Desktop.user("Poster", 0);
		Desktop.open(user);
		answering(() -> onEdt(() -> main.openUserSettingPanel(user)));
		UserSettingPanel sheet = (UserSettingPanel) main.mainWindow.current;
		onEdt(sheet.relationButton::doClick);
		UserSettingForm2 form = sheet.form2;

		List<String> shown = answering(() -> onEdt(form.fbButton::doClick), type(RES.get("ok"), "nobody"), click(RES.get("ok")));
		// The list answering returns is read in order: index 1 is the box that follows the typed
		// name, here the connect error for nobody.
		assertEquals(RES.get("error.fb.connect"), shown.get(1));
		answering(() -> onEdt(form.fbButton::doClick), type(RES.get("ok"), "jane"));
		assertNotNull(form.fbUid);
		answering(() -> onEdt(form.twButton::doClick), w -> {
			// The token is cut from the page up to a quote, & or <, then passed to authorize with
			// screen_name=bob to get the PIN the box waits for.
			String token = find("oauth_token=([^\"&<]+)", Desktop.standIn.get("http://standin.example/"));
			String page = Desktop.standIn.get("http://api.twitter.com/oauth/authorize?oauth_token=" + token + "&screen_name=bob");
			type(RES.get("ok"), find("<p id=\"pin\"><b>(\\d+)</b>", page)).answer(w);
		});
		assertEquals("bob", form.twScreenName);
		onEdt(() -> {
			form.sendConfirm.setSelected(true);
			sheet.okButton.doClick();
		});
		assertEquals(form.fbUid, user.getFbUid());

		answering(() -> main.addData(List.of(MainDataTest.reading(127, MainDataTest.HOUR))), w -> {
			Desktop.find(w, javax.swing.JTextArea.class, t -> true).setText("edited post");
			click(RES.get("social.send.ok")).answer(w);
		});
		// The count must reach exactly two, so a page that already holds three copies never ends
		// the wait.
		until(() -> count("edited post", Desktop.standIn.get("http://standin.example/")) == 2);

		user.setConfirmOnSending(false);
		user.setBindedDeviceSerial("FM-P");
		FitnessMonitorSub today = MainDataTest.steps("FM-P", 4321);
		today.setCreated(new Timestamp(System.currentTimeMillis()));
		main.addData(List.of(today));
		// With confirmOnSending off no box needs answering; the steps appear as 4,321 with a
		// thousands separator, and the current timestamp makes them today's.
		until(() -> count("4,321", Desktop.standIn.get("http://standin.example/")) == 2);
		// on the graph again, a blood pressure post is followed by today's activity again
		onEdt(main.userMainPanel::toGraph);
		main.addData(List.of(MainDataTest.reading(126, MainDataTest.HOUR)));
		// The blood pressure post on the graph brings two more copies of the steps, four in all.
		until(() -> count("4,321", Desktop.standIn.get("http://standin.example/")) == 4);

		answering(() -> onEdt(() -> main.openUserSettingPanel(user)));
		UserSettingPanel again = (UserSettingPanel) main.mainWindow.current;
		// Clicking each link button again on a linked form unlinks it, and OK stores that, so both
		// ids read null.
		onEdt(() -> {
			again.form2.fbButton.doClick();
			again.form2.twButton.doClick();
			again.okButton.doClick();
		});
		assertNull(user.getFbUid());
		assertNull(user.getTwToken());
	}
}
