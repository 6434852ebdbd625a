package org.lorrano.intelapp.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.JButton;

import com.sk_jp.res.RES;

/**
 * Button of the program. With a style it paints the image res/images/&lt;style&gt;.png stretched
 * behind its text and icon instead of the look-and-feel background; without one it is a normal
 * button. A selected button (see TToggleButton) is painted darker.
 */
public class TButton extends JButton {

	private static final Color SELECTED_SHADE = new Color(0, 0, 0, 72);

	private final Image background;

	public TButton(String text) {
		this(text, null);
	}

	public TButton(String text, Icon icon) {
		this(text, icon, null);
	}

	public TButton(String text, Icon icon, String style) {
		super(text, icon);
		if (style == null) {
			background = null;
		} else {
			background = RES.getImage(style + ".png", true);
			setOpaque(false);
			setContentAreaFilled(false);
			setBorderPainted(false);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0, getWidth(), getHeight(), this);
		}
		super.paintComponent(g);
		if (getModel().isSelected()) {
			g.setColor(SELECTED_SHADE);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}
