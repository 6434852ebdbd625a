/*
 * A Swing toggle button with no border, background or filled content area, so only its icon and
 * text show. The five-argument constructor maps off, on and rollover icons onto the button states.
 * On rollover, painting adds a gradient frame when no rollover icon was given.
 */
package org.lorrano.api.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class TransparentToggleButton extends JToggleButton
{
	
	 public TransparentToggleButton(String text, Icon icon) {
	        super(text, icon);
	        setOpaque(false);
	        setBorder(null);
	        setBorderPainted(false);
	        setContentAreaFilled(false);
	        setRolloverEnabled(true);
	        setFocusPainted(true);
	    }

	  public TransparentToggleButton(Icon icon, Icon selected, Icon rollover)
	  {
	        // No icon is given for the state where the button is both selected and hovered.
	        this(icon, selected, rollover, null);
	    }

	    public TransparentToggleButton(Icon off, Icon on, Icon rollover, Icon rolloverOn)
	    {
	        this(null, off, on, rollover, rolloverOn);
	    }

	    public TransparentToggleButton(String label, Icon off, Icon on, Icon rollover, Icon rolloverOn)
	    {
	        super(label, off);
	        setOpaque(false);
	        setBorder(null);
	        setBorderPainted(false);
	        setContentAreaFilled(false);
	        setRolloverEnabled(true);
	        setFocusPainted(true);
	        setVerticalTextPosition(SwingConstants.CENTER);
	        setHorizontalTextPosition(SwingConstants.CENTER);
	        // The on icon is shown both while the mouse is held down and once the button is
	        // selected.
	        setPressedIcon(on);
	        setSelectedIcon(on);
	        setRolloverIcon(rollover);
	        setRolloverSelectedIcon(rolloverOn);
	    }

	    
	    @Override	   
	    protected void paintComponent(Graphics g) {
	        // The frame is drawn before the superclass paints, so the icon and text land on top of
	        // it. Width and height minus one keep the rectangle inside the component bounds.
	        if (isRolloverEnabled() && getModel().isRollover() && getRolloverIcon() == null) {
	            Graphics2D g2 = (Graphics2D) g;
	            Color c0 = new Color(0xa0a0a0);
	            g2.setStroke(new BasicStroke(3));
	            g2.setPaint(new GradientPaint(0, 0, c0.brighter(), getWidth() - 1, getHeight() - 1, c0, true));
	            g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	        }
	        super.paintComponent(g);
	    }
	

}
