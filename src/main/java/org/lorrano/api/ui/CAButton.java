/*
 * Button whose preferred width is raised to at least 120 pixels, so buttons with short labels
 * still come out the same width.
 */
package org.lorrano.api.ui;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class CAButton extends JButton{
    private static final int MIN_WIDTH = 120;

    public CAButton(String label){
        super(label);
    }
    public CAButton(Icon icon){
        super(icon);
    }
    public CAButton(String label, Icon icon){
        super(label,icon);
    }
    public CAButton(Action a){
        super(a);
    }

    public Dimension getPreferredSize(){
        Dimension size = super.getPreferredSize();
        // For example, a preferred width of 80 becomes 120 while 150 is kept; the height is
        // untouched.
        if(size.width < MIN_WIDTH){ size.width = MIN_WIDTH; }
        return size;
    }
}
