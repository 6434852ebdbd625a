/*
 * A Swing panel that links a local user to a storage service taken from
 * UtilContinua.getAvailableServices, with service ID and password, Facebook and Twitter connect
 * toggles, and a confirm-on-send checkbox. load copies the user's values in, holding the four link
 * strings in fields; the two buttons toggle those fields and call setLabels to refresh captions
 * and icons. save writes everything back and, when the service credentials change, calls
 * service.auth, returning false after an alert if it fails. isModified looks only at the selected
 * service and the credential fields.
 */
package org.lorrano.intelapp;

import com.sk_jp.NotFoundException;
import com.sk_jp.UnauthorizedException;
import com.sk_jp.gui.component.ImagePanel;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.image.UtilImage;
import com.sk_jp.res.RES;
import com.sk_jp.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.framework.StorageService;
import org.lorrano.api.lib.UtilContinua;
import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TCheckBox;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TPasswordField;
import org.lorrano.intelapp.ui.TScrollPane;
import org.lorrano.intelapp.ui.TTextField;

import twitter4j.auth.AccessToken;

/**
 * ユーザのサービス連携設定用フォーム。
 */
public class UserSettingForm2 extends ImagePanel {
    protected final static Log log = LogFactory.getLog(UserSettingForm2.class);

    JLabel servicesLabel = new TLabel(RES.get("setting.service.label"));
    /**
     * Entries are matched to the user's stored service by fully qualified class name, both in load
     * and in save.
     */
    JList<StorageService> services = new JList<>();
    JLabel message = new TLabel(RES.get("setting.service.message"));
    JLabel idLabel = new TLabel(RES.get("setting.service.id"));
    JTextField serviceIdField = new TTextField(20);
    JLabel passwordLabel = new TLabel(RES.get("setting.service.password"));
    JTextField servicePasswordField = new TPasswordField(20);
    JButton fbButton = new TButton("");
    JButton twButton = new TButton("");
    JCheckBox sendConfirm = new TCheckBox(RES.get("setting.send.confirm"));

    /**
     * Pending link state: load fills it, the buttons change it, and only save writes it to the
     * user; a null fbUid or twToken means that service is not connected.
     */
    String fbUid, twScreenName, twToken, twSecret;

    /**
     * Constructor.
     */
    public UserSettingForm2() {
        // Turns off input method composition whenever the ID field gains focus, so IDs are typed
        // directly.
        serviceIdField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent ev) {
                ((JTextComponent) ev.getSource()).getInputContext().setCompositionEnabled(false);
            }
        });

        String tip = RES.get("tip.service.sel");
        services.setToolTipText(tip);
        tip = RES.get("tip.service.id");
        serviceIdField.setToolTipText(tip);
        servicePasswordField.setToolTipText(tip);

        services.setFont(Main.BASE_FONT);
        services.setModel(createModel());
        services.setBorder(null);
        // Color(0, true) has alpha 0, so the list is fully transparent over the panel.
        services.setBackground(new Color(0, true));
        JScrollPane sp = new TScrollPane(services);

        message.setForeground(Color.RED);
        message.setFont(new Font("メイリオ", Font.PLAIN, 18));

        fbButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        fbButton.setVerticalTextPosition(SwingConstants.CENTER);
        fbButton.setToolTipText(RES.get("tip.setting.fb.connect"));
        fbButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts as a toggle: a connected account is dropped, otherwise ConnectFB.connect
                // runs, and a null result (nothing connected) returns without refreshing.
                if (fbUid != null)
                    fbUid = null;
                else {
                    String uid = ConnectFB.connect();
                    if (uid == null)
                        return;
                    fbUid = uid;
                }
                setLabels();
            }
        });
        twButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        twButton.setVerticalTextPosition(SwingConstants.CENTER);
        twButton.setToolTipText(RES.get("tip.setting.tw.connect"));
        twButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chained assignment clears the token, secret and screen name together, since
                // setLabels decides connected state from twToken alone.
                if (twToken != null)
                    twToken = twSecret = twScreenName = null;
                else {
                    AccessToken accessToken = ConnectTW.connect();
                    if (accessToken == null)
                        return;
                    twToken = accessToken.getToken();
                    twSecret = accessToken.getTokenSecret();
                    twScreenName = accessToken.getScreenName();
                }
                setLabels();
            }
        });

        sendConfirm.setToolTipText(RES.get("tip.setting.send.confirm"));

        add(
        new XYPanel.P[] {
                new XYPanel.P(servicesLabel, 120, 130),
                new XYPanel.P(sp, 120, 160, 305, 137),
                new XYPanel.P(idLabel, 505, 160),
                new XYPanel.P(serviceIdField, 505, 190, 325, 45),
                new XYPanel.P(passwordLabel, 505, 252),
                new XYPanel.P(servicePasswordField, 505, 282, 325, 45),
                new XYPanel.P(message, 505, 100),
                new XYPanel.P(fbButton, 120, 332, 325, 45),
                new XYPanel.P(twButton, 120, 387, 325, 45),
                new XYPanel.P(sendConfirm, 120, 432, 325, 45), });

        // Enter in the ID field moves focus to the password field; Enter in the password field
        // does nothing.
        serviceIdField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                servicePasswordField.requestFocusInWindow();
            }
        });
        servicePasswordField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    /**
     * Load user to form.
     */
    public void load(LocalUser user) {
        // Any exception during the class-name search is ignored, and with no match the previous
        // selection stays; a user without a service gets the first entry.
        if (user.getServiceName() != null) {
            try {
                for (int i = 0; i < services.getModel().getSize(); ++i) {
                    if (services.getModel().getElementAt(i).getClass().getName().equals(user.getServiceName())) {
                        services.setSelectedIndex(i);
                        break;
                    }
                }
            } catch (Exception ignore) {
            }
        } else {
            services.setSelectedIndex(0);
        }
        serviceIdField.setText(user.getServiceUserId());
        // A stored password shows as the mask, which save treats like blank: keep the stored one.
        if (user.getServicePassword() != null)
            servicePasswordField.setText("*****");
        else
            servicePasswordField.setText("");
        fbUid = user.getFbUid();
        twScreenName = user.getTwScreenName();
        twToken = user.getTwToken();
        twSecret = user.getTwSecret();
        setLabels();
        sendConfirm.setSelected(user.isConfirmOnSending());
    }

    /**
     * Picks the connect or disconnect keys from the null state of fbUid and twToken; the Facebook
     * picture comes from a graph URL built from fbUid and is fit into 24x24 with padding. A
     * MalformedURLException, which is an IOException, ends the method early and can leave the
     * Twitter button unchanged.
     */
    private void setLabels() {
        try {
            ImageIcon icon = fbUid == null ? null :
                    new ImageIcon(new URL("http://graph.facebook.com/" + fbUid + "/picture?type=square"));
            if (icon != null) {
                // Registering the button as observer lets it be notified while the remote image
                // data arrives.
                icon.setImageObserver(fbButton);
                icon = new ImageIcon(UtilImage.createThumbnail(UtilImage.Mode.FIT_WITH_PADDING, icon.getImage(), 24, 24));
            }
            fbButton.setText(RES.get("setting.fb." + (fbUid == null ? "connect" : "disconnect")));
            fbButton.setToolTipText(RES.get("tip.setting.fb." + (fbUid == null ? "connect" : "disconnect")));
            fbButton.setIcon(icon);

            icon = twToken == null ? null : new ImageIcon(new URL(ConnectTW.profileImage(twToken, twSecret, twScreenName)));
            if (icon != null) {
                icon.setImageObserver(twButton);
            }
            twButton.setText(RES.get("setting.tw." + (twToken == null ? "connect" : "disconnect")));
            twButton.setToolTipText(RES.get("tip.setting.tw." + (twToken == null ? "connect" : "disconnect")));
            twButton.setIcon(icon);
        } catch (IOException ignore) {
        }
    }

    /**
     * Apply form data to user.
     *
     * @param user
     *            data set target
     * @return true if OK
     */
    public boolean save(LocalUser user) {
        // Link values and the checkbox are written before any check, so they stay on the user even
        // if authentication fails below.
        user.setFbUid(fbUid);
        user.setTwScreenName(twScreenName);
        user.setTwToken(twToken);
        user.setTwSecret(twSecret);
        user.setConfirmOnSending(sendConfirm.isSelected());

        StorageService service = services.getSelectedValue();
        // With nothing selected, the stored service settings are left as they are.
        if (service == null) {
            return true;
        }
        String serviceName = service.getClass().getName();
        String userId = serviceIdField.getText();
        String password = servicePasswordField.getText();
        // Same service class, same ID and a blank or masked password means nothing to verify; for
        // example, only toggling Twitter and saving skips the network.
        if (serviceName.equals(user.getServiceName()) && userId.equals(user.getServiceUserId())
                && (Util.isBlank(password) || "*****".equals(password))) {
            return true;
        }
        user.setServiceName(serviceName);
        user.setServiceUserId(userId);
        // A blank or masked password keeps the stored one, so changing only the ID authenticates
        // with the old password.
        if (!Util.isBlank(password) && !"*****".equals(password))
            user.setServicePassword(password);
        try {
            // A blank ID skips authentication and counts as success; UnauthorizedException,
            // NotFoundException and other IOExceptions each alert and return false, the last also
            // logged and shown as its text.
            if (!Util.isBlank(user.getServiceUserId())) {
                service.auth(user.getServiceUserId(), user.getServicePassword());
            }
            return true;
        } catch (UnauthorizedException ex) {
            Main.alert(RES.get("error.service.auth"));
            return false;
        } catch (NotFoundException ex) {
            Main.alert(RES.get("error.karada.missing"));
            return false;
        } catch (IOException ex) {
            log.warn("", ex);
            Main.alert("" + ex);
            return false;
        }
    }

    /**
     * Check whether form is modified
     */
    boolean isModified(LocalUser user) {
        StorageService service = services.getSelectedValue();
        // With no service selected, save keeps the stored one, so it is not a change.
        String serviceName = service == null ? user.getServiceName() : service.getClass().getName();
        String userId = serviceIdField.getText();
        String password = servicePasswordField.getText();

        // && binds tighter than ||, so this means: no stored ID and blank text, or text equal to
        // the stored ID; then a newly typed password, or a service differing from a stored one,
        // counts as a change.
        if (user.getServiceUserId() == null && Util.isBlank(userId) || userId.equals(user.getServiceUserId())) {
            if (!Util.isBlank(password) && !"*****".equals(password))
                return true;
            else if (user.getServiceName() != null && !serviceName.equals(user.getServiceName()))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Overrides the old Component.show so the ID field gets focus each time the panel is shown.
     */
    @Override
    public void show() {
        super.show();
        serviceIdField.requestFocusInWindow();
    }

    /**
     * Static so a model can be built without a form; it copies the available services into a new
     * DefaultListModel in list order.
     */
    public static ListModel<StorageService> createModel() {
        List<StorageService> list = UtilContinua.getAvailableServices();
        DefaultListModel<StorageService> model = new DefaultListModel<>();
        for (StorageService s : list) {
            model.addElement(s);
        }
        return model;
    }
}
