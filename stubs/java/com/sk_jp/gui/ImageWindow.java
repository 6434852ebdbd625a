/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.ImageWindow): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.gui;

import com.sk_jp.gui.component.StretchableImagePainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * An undecorated dialog whose whole background is drawn by a StretchableImagePainter. The content
 * pane lies inside the painter's frame (its insets), so what is added to it is framed by the
 * images.
 */
public class ImageWindow extends JDialog {

	public ImageWindow(Window parent, Dialog.ModalityType modalityType, final StretchableImagePainter painter) {
		super(parent, modalityType);
		setUndecorated(true);
		// See-through where the frame images are, when the screen can show it.
		GraphicsDevice device = getGraphicsConfiguration().getDevice();
		if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
			setBackground(new Color(0, true));
		}
		JPanel content = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				painter.paint(this, g);
			}
		};
		content.setOpaque(false);
		Insets in = painter.getInsets();
		content.setBorder(BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right));
		setContentPane(content);
	}
}
