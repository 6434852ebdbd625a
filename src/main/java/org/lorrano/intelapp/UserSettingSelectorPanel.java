/*
 * Shows a home button and a user selection panel over a background image. Picking a user opens
 * that user's settings sheet through Main.INSTANCE. The user list is filled once, in the
 * constructor; refresh and opened do nothing, so it is not reloaded when the sheet is shown again.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.component.ImagePanel;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import javax.swing.JButton;

import org.lorrano.api.ui.BasePanel;
import org.lorrano.api.ui.TransparentButton;
import org.lorrano.intelapp.data.LocalUser;

public class UserSettingSelectorPanel extends BasePanel implements AppSheet, UserSelectorPanel.Listener {

    
    UserSelectorPanel userButtons = new UserSelectorPanel(this);
    JButton homeButton = 
            new TransparentButton(RES.getIcon("home/home_off.png"),
                                  RES.getIcon("home/home_click.png"),
                                  RES.getIcon("home/home_rollover.png"));
    
    UserSelectorPanel.Listener delegate;

    public UserSettingSelectorPanel() {
        final int x = 119;
        final int y = 115;
        addBackImage(new ImagePanel.BackImage(
                RES.getImage("user_select.png", true), x, y));
        
            
        homeButton.setToolTipText(RES.get("tip.home"));
        homeButton.addActionListener(Main.INSTANCE.A_HOME);

        // The user list occupies a 670 by 400 area at (170, 145), and the home button sits at (30,
        // 593).
        add(new XYPanel.P[]{
                    new XYPanel.P(userButtons, 170, 135+10, 670, 400),
                    new XYPanel.P(homeButton, 30, 593)
                });

        userButtons.refresh();
    }

    public void refresh() {
    }    
    public void opened() {    }
    public boolean closed() {    
        return true;
    }

    /**
     * Called by userButtons, which was given this panel as its listener when the field was
     * created.
     */
    @Override
    public void selected(LocalUser u) {
        Main.INSTANCE.openUserSettingPanel(u);
    }
}
