/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.image.UtilImage): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class UtilImage {

	public enum Mode {
		/** Scaled to fit inside the size, keeping its proportions, centred on a transparent ground. */
		FIT_WITH_PADDING
	}

	private UtilImage() {
	}

	/** A new off-screen image, with an alpha channel if alpha (at least 1 by 1 pixel). */
	public static BufferedImage createBufferedImage(int w, int h, boolean alpha) {
		return new BufferedImage(Math.max(1, w), Math.max(1, h),
				alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/** Makes every pixel of an off-screen image transparent. */
	public static void clear(Image image) {
		Graphics2D g = getGraphics(image);
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
		g.dispose();
	}

	/** A Graphics2D that draws into an off-screen image. */
	public static Graphics2D getGraphics(Image image) {
		return (Graphics2D) image.getGraphics();
	}

	/**
	 * A w by h copy of the image made as the mode says. An image that is still loading is waited
	 * for; one that cannot be loaded gives a transparent image.
	 */
	public static Image createThumbnail(Mode mode, Image image, int w, int h) {
		BufferedImage thumb = createBufferedImage(w, h, true);
		// ImageIcon waits until the image has loaded (or failed) and then knows its size.
		ImageIcon icon = new ImageIcon(image);
		int iw = icon.getIconWidth();
		int ih = icon.getIconHeight();
		if (iw <= 0 || ih <= 0) return thumb;
		double scale = Math.min((double) w / iw, (double) h / ih);
		int sw = Math.max(1, (int) Math.round(iw * scale));
		int sh = Math.max(1, (int) Math.round(ih * scale));
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(icon.getImage(), (w - sw) / 2, (h - sh) / 2, sw, sh, null);
		g.dispose();
		return thumb;
	}
}
