/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.component.ImagePanel): written
 * from its callers in this project, only the members they call.
 */
package com.sk_jp.gui.component;

import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

/**
 * An XYPanel that paints a list of images at fixed points behind its children, in the order they
 * were added.
 */
public class ImagePanel extends XYPanel {

	/** An image and the point of the panel where its top-left corner goes. */
	public static class BackImage {

		private final Image image;
		private final int x, y;

		public BackImage(Image image, int x, int y) {
			this.image = image;
			this.x = x;
			this.y = y;
		}
	}

	private final List<BackImage> backImages = new ArrayList<BackImage>();

	/** Replaces all back images by this one. */
	public void setBackImage(BackImage image) {
		backImages.clear();
		addBackImage(image);
	}

	/** Adds an image painted over the ones already there. */
	public void addBackImage(BackImage image) {
		backImages.add(image);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		for (BackImage b : backImages) {
			// This panel is the observer, so an image that is still loading is painted when ready.
			g.drawImage(b.image, b.x, b.y, this);
		}
	}
}
