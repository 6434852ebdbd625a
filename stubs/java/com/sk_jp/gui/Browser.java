/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.Browser): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.gui;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Browser {

	private static final Log log = LogFactory.getLog(Browser.class);

	private Browser() {
	}

	/**
	 * Opens the URL in the desktop's browser (java.awt.Desktop, otherwise xdg-open). Failures are
	 * logged, never thrown.
	 */
	public static void showDocument(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				new ProcessBuilder("xdg-open", url).inheritIO().start();
			}
		} catch (Exception e) {
			log.warn("cannot open " + url, e);
		}
	}
}
