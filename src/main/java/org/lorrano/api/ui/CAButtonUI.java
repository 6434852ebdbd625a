/*
 * Button look that fills opaque buttons with a two-band vertical gradient before the usual Metal
 * painting, and draws the focus mark as a rectangle inset four pixels from the edges. One shared
 * instance is kept in INSTANCE.
 */
package org.lorrano.api.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalButtonUI;

public class CAButtonUI extends MetalButtonUI{
    static CAButtonUI INSTANCE = new CAButtonUI();

    public void update(Graphics g, JComponent c){
        // Transparent buttons get no fill; in both cases paint then draws the icon, text and focus
        // over the background.
        if(c.isOpaque()){
            Graphics2D g2 = (Graphics2D)g;
            // Two gradients split at half height; the bottom band takes the rest, so an odd height
            // of 25 gives bands of 12 and 13.
            int h = c.getHeight()/2;
            g2.setPaint(new GradientPaint(new Point(0,0),new Color(255,255,255),new Point(0,h),new Color(203,230,237)));
            g.fillRect(0,0,c.getWidth(),h);
            g2.setPaint(new GradientPaint(new Point(0,h),new Color(163,221,237),new Point(0,c.getHeight()),new Color(187,229,237)));
            g.fillRect(0,h,c.getWidth(),c.getHeight()-h);
        }
        paint(g,c);
    }

    protected void paintButtonPressed(Graphics g, AbstractButton b){
        super.paintButtonPressed(g,b);
    }

    protected void paintFocus(Graphics g,
                              AbstractButton b,
                              Rectangle viewRect,
                              Rectangle iconRect,
                              Rectangle textRect){
        g.setColor(getFocusColor());
        // The rectangle spans x from 4 to width-5, so it sits four pixels in from each edge. On a
        // 100 by 30 button it covers x 4 to 95 and y 4 to 25.
        g.drawRect(4, 4, b.getWidth()-9, b.getHeight()-9);
    }
}
