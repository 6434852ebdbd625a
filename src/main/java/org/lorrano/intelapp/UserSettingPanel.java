/*
 * Builds a user-settings sheet with three toggle tabs. Two of the tabs switch between two forms,
 * and the third leaves for device settings. showTab keeps at most one form in the content area by
 * removing the previous one before adding the next. Both forms load from and save to the shared
 * current user held by Main.INSTANCE. save runs form1, then form2, then persists the user,
 * stopping at the first failure. OK saves before notifying the listener, while Cancel notifies it
 * without saving.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.ui.BasePanel;
import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.ui.MessageBox;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TToggleButton;

public class UserSettingPanel extends BasePanel implements AppSheet {

    protected static final Log log = LogFactory.getLog(UserSettingPanel.class);

    /**
     * Callback supplied by the owner of the sheet; doOk is reached only after save has returned
     * true.
     */
    interface Listener {

        public void doOk();

        public void doCancel();
    }
    /**
     * Form now in the content area, or null before the first showTab; kept so it can be removed
     * before the next one is added.
     */
    JComponent current;
    UserSettingForm form1 = new UserSettingForm(false);
    UserSettingForm2 form2 = new UserSettingForm2();
    JButton generalButton
            = new TToggleButton(RES.get("setting.tab.general"),
            null, "button02");
   JButton  relationButton
            = new TToggleButton(RES.get("setting.tab.relation"),
            null, "button02");
    JButton  deviceButton
            = new TToggleButton(RES.get("setting.tab.device"),
            null, "button02");
    ButtonGroup tabGroup = new ButtonGroup();
    protected JPanel back = new JPanel();
    protected JPanel upperBar = new JPanel();
    JButton okButton
            = new TButton(RES.get("setting.ok"),
            null, "button05_1");
    JButton cancelButton
            = new TButton(RES.get("setting.cancel"),
            null, "button05_2");

    Listener listener;


    /**
     * OX and OY give the left and top of the tab row; the upper bar, the background panel and the
     * forms are all placed relative to them.
     */
    final static int OX = 20;
    final static int OY = 108;

    public UserSettingPanel(Listener l, int tab) {
        upperBar.setBackground(new Color(0xEE, 0xBB, 0x00));
        back.setBackground(Color.WHITE);

        generalButton.setFont(Main.BASE_FONT);
        relationButton.setFont(Main.BASE_FONT);
        deviceButton.setFont(Main.BASE_FONT);
        tabGroup.add(generalButton);
        tabGroup.add(relationButton);
        tabGroup.add(deviceButton);

        generalButton.setToolTipText(RES.get("tip.setting.general"));
        
        generalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                showTab(form1);
            }
        });
        relationButton.setToolTipText(RES.get("tip.setting.relation"));
        relationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                showTab(form2);
            }
        });
        deviceButton.setToolTipText(RES.get("tip.setting.device"));
        deviceButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
        // check Modified
                if (isModified()) {
                    // Answering yes saves first and stays on this panel if that fails; answering
                    // no moves on and leaves the edits unsaved.
                    if (MessageBox.confirm(Main.INSTANCE.mainWindow, RES
                            .get("message.confirm.save.user"), RES.get("yes"),
                            RES.get("no"))) {
                        if (!save())
                            return;    // saving failed; stay on this panel
                    }
                }
                // Reached when nothing changed, when the user declined to save, or after a
                // successful save.
                Main.INSTANCE.openDeviceSetting();
            }
        });

        listener = l;
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!save())
                    return;
                listener.doOk();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                listener.doCancel();
            }
        });
        // Tab widths 323, 323 and 322 with one-pixel gaps put the second tab at 20+324=344 and the
        // third at 20+648=668. OK and Cancel use the EAST/SOUTH and WEST/SOUTH anchors.
        add(new XYPanel.P[]{
                new XYPanel.P(generalButton, OX, OY, 323, 60),
                new XYPanel.P(relationButton, OX + 323 + 1, OY, 323, 60),
                new XYPanel.P(deviceButton, OX + 323 * 2 + 2, OY, 322, 60),
                new XYPanel.P(okButton, 20, 20, AnchorXYLayout.Constraints.HAnchor.EAST,
                        AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61),
                new XYPanel.P(cancelButton, 20, 20, AnchorXYLayout.Constraints.HAnchor.WEST,
                        AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61),
                new XYPanel.P(upperBar, OX, OY + 60, 20,
                        AnchorXYLayout.Constraints.VAnchor.NORTH, 10),
                new XYPanel.P(back, OX, OY + 70, 20,
                        96,
                        true)});

        // Any value other than 0 opens the relation form; this constructor cannot open on the
        // device tab.
        if (tab == 0) {
            this.generalButton.setSelected(true);
            showTab(form1);
        } else {
            this.relationButton.setSelected(true);
            showTab(form2);
        }
    }


    /**
     * Adding at index 0 puts the form first among the children, so Swing paints it above the upper
     * bar and background panel. revalidate and repaint are needed because removing and adding a
     * child does not relayout the container by itself.
     */
    void showTab(JComponent c) {
        if (current != null) {
            remove(current);
        }
        current = c;
        add(current,
                new AnchorXYLayout.Constraints(OX, OY, 10, 70,
                        AnchorXYLayout.Constraints.HAnchor.WEST_AND_EAST,
                        AnchorXYLayout.Constraints.VAnchor.NORTH_AND_SOUTH), 
                0);

        revalidate();
        repaint();
    }

    /**
     * Reloads both forms from the current user, discarding unsaved edits. opened calls it each
     * time the sheet is shown.
     */
    public void refresh() {
        LocalUser user = Main.INSTANCE.currentUser;
        form1.load(user);
        form2.load(user);
        
        form1.nameField.requestFocusInWindow();
    }

    //--------------------------------------------------
    // Save
    //--------------------------------------------------
    boolean isModified() {
        // form2 is only checked when form1 reports no change for the same user.
        LocalUser user = Main.INSTANCE.currentUser;
         return form1.isModified(user) || form2.isModified(user);
    }

    /**
     * If form1 fails, form2 is never written and nothing is persisted. In either failure case the
     * failing form's tab is selected and shown so the user sees the problem. Only when both forms
     * succeed does saveCurrentUser decide the result.
     */
    private boolean save() {
        LocalUser user = Main.INSTANCE.currentUser;
        if (!form1.save(user)) {
            generalButton.setSelected(true);
            showTab(form1);
            return false;
        }
        if (!form2.save(user)) {
            relationButton.setSelected(true);
            showTab(form2);
            return false;
        }
        return Main.INSTANCE.saveCurrentUser();
    }

    public void opened() {
        refresh();
    }

    /**
     * Always allows the sheet to close, without checking for unsaved edits.
     */
    public boolean closed() {
        return true;
    }
}
