/*
 * Stand-in for the outside library com.sk_jp (class
 * com.sk_jp.gui.component.StretchableImagePainter): written from its callers in this project, only
 * the members they call.
 */
package com.sk_jp.gui.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

/**
 * Paints a component's background from one image stretched to the component, or from nine
 * images: the four corners at their own size, the four edges stretched along the edge, and the
 * centre stretched to fill what is left.
 */
public class StretchableImagePainter {

	private final Image[] images;

	/** One image, stretched to the whole component. */
	public StretchableImagePainter(Image image) {
		images = new Image[] { image };
	}

	/** Nine images: north-west, north-centre, north-east, centre-west, ..., south-east. */
	public StretchableImagePainter(Image nw, Image nc, Image ne, Image cw, Image cc, Image ce,
			Image sw, Image sc, Image se) {
		images = new Image[] { nw, nc, ne, cw, cc, ce, sw, sc, se };
	}

	/**
	 * The frame's thickness on each side (the corner sizes); 0 all round for a single image.
	 */
	public Insets getInsets() {
		if (images.length == 1) return new Insets(0, 0, 0, 0);
		return new Insets(images[0].getHeight(null), images[0].getWidth(null),
				images[6].getHeight(null), images[2].getWidth(null));
	}

	public void paint(Component c, Graphics g) {
		int w = c.getWidth();
		int h = c.getHeight();
		if (images.length == 1) {
			g.drawImage(images[0], 0, 0, w, h, c);
			return;
		}
		Insets in = getInsets();
		int cw = w - in.left - in.right;
		int ch = h - in.top - in.bottom;
		int[] xs = { 0, in.left, w - in.right };
		int[] ws = { in.left, cw, in.right };
		int[] ys = { 0, in.top, h - in.bottom };
		int[] hs = { in.top, ch, in.bottom };
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				if (ws[col] > 0 && hs[row] > 0) {
					g.drawImage(images[row * 3 + col], xs[col], ys[row], ws[col], hs[row], c);
				}
			}
		}
	}
}
