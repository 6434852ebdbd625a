/*
 * Moves a window so that it fits inside the screen size.
 */
package org.lorrano.api.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public class UtilUI {
	public static void adjustSize(Window w) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle rect = w.getBounds();
		if (rect.x+rect.width > screenSize.width) 
			rect.x = screenSize.width-rect.width;
		if (rect.y+rect.height > screenSize.height) 
			rect.y = screenSize.height-rect.height;
		// The left and top clamps run last, so a window larger than the screen starts at 0. For
		// example, width 1200 on a 1024 screen gives x -176, then 0.
		if (rect.x < 0)
			rect.x = 0;
		if (rect.y < 0)
			rect.y = 0;
		w.setBounds(rect);
	}
}
