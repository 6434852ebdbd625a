/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.res.RES): written from its callers in
 * this project, only the members they call.
 */
package com.sk_jp.res;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.sk_jp.NotFoundException;

/**
 * The program's resources: the strings of a resource bundle in the current default locale, and
 * images and sounds from the classpath.
 */
public class RES {

	private static final Log log = LogFactory.getLog(RES.class);

	private static volatile ResourceBundle bundle;

	private static volatile String imageDir;

	private static volatile String soundDir;

	/**
	 * Loads the bundle for the current default locale (call again after Locale.setDefault).
	 * Properties files are read as UTF-8 (ISO-8859-1 with escapes also works).
	 *
	 * @param bundleBaseName base name of the bundle on the classpath, e.g. "resources"
	 * @param imageDir classpath folder of the images, e.g. "/res/images/"
	 * @param soundDir classpath folder of the sounds, or null
	 */
	public static void init(String bundleBaseName, String imageDir, String soundDir) {
		RES.imageDir = imageDir;
		RES.soundDir = soundDir;
		try {
			// No fallback to another locale: the chosen locale's file, else the base file.
			bundle = ResourceBundle.getBundle(bundleBaseName, Locale.getDefault(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		} catch (MissingResourceException e) {
			log.warn("resource bundle not found: " + bundleBaseName, e);
			bundle = null;
		}
	}

	/**
	 * @return the text of the key, or the key itself when the bundle lacks it.
	 */
	public static String get(String key) {
		return get(key, key);
	}

	/**
	 * @return the text of the key, or def when the bundle lacks it.
	 */
	public static String get(String key, String def) {
		ResourceBundle b = bundle;
		if (b == null || key == null || !b.containsKey(key)) {
			return def;
		}
		return b.getString(key);
	}

	/**
	 * @param path path under the image folder
	 * @param waitForLoad true to return the image fully loaded
	 * @throws NotFoundException when the classpath has no such image
	 */
	public static Image getImage(String path, boolean waitForLoad) {
		URL url = find(imageDir, path);
		if (waitForLoad) {
			return new ImageIcon(url).getImage();
		}
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	/**
	 * @param path path under the image folder
	 * @throws NotFoundException when the classpath has no such image
	 */
	public static ImageIcon getIcon(String path) {
		return new ImageIcon(find(imageDir, path));
	}

	/**
	 * @param name file name under the sound folder
	 * @throws NotFoundException when the classpath has no such sound
	 */
	public static Sound getSound(String name) {
		return new Sound(find(soundDir, name));
	}

	private static URL find(String dir, String path) {
		String name = (dir == null) ? path : dir + path;
		URL url = RES.class.getResource(name);
		if (url == null) {
			throw new NotFoundException(name);
		}
		return url;
	}

	/**
	 * A sound file (WAV) on the classpath.
	 */
	public static class Sound {

		private final URL url;

		Sound(URL url) {
			this.url = url;
		}

		/**
		 * Starts playing and returns at once. Without a usable audio device the failure is logged
		 * and nothing is played.
		 */
		public void play() {
			try {
				final Clip clip = AudioSystem.getClip();
				try (InputStream in = new BufferedInputStream(url.openStream());
						AudioInputStream audio = AudioSystem.getAudioInputStream(in)) {
					clip.open(audio);
				}
				clip.addLineListener(e -> {
					if (e.getType() == LineEvent.Type.STOP) {
						clip.close();
					}
				});
				clip.start();
			} catch (Exception e) {
				log.warn("cannot play " + url + ": " + e);
			}
		}
	}
}
