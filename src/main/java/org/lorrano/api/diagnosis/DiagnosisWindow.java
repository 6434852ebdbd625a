/*
 * Hosts the diagnosis wizard panel in a fixed 800 by 600 frame whose title and icon come from
 * resources, centred horizontally near the top of the screen.
 */
package org.lorrano.api.diagnosis;

import com.sk_jp.gui.UtilGUI;
import com.sk_jp.res.RES;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class DiagnosisWindow extends JFrame {
    DiagnosisPanel panel;

    //--------------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------------
    public DiagnosisWindow()throws Exception{
        // init
        setTitle(RES.get("title"));
        setIconImage(RES.getImage("icon.png",true));
        panel = new DiagnosisPanel();
        
        // layout
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel,BorderLayout.CENTER);
        
        // setting
        setSize(800,600);
        setResizable(false);
        UtilGUI.toCenter(this);
        // Keeps the x position that toCenter computed but pins the top edge 24 pixels below the
        // top of the screen.
        setLocation(getX(),24);
    }
}
