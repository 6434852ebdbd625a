/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.UtilSwing): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UtilSwing {

	private static final Log log = LogFactory.getLog(UtilSwing.class);

	private UtilSwing() {
	}

	/**
	 * Sets the look and feel by class name. When that class is missing (e.g. the Nimbus class name
	 * of older Java versions), the installed look and feel of the same simple class name is used.
	 * Failures are logged and leave the current look and feel.
	 */
	public static void setLookAndFeel(String className) {
		String name = className;
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			String simpleName = className.substring(className.lastIndexOf('.') + 1);
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				String installed = info.getClassName();
				if (installed.substring(installed.lastIndexOf('.') + 1).equals(simpleName)) {
					name = installed;
					break;
				}
			}
		}
		try {
			UIManager.setLookAndFeel(name);
		} catch (Exception e) {
			log.warn("cannot set look and feel " + className, e);
		}
	}

	/** Puts the font under every "*.font" key of the look-and-feel defaults. */
	public static void setUIFonts(Font font) {
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		FontUIResource f = new FontUIResource(font);
		for (Object key : defaults.keySet().toArray()) {
			if (key instanceof String && ((String) key).endsWith(".font")) {
				defaults.put(key, f);
			}
		}
	}

	/** Puts the colour under the look-and-feel key "nimbusBase", the base colour of Nimbus. */
	public static void setUIColor(Color color) {
		UIManager.getLookAndFeelDefaults().put("nimbusBase", color);
	}
}
