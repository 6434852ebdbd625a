package org.lorrano.intelapp;

import com.sk_jp.gui.Browser;
import com.sk_jp.res.RES;
import com.sk_jp.util.Util;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.intelapp.ui.MessageBox;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TTextField;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter link and posts, through twitter4j. The endpoints and the consumer key come from twitter4j's
 * own configuration (twitter4j.properties or -Dtwitter4j.* system properties); only the access token
 * and its secret come from the user.
 */
public class ConnectTW {
    protected static final Log log = LogFactory.getLog(ConnectTW.class);

    /**
     * Opens the authorization page in the browser and asks for the PIN it shows.
     *
     * @return the user's access token, or null with an alert when cancelled or when Twitter refuses
     */
    public static AccessToken connect() {
        Twitter twitter = new TwitterFactory().getInstance();
        try {
            RequestToken requestToken = twitter.getOAuthRequestToken();
            Browser.showDocument(requestToken.getAuthorizationURL());

            MessageBox dialog = MessageBox.createWithButton(Main.INSTANCE == null ? null : Main.INSTANCE.mainWindow,
                    RES.get("ok"), RES.get("cancel"));
            JTextField pinField = new TTextField(10);
            dialog.add(new TLabel(RES.get("setting.tw.pin")), BorderLayout.NORTH);
            dialog.add(pinField, BorderLayout.CENTER);
            if (dialog.showCenter() == 1 && !Util.isBlank(pinField.getText())) {
                return twitter.getOAuthAccessToken(requestToken, pinField.getText().trim());
            }
        } catch (TwitterException e) {
            log.warn("Twitter link failed", e);
        }
        Main.alert(RES.get("error.tw.connect"));
        return null;
    }

    public static void post(String token, String secret, String message, String link) throws TwitterException {
        twitter(token, secret).updateStatus(message + " " + link);
    }

    public static void postImage(String token, String secret, String message, InputStream png, String link)
            throws TwitterException {
        StatusUpdate update = new StatusUpdate(message + " " + link);
        update.setMedia("image.png", png);
        twitter(token, secret).updateStatus(update);
    }

    /**
     * @return the URL of the user's profile image
     */
    public static String profileImage(String token, String secret, String screenName) throws IOException {
        try {
            return twitter(token, secret).showUser(screenName).getProfileImageURL();
        } catch (TwitterException e) {
            throw new IOException(e);
        }
    }

    static Twitter twitter(String token, String secret) {
        return new TwitterFactory().getInstance(new AccessToken(token, secret));
    }
}
