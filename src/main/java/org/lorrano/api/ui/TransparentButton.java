/*
 * Buttons drawn with no border or background fill, which rely on icons to show their states. When
 * no rollover icon is set, paintComponent paints its own translucent rounded highlight while the
 * mouse is over the button, and a faint darker layer while it is pressed. It then lets the normal
 * painting draw the icon and text on top.
 */
package org.lorrano.api.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JButton;

public class TransparentButton extends JButton{

    /**
     * @param label
     * @param icon normal icon
     */
    public TransparentButton(String label, Icon icon){
        // This form sets no pressed, selected or rollover icons, so hover and press feedback comes
        // from the painted highlight.
        super(label, icon);
        setOpaque(false);
        setBorder(null);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
        setFocusPainted(true);
    }

    /**
     * @param icon normal icon
     * @param selected 
     * @param rollover
     */
    public TransparentButton(Icon icon, Icon selected, Icon rollover){
        this(null,icon,selected,rollover,null);
    }
    
    public TransparentButton(Icon icon, Icon selected, Icon rollover,Icon rolloverSelected){
        this(null,icon,selected,rollover,rolloverSelected);
    }
    
    public TransparentButton(String label, Icon icon, Icon selected, Icon rollover, Icon rolloverSelected){
        super(label, icon);
        setOpaque(false);
        setBorder(null);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
        setFocusPainted(true);
        setVerticalTextPosition(TransparentButton.CENTER);
        setHorizontalTextPosition(TransparentButton.CENTER);

        // The pressed and selected states share one icon; passing a rollover icon turns off the
        // painted highlight and the pressed layer.
        setPressedIcon(selected);
        setSelectedIcon(selected);
        setRolloverIcon(rollover);
        setRolloverSelectedIcon(rolloverSelected);
    }
    
    static final Color HIGHLIGHT_FRAME1 = new Color(0xcceeeeee);
    static final Color HIGHLIGHT_FRAME2 = new Color(0xcccccccc);
    /**
     * An alpha of 0x55 is 85 of 255, about one third opaque; the pressed colours' 0x0c is 12 of
     * 255, which is barely visible.
     */
    static final Color HIGHLIGHT1 = new Color(0x55ffffff,true);
    static final Color HIGHLIGHT2 = new Color(0x55cccccc,true);
    static final Color PRESSED1 = new Color(0x0c333333,true);
    static final Color PRESSED2 = new Color(0x0c000000,true);

    /**
     * overrride
     */
    protected void paintComponent(Graphics og){
        Graphics2D g = (Graphics2D)og;
        // Both checks also need rollover enabled, which the constructors turn on. A button pressed
        // while hovered gets the highlight and then the pressed layer, inset one pixel, over it.
        // Both gradients run diagonally and repeat.
        if(isRolloverEnabled() && getModel().isRollover() && getRolloverIcon() == null){
            g.setPaint(new GradientPaint(0,0,HIGHLIGHT1,getWidth()-1,getHeight()-1,HIGHLIGHT2,true));
            g.fillRoundRect(0,0,getWidth()-1,getHeight()-1,8,8);
        }
        if(isRolloverEnabled() && getModel().isPressed() && getRolloverIcon() == null){
            g.setPaint(new GradientPaint(0,0,PRESSED1,getWidth()-1,getHeight()-1,PRESSED2,true));
            g.fillRoundRect(1,1,getWidth()-3,getHeight()-3,8,8);
        }
        // Drawn last, so the icon and label sit over the highlight.
        super.paintComponent(g);
    }
}
