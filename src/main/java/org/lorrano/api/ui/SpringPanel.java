/*
 * Lays out components with SpringLayout, at positions and sizes given as fractions of the panel's
 * own width and height. Callers wrap each component in a P that holds its fractions and optional
 * edge anchors. add gives each component a font by type and passes it to addSpring, which ties the
 * component's constraints to scaled copies of the panel's width and height springs so that they
 * follow resizing. Separator is a thin sunken line meant to be sized through those fractions.
 */
package org.lorrano.api.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringPanel extends JPanel {
    //--------------------------------------------------------------------------------
    // field
    //--------------------------------------------------------------------------------
    public static Font FONT_LABEL = new Font("monospaced",Font.PLAIN,16);
    /**
     * These fonts are public and not final, so reassigning one changes the font of components
     * added afterwards but not of those already added.
     */
    public static Font FONT_LABEL_B = new Font("monospaced",Font.BOLD,16);
    public static Font FONT_TEXT = new Font("monospaced",Font.PLAIN,16);
    
    
    //--------------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------------
    public SpringPanel(){
        setLayout(new SpringLayout());
        setOpaque(false);
    }

    //--------------------------------------------------------------------------------
    // method
    //--------------------------------------------------------------------------------
    public void add(P... components){
        for(P comp : components){
            // Text fields get the text font and a 4-pixel margin on every side, check boxes get
            // the bold label font, and everything else gets the plain label font.
            if(comp.c instanceof JTextField){
                comp.c.setFont(FONT_TEXT);
                ((JTextField)comp.c).setMargin(new Insets(4,4,4,4));
            }else if(comp.c instanceof JCheckBox){
                comp.c.setFont(FONT_LABEL_B);
            }else{
                comp.c.setFont(FONT_LABEL);
            }
            P.addSpring(this,comp.c, comp.x, comp.y, comp.w, comp.h, comp.hAnchor, comp.vAnchor);
        }
    }
    
    //--------------------------------------------------------------------------------
    // inner class
    //--------------------------------------------------------------------------------
    public static class P{
        public final Component c;
        public final float x,y;
        public final float w,h;
        public final String hAnchor;
        public final String vAnchor;
        public P(Component c, float x, float y ){
            // A width and height of zero mean the component keeps its own size, and null anchors
            // mean x and y set the left and top edges.
            this(c, x, y, 0, 0, null, null);
        }
        public P(Component c, float x, float y , String hAnchor, String vAnchor){
            this(c, x, y, 0, 0, hAnchor, vAnchor);
        }
        public P(Component c, float x, float y, float w, float h){
            this(c, x, y, w, h, null, null);
        }
        public P(Component c, float x, float y, float w, float h, String hAnchor, String vAnchor){
            this.c = c;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.hAnchor = hAnchor;
            this.vAnchor = vAnchor;
        }
        public static class Separator extends JComponent{
            public Dimension getPreferredSize(){
                // The preferred size is 1 by 1, so the separator's real extent comes from the w
                // and h fractions.
                return new Dimension(1,1);
            }
            protected void paintComponent(Graphics g){
                g.setColor(new Color(153,153,255));
                g.draw3DRect(0,0,getWidth()-1,getHeight()-1,false);
            }
        }
        public static void addSpring(JComponent parent, Component child, float x, float y, float w, float h, String hAnchor, String vAnchor){
            // The parent must use SpringLayout; any other layout makes this cast throw a
            // ClassCastException.
            SpringLayout layout = (SpringLayout)parent.getLayout();
            Spring panelw = layout.getConstraint(SpringLayout.WIDTH,parent);
            Spring panelh = layout.getConstraint(SpringLayout.HEIGHT,parent);
            SpringLayout.Constraints c = layout.getConstraints(child);
            // With an anchor, x places the named edge instead of the left one. For example,
            // SpringLayout.EAST with x 0.9 puts the right edge at 720 on an 800-pixel-wide panel,
            // while with no anchor x 0.25 puts the left edge at 200.
            if(hAnchor != null){
                c.setConstraint( hAnchor, Spring.scale(panelw,x) );
            }else{
                c.setX(Spring.scale(panelw,x));
            }
            if(vAnchor != null){
                c.setConstraint( vAnchor, Spring.scale(panelh,y) );
            }else{
                c.setY(Spring.scale(panelh,y));
            }
            // Only positive fractions set a size; h 0.5 on a 600-pixel-high panel gives a height
            // of 300.
            if(w > 0){
                c.setWidth(Spring.scale(panelw,w));
            }
            if(h > 0){
                c.setHeight(Spring.scale(panelh,h));
            }
            parent.add(child);
        }
    }
}
