/*
 * A Swing panel for editing a local user's basic profile: name, profile picture, password, height,
 * mark weight and device slot, each placed at fixed coordinates through XYPanel.P entries. load
 * copies a LocalUser into the fields, save checks the input and writes it back, and isModified
 * compares the form with the user. The imagePath field is shared: load, the image chooser and save
 * all use it, and isModified reads it, so load must run before isModified. The unbind and delete
 * buttons act at once on Main.INSTANCE.currentUser rather than on the user passed to load.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.UtilGUI;
import com.sk_jp.gui.component.ImagePanel;
import com.sk_jp.gui.component.MaxLengthDocument;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;
import com.sk_jp.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TComboBox;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TNumberField;
import org.lorrano.intelapp.ui.TPasswordField;
import org.lorrano.intelapp.ui.TTextField;

/**
 * ユーザ基本情報登録用フォーム。
 */
public class UserSettingForm extends ImagePanel {
    protected final static Log log = LogFactory.getLog(UserSettingForm.class);

    JLabel required1 = new TLabel(RES.get("setting.required"));
    JLabel required2 = new TLabel(RES.get("setting.required"));

    JLabel nameLabel = new TLabel(RES.get("setting.name"));
    JTextField nameField = new TTextField(20);
    JLabel nameDesc = new TLabel(RES.get("setting.name.desc"));

    /**
     * The fixed 202x202 size fits the frame image drawn at 0,0 plus a 194x194 photo drawn at
     * offset 4,4, since 4 + 194 + 4 = 202.
     */
    ImagePanel imageLabel = new ImagePanel() {
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(202, 202);
        }
    };
    JLabel imageDesc = new TLabel(RES.get("setting.image.desc"));
    JButton imageChangeButton = new TButton(RES.get("label.profileImage"), null, "button04");
    /**
     * Holds the absolute path of a chosen file, or whatever load copied from the user; save stores
     * it on the user as it is.
     */
    String imagePath;

    JLabel passwordLabel = new TLabel(RES.get("setting.password"));
    JTextField passwordField = new TPasswordField(20);
    JLabel passwordLabel2 = new TLabel(RES.get("setting.password2"));
    JTextField passwordField2 = new TPasswordField(20);
    JLabel passwordDesc = new TLabel(RES.get("setting.password.desc"));

    JLabel heightLabel = new TLabel(RES.get("setting.height"));
    /**
     * Uses the same "###.#" pattern that load formats with, so a height of 172.0 shows as "172"
     * and 65.5 shows as "65.5".
     */
    JTextField heightField = new TNumberField(4, new DecimalFormat("###.#"));
    JLabel heightUnit = new TLabel(RES.get("setting.height.1"));

    JLabel markWeightLabel = new TLabel(RES.get("setting.markWeight"));
    JTextField markWeightField = new TNumberField(5, new DecimalFormat("###.#"));
    JLabel markWeightUnit = new TLabel(RES.get("setting.weight.1"));

    JLabel idOnDeviceLabel = new TLabel(RES.get("setting.idOnDevice"));
    /**
     * Offers a blank entry and slots 1 to 5; save parses the selected text with 0 as the fallback,
     * so the blank entry becomes slot 0.
     */
    JComboBox<String> idOnDeviceField = new TComboBox<>(new String[] {
        "", "1", "2", "3", "4", "5", });
    JButton unbindDeviceButton = new TButton(RES.get("setting.unbindDevice"));

    JButton deleteButton = new TButton(RES.get("label.user.delete"));

    /**
     * Constructor.
     *
     * @param forRegister
     *            true if used in new-user form
     */
    public UserSettingForm(boolean forRegister) {
        nameField.setDocument(new MaxLengthDocument(20));
        required1.setFont(new Font("メイリオ", Font.PLAIN, 14));
        required1.setForeground(Color.RED);
        required2.setFont(new Font("メイリオ", Font.PLAIN, 14));
        required2.setForeground(Color.RED);

        String tip = RES.get("tip.image");
        imageLabel.setToolTipText(tip);
        imageChangeButton.setToolTipText(tip);
        // Picking a file changes only imagePath and the preview, not the user, until save runs; a
        // cancelled dialog leaves both unchanged.
        imageChangeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(UserSettingForm.this) != JFileChooser.APPROVE_OPTION)
                    return;

                File file = chooser.getSelectedFile();

                imagePath = file.getAbsolutePath();
                // The frame is set first and the smoothly scaled 194 pixel photo is added over it
                // at offset 4,4, so the photo sits inside the 202 pixel frame.
                imageLabel.setBackImage(new ImagePanel.BackImage(RES.getImage("user_back.png", true), 0, 0));
                imageLabel.addBackImage(new ImagePanel.BackImage(new ImageIcon(imagePath).getImage()
                        .getScaledInstance(194, 194, Image.SCALE_SMOOTH), 4, 4));
            }
        });

        // A new-user form hides delete, and an edit form switches to the modify wording for the
        // password hint.
        if (forRegister)
            deleteButton.setVisible(false);
        else
            passwordDesc.setText(RES.get("setting.password.desc.modify"));

        nameLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        passwordLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        tip = RES.get("tip.name");
        nameLabel.setToolTipText(tip);
        nameField.setToolTipText(tip);

        tip = RES.get("tip.height");
        heightLabel.setToolTipText(tip);
        heightField.setToolTipText(tip);

        tip = RES.get("tip.password");
        passwordField.setToolTipText(tip);
        passwordField2.setToolTipText(tip);

        tip = RES.get("tip.markWeight");
        markWeightLabel.setToolTipText(tip);
        markWeightField.setToolTipText(tip);

        tip = RES.get("tip.idOnDevice");
        idOnDeviceLabel.setToolTipText(tip);
        idOnDeviceField.setToolTipText(tip);

        UtilGUI.adjustFontSize(idOnDeviceLabel, idOnDeviceLabel.getText(), 350, 64);

        unbindDeviceButton.setToolTipText(RES.get("tip.setting.unbindDevice"));
        // After confirmation, clears the bound serial and saves the current user at once, outside
        // save(LocalUser), then hides the button; this matches load, which shows it only while a
        // serial is bound.
        unbindDeviceButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!Main.confirm(RES.get("setting.unbindDevice.confirm")))
                    return;

                LocalUser user = Main.INSTANCE.currentUser;
                user.setBindedDeviceSerial(null);
                Main.INSTANCE.save(user);
                unbindDeviceButton.setVisible(false);
            }
        });

        deleteButton.setToolTipText(RES.get("tip.setting.resign"));
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                LocalUser user = Main.INSTANCE.currentUser;
                Main.INSTANCE.delete(user);
            }
        });

        // Entries give x, y and an optional width and height; the delete button alone uses EAST
        // and SOUTH anchors instead of plain top-left coordinates.
        add(
                new XYPanel.P[] {
                new XYPanel.P(imageLabel, 29, 110, 202, 202),
                new XYPanel.P(new JLabel(RES.getIcon("icon/triangle.png")), 117, 318),
                new XYPanel.P(imageChangeButton, 31, 336, 201, 60),

                new XYPanel.P(nameLabel, 256, 107),
                new XYPanel.P(required1, 336, 113),
                new XYPanel.P(nameField, 256, 137, 300, 45),
                new XYPanel.P(nameDesc, 566, 129),

                new XYPanel.P(heightLabel, 256, 200),
                new XYPanel.P(heightField, 256, 230, 110, 45),
                new XYPanel.P(heightUnit, 376, 246),
                new XYPanel.P(markWeightLabel, 436, 200),
                new XYPanel.P(markWeightField, 436, 230, 110, 45),
                new XYPanel.P(markWeightUnit, 556, 246),
                new XYPanel.P(idOnDeviceLabel, 613, 200),
                new XYPanel.P(idOnDeviceField, 613, 230, 50, 45),
                new XYPanel.P(unbindDeviceButton, 613, 316, 300, 45),

                new XYPanel.P(passwordLabel, 256, 286),
                new XYPanel.P(passwordField, 256, 316, 300, 45),
                new XYPanel.P(passwordLabel2, 256, 377),
                new XYPanel.P(passwordField2, 256, 407, 300, 45),

                new XYPanel.P(deleteButton, 20, 36, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.SOUTH, 201, 60) });
    }

    /**
     * Load user to form.
     */
    public void load(LocalUser user) {
        // A null name leaves any text already in the field.
        if (user.getName() != null) {
            nameField.setText(user.getName());
        }
        // With a password, both fields get the five-asterisk mask, which save and isModified read
        // as "keep the stored password".
        if (user.isPasswordEnabled()) {
            passwordField.setText("*****");
            passwordField2.setText("*****");
        } else {
            passwordField.setText("");
            passwordField2.setText("");
        }
        imagePath = user.getImagePath();
        // This resource name marks a user without a picture of their own, drawn alone; otherwise
        // the user's 194 pixel icon is drawn inside the frame.
        if ("icon_noimage.png".equals(imagePath)) {
            imageLabel.setBackImage(new ImagePanel.BackImage(RES.getImage("icon_noimage.png", true), 0, 0));
        } else {
            imageLabel.setBackImage(new ImagePanel.BackImage(RES.getImage("user_back.png", true), 0, 0));
            imageLabel.addBackImage(new ImagePanel.BackImage(user.getIcon(194).getImage(), 4, 4));
        }
        NumberFormat format = new DecimalFormat("###.#");
        heightField.setText(format.format(user.getHeight()));
        markWeightField.setText(format.format(user.getMarkWeight()));
        // The selection is matched by text against the combo entries "1" to "5"; no slot (0) is the
        // blank entry.
        idOnDeviceField.setSelectedItem(user.getIdOnDevice() == 0 ? "" : String.valueOf(user.getIdOnDevice()));

        unbindDeviceButton.setVisible(user.getBindedDeviceSerial() != null);
    }

    /**
     * Apply form data to user.
     *
     * @param user
     *            data set target
     * @return true if OK
     */
    public boolean save(LocalUser user) {
        String newName = nameField.getText().trim();
        if (!UtilApp.checkName(newName))
            return false;

        // The duplicate check runs only when the name changes and compares exactly against every
        // Main.users() entry, so renaming "ann" to "Ann" passes unless an "Ann" exists.
        if (!newName.equals(user.getName())) {
            for (LocalUser o : Main.users()) {
                if (o.getName().equals(newName)) {
                    Main.alert(RES.get("error.user.duplicate"));
                    return false;
                }
            }
            // A null old name means nothing is stored under it yet; otherwise the old name's cache
            // entries are deleted and the stored data renamed before setName, and a failed rename
            // alerts and returns false with the old name kept.
            if (user.getName() == null)
                ; // optional
            else {
                Main.INSTANCE.cacheDeleteByUserId(user.getName());
                if (!Main.INSTANCE.dataManager.rename(user.getName(), newName)) {
                    Main.alert(RES.get("error.user.rename"));
                    return false;
                }
            }
            user.setName(newName);
        }

        // The name and image are already applied here, so a later false return, such as a password
        // mismatch, still leaves them set on the user.
        user.setImagePath(imagePath);
        String password = passwordField.getText();
        // The mask keeps the current password; otherwise both fields must match exactly, and two
        // empty fields match and pass an empty string to setPassword.
        if ("*****".equals(password)) {
            ; // optional
        } else if (!password.equals(passwordField2.getText())) {
            Main.alert(RES.get("error.password.unmatch"));
            return false;
        } else {
            user.setPassword(password);
        }

        // Text that does not parse is stored as the fallback 0.0.
        user.setHeight(Util.toDouble(heightField.getText(), 0.0));

        user.setMarkWeight(Util.toDouble(markWeightField.getText(), 0.0));

        long idOnDevice = Util.toInt((String) idOnDeviceField.getSelectedItem(), 0);
        // Slot 0 is looked up too; any other user already holding the chosen slot makes save alert
        // and return false.
        LocalUser caredUser = Main.INSTANCE.getUserByIdOnDevice(idOnDevice);
        if (caredUser != null && !caredUser.equals(user)) {
            Main.alert(RES.get("error.conflict.device"));
            return false;
        }
        // The slot is stored only after the conflict check passes.
        user.setIdOnDevice(idOnDevice);

        return true;
    }

    /**
     * Check whether form is modified
     */
    boolean isModified(LocalUser user) {
        // The name is compared untrimmed, so added spaces count as a change, and the height is
        // compared as a parsed double.
        if (!nameField.getText().equals(user.getName()))
            return true;
        if (Util.toDouble(heightField.getText(), 0.0) != user.getHeight())
            return true;
        if (!imagePath.equals(user.getImagePath()))
            return true;
        // With no stored hash, any non-blank password text is a change; with a hash, anything but
        // the mask is.
        if (user.getHashedPassword() == null && !"".equals(passwordField.getText().trim()))
            return true;
        if (user.getHashedPassword() != null && !"*****".equals(passwordField.getText()))
            return true;

        return false;
    }
}
