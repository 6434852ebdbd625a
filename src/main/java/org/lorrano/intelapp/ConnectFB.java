/*
 * Links a Facebook account and posts to it through the Graph API. connect asks for a user name,
 * fetches GRAPH_URL plus that name and pulls the uid out of the JSON reply. post and postImage
 * send a form or a multipart body to that uid's feed or photos. Every request reads its reply
 * through answer, and both posting methods use check to turn any status other than 200 into an
 * IOException.
 */
package org.lorrano.intelapp;

import com.sk_jp.res.RES;
import com.sk_jp.util.Util;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.intelapp.ui.MessageBox;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TTextField;

/**
 * Facebook link and posts, through the Graph API over plain HTTP (the JVM's proxy setting applies).
 * A linked account is kept as its uid only.
 */
public class ConnectFB {
    protected static final Log log = LogFactory.getLog(ConnectFB.class);

    static final String GRAPH_URL = "http://graph.facebook.com/";

    /**
     * Asks for the Facebook user name and looks it up.
     *
     * @return the user's uid, or null with an alert when cancelled or when the lookup fails
     */
    public static String connect() {
        // Falls back to no parent window when Main.INSTANCE is null.
        MessageBox dialog = MessageBox.createWithButton(Main.INSTANCE == null ? null : Main.INSTANCE.mainWindow,
                RES.get("ok"), RES.get("cancel"));
        JTextField nameField = new TTextField(20);
        dialog.add(new TLabel(RES.get("setting.fb.name")), BorderLayout.NORTH);
        dialog.add(nameField, BorderLayout.CENTER);
        // Only a dialog result of 1 together with a non-blank name runs the lookup; anything else
        // falls through to the alert.
        if (dialog.showCenter() == 1 && !Util.isBlank(nameField.getText())) {
            try {
                // URLEncoder writes spaces as '+', which a URL path does not read as a space, so
                // they become %20; e.g. "a b" is requested as a%20b.
                HttpURLConnection con = (HttpURLConnection) new URL(GRAPH_URL
                        + URLEncoder.encode(nameField.getText().trim(), StandardCharsets.UTF_8).replace("+", "%20"))
                        .openConnection();
                // Reading the answer sends the request; for status 400 and above the text comes
                // from the error stream.
                String answer = answer(con);
                // A regex rather than a JSON parser takes the first quoted "id" value; e.g.
                // {"id":"123","name":"x"} gives 123, while an unquoted numeric id would not match.
                Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(answer);
                // A 200 status and a found id are both needed; a 200 reply without an id is logged
                // as refused.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK && m.find()) {
                    return m.group(1);
                }
                log.warn("Facebook lookup refused: " + con.getResponseCode() + " " + answer);
            } catch (IOException e) {
                log.warn("Facebook lookup failed", e);
            }
        }
        // Reached on cancel, blank name, refusal and IOException alike, so callers only see null.
        Main.alert(RES.get("error.fb.connect"));
        return null;
    }

    /**
     * Posts the message and link to the user's feed.
     */
    public static void post(String uid, String message, String link) throws IOException {
        String form = "message=" + URLEncoder.encode(message, StandardCharsets.UTF_8)
                + "&link=" + URLEncoder.encode(link, StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(GRAPH_URL + uid + "/feed").openConnection();
        // With output enabled, writing the body turns the request into a POST.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // check reads the reply, which completes the request, and throws on any status but 200.
        check(con);
    }

    /**
     * Posts the PNG image with the message and link to the user's photos.
     */
    public static void postImage(String uid, String message, InputStream png, String link) throws IOException {
        // The boundary is the nano clock in hex after four dashes; it must not occur inside the
        // message, the link or the image bytes.
        String boundary = "----" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // message and link go in as raw UTF-8 text parts, followed by the header of the file part
        // named source; the PNG bytes come straight after it.
        String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n" + message + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"link\"\r\n\r\n" + link + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"image.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n";
        body.write(fields.getBytes(StandardCharsets.UTF_8));
        // The whole image is buffered in memory; png is read to its end but not closed here.
        png.transferTo(body);
        // The trailing "--" after the boundary marks the last part.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection con = (HttpURLConnection) new URL(GRAPH_URL + uid + "/photos").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = con.getOutputStream()) {
            body.writeTo(out);
        }
        check(con);
    }

    /**
     * Throws unless the Graph API answered 200.
     */
    static void check(HttpURLConnection con) throws IOException {
        // The reply is read before the status check so the exception message can carry the
        // server's text.
        String answer = answer(con);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Facebook answered " + con.getResponseCode() + ": " + answer);
        }
    }

    static String answer(HttpURLConnection con) throws IOException {
        // The error stream can be null when there is no body, and that case gives an empty string.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        if (in == null) {
            return "";
        }
        // The stream is closed once read; the text is returned untrimmed.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
