/*
 * Stand-in for the web services that the programs reach over plain HTTP and that these machines
 * cannot reach: the connectivity check host www.lorrano.org, the KaradaLog storage service
 * (karadalog.example, as ServiceKaradaLog talks to it), Facebook's Graph API (graph.facebook.com,
 * as ConnectFB and UserSettingForm2 call it) and Twitter's OAuth and REST API (api.twitter.com, as
 * twitter4j 4.0.7 calls it when its configuration points it at plain http). Written from the
 * project's callers only; one small HTTP server, JDK only.
 *
 * Run:  java stubs/web/WebStandIn.java <port> [--karadalog id:password]... [--facebook name]...
 *
 * The programs reach it as their HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>),
 * so it sees the absolute request URI and the Host header and answers by host. Nothing is canned:
 * accounts come from the options, ids, tokens and PINs are made per run, and everything received is
 * kept in memory and listed on http://standin.example/ (also http://127.0.0.1:<port>/) and on each
 * service's own root page.
 *
 * KaradaLog: POST /auth and POST /data take a form with id and password (and, for /data, type,
 * created, deviceId, deviceSerial and one field per value). 200 done, 401 wrong password, 404 unknown
 * account, 400 data refused.
 * Facebook: GET /<name or uid> (only the --facebook names are known), POST /<uid>/feed (message,
 * link), POST /<uid>/photos (multipart: source, message, link), GET /<uid>/picture (a PNG).
 * Twitter: POST /oauth/request_token, GET /oauth/authorize?oauth_token=T[&screen_name=NAME] (a
 * form, then the PIN), POST /oauth/access_token (checks the PIN), POST .../statuses/update.json,
 * POST .../statuses/update_with_media.json, GET .../users/show.json?screen_name=NAME, and the
 * profile image it names. The OAuth signatures are not checked; the tokens are.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Runs one local HTTP server that the programs use as their HTTP proxy. Each exchange is parsed
 * into a Request by read (query, form or multipart parameters, plus any OAuth header fields) and
 * dispatched by host under a single class-wide lock. All accounts, tokens, PINs, records, posts
 * and tweets live in the static maps and lists and last only for one run.
 */
public class WebStandIn {
    static final String CONNECTIVITY_HOST = "www.lorrano.org";
    static final String KARADALOG_HOST = "karadalog.example";
    static final String FACEBOOK_HOST = "graph.facebook.com";
    static final String OVERVIEW_HOST = "standin.example";

    static final SecureRandom RANDOM = new SecureRandom();

    /** KaradaLog: account id to password, and the records received (each with its account id). */
    static final Map<String, String> karadaAccounts = new LinkedHashMap<>();
    static final List<Map<String, String>> karadaRecords = new ArrayList<>();

    /** Facebook: known user names and their uids, made per run. */
    static final Map<String, String> fbUidByName = new LinkedHashMap<>();
    static final List<Post> fbPosts = new ArrayList<>();

    /** Twitter: request tokens waiting for the PIN, access tokens given out, users, tweets. */
    static final Map<String, RequestToken> requestTokens = new LinkedHashMap<>();
    static final Map<String, TwUser> accessTokens = new LinkedHashMap<>();
    static final Map<String, TwUser> twUsers = new LinkedHashMap<>();
    static final List<Post> tweets = new ArrayList<>();

    static class Post {
        String id, user, text, link, image;
        Date time = new Date();
    }

    static class RequestToken {
        String token, secret, consumerKey, screenName, pin;
    }

    static class TwUser {
        String id, screenName;
    }

    /** One request: where it went, and its parameters (query and form, or multipart parts). */
    static class Request {
        HttpExchange ex;
        String host, method, path;
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> oauth = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length % 2 == 0) {
            usage();
        }
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
            case "--karadalog":
                int colon = value.indexOf(':');
                if (colon <= 0) {
                    usage();
                }
                karadaAccounts.put(value.substring(0, colon), value.substring(colon + 1));
                break;
            case "--facebook":
                fbUidByName.put(value, String.valueOf(100000000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 900000000000000L));
                break;
            default:
                usage();
            }
        }
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebStandIn::handle);
        server.start();
        System.out.println("web stand-in listening on 127.0.0.1:" + port);
    }

    static void usage() {
        System.err.println("usage: java WebStandIn.java <port> [--karadalog id:password]... [--facebook name]...");
        System.exit(2);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Request r = read(ex);
            synchronized (WebStandIn.class) {
                if (r.host.equals(CONNECTIVITY_HOST)) {
                    connectivity(r);
                } else if (r.host.equals(KARADALOG_HOST)) {
                    karadaLog(r);
                } else if (r.host.equals(FACEBOOK_HOST)) {
                    facebook(r);
                } else if (r.host.endsWith("twitter.com")) {
                    twitter(r);
                } else if (r.host.equals(OVERVIEW_HOST) || r.host.equals("127.0.0.1") || r.host.equals("localhost")) {
                    html(r, 200, "Web stand-in", karadaSection() + facebookSection() + twitterSection());
                } else {
                    text(r, 502, "The web stand-in does not stand in for " + r.host + "\n");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] body = ("stand-in error: " + e + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    static Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.ex = ex;
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        r.host = host;
        r.method = ex.getRequestMethod();
        r.path = uri.getRawPath() == null ? "/" : uri.getRawPath();
        parseForm(uri.getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), r.params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(type, body, r);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) {
                r.oauth.put(m.group(1), decode(m.group(2)));
            }
        }
        return r;
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                into.put(decode(pair), "");
            } else {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Text parts go to params, parts with a file name to files. */
    static void parseMultipart(String type, byte[] body, Request r) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) {
            return;
        }
        // ISO-8859-1 maps each byte to one char, so positions in the text are positions in the body.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        int at = all.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start + 2, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        r.files.put(name.group(1), content);
                    } else {
                        r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            at = next + 2;
        }
    }

    // ---- the connectivity host

    static void connectivity(Request r) throws IOException {
        if (r.path.equals("/")) {
            html(r, 200, "www.lorrano.org", "<p>You are online (web stand-in).</p>");
        } else {
            text(r, 404, "Not found\n");
        }
    }

    // ---- KaradaLog

    static void karadaLog(Request r) throws IOException {
        if (r.method.equals("GET") && r.path.equals("/")) {
            html(r, 200, "KaradaLog", karadaSection());
            return;
        }
        if (!r.method.equals("POST") || !(r.path.equals("/auth") || r.path.equals("/data"))) {
            text(r, 404, "Not found\n");
            return;
        }
        String id = r.params.get("id");
        if (id == null || !karadaAccounts.containsKey(id)) {
            text(r, 404, "Unknown account\n");
            return;
        }
        if (!karadaAccounts.get(id).equals(r.params.get("password"))) {
            text(r, 401, "Wrong password\n");
            return;
        }
        if (r.path.equals("/auth")) {
            text(r, 200, "OK\n");
            return;
        }
        Map<String, String> record = new LinkedHashMap<>(r.params);
        record.remove("password");
        if (isBlank(record.get("type")) || isBlank(record.get("created")) || values(record).isEmpty()) {
            text(r, 400, "A record needs type, created and at least one value\n");
            return;
        }
        try {
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(record.get("created"));
        } catch (java.text.ParseException e) {
            text(r, 400, "created is not yyyy/MM/dd HH:mm:ss\n");
            return;
        }
        karadaRecords.add(record);
        text(r, 200, "OK\n");
    }

    /** The measured values of a record, "key=value" separated by spaces. */
    static String values(Map<String, String> record) {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> e : record.entrySet()) {
            if (!List.of("id", "type", "created", "deviceId", "deviceSerial").contains(e.getKey())) {
                values.append(e.getKey()).append('=').append(e.getValue()).append(' ');
            }
        }
        return values.toString().trim();
    }

    static String karadaSection() {
        StringBuilder s = new StringBuilder("<h2>KaradaLog</h2><p>Accounts: ")
                .append(escape(String.join(", ", karadaAccounts.keySet()))).append("</p><table border=1>");
        s.append("<tr><th>account</th><th>type</th><th>created</th><th>device</th><th>serial</th><th>values</th></tr>");
        for (Map<String, String> record : karadaRecords) {
            s.append("<tr>");
            for (String cell : new String[] {record.get("id"), record.get("type"), record.get("created"),
                    record.get("deviceId"), record.get("deviceSerial"), values(record)}) {
                s.append("<td>").append(escape(cell)).append("</td>");
            }
            s.append("</tr>");
        }
        return s.append("</table>").toString();
    }

    // ---- Facebook

    static void facebook(Request r) throws IOException {
        String[] parts = r.path.substring(1).split("/");
        String who = decode(parts[0]);
        if (who.isEmpty()) {
            html(r, 200, "graph.facebook.com", facebookSection());
            return;
        }
        String name = null;
        for (Map.Entry<String, String> e : fbUidByName.entrySet()) {
            if (e.getKey().equals(who) || e.getValue().equals(who)) {
                name = e.getKey();
            }
        }
        if (name == null) {
            json(r, 404, "{\"error\":{\"message\":\"(#803) Some of the aliases you requested do not exist: "
                    + jsonText(who) + "\",\"type\":\"OAuthException\",\"code\":803}}");
            return;
        }
        String uid = fbUidByName.get(name);
        String edge = parts.length > 1 ? parts[1] : "";
        if (r.method.equals("GET") && edge.isEmpty()) {
            json(r, 200, "{\"id\":\"" + uid + "\",\"name\":\"" + jsonText(name) + "\",\"username\":\"" + jsonText(name) + "\"}");
        } else if (r.method.equals("GET") && edge.equals("picture")) {
            send(r, 200, "image/png", picture(uid, 50));
        } else if (r.method.equals("POST") && (edge.equals("feed") || edge.equals("photos"))) {
            Post post = new Post();
            post.user = name;
            post.text = r.params.get("message");
            post.link = r.params.get("link");
            if (edge.equals("photos")) {
                post.image = describeImage(r.files.get("source"));
                if (post.image == null) {
                    json(r, 400, "{\"error\":{\"message\":\"(#324) Requires upload file\",\"type\":\"OAuthException\",\"code\":324}}");
                    return;
                }
            } else if (isBlank(post.text) && isBlank(post.link)) {
                json(r, 400, "{\"error\":{\"message\":\"(#100) Missing message or attachment\",\"type\":\"OAuthException\",\"code\":100}}");
                return;
            }
            post.id = uid + "_" + (fbPosts.size() + 1);
            fbPosts.add(post);
            if (edge.equals("photos")) {
                json(r, 200, "{\"id\":\"" + fbPosts.size() + "\",\"post_id\":\"" + post.id + "\"}");
            } else {
                json(r, 200, "{\"id\":\"" + post.id + "\"}");
            }
        } else {
            json(r, 400, "{\"error\":{\"message\":\"Unsupported request\",\"type\":\"GraphMethodException\",\"code\":100}}");
        }
    }

    static String facebookSection() {
        StringBuilder s = new StringBuilder("<h2>Facebook</h2><p>Users: ");
        for (Map.Entry<String, String> e : fbUidByName.entrySet()) {
            s.append(escape(e.getKey())).append(" (").append(e.getValue()).append(") ");
        }
        return s.append("</p>").append(postTable(fbPosts)).toString();
    }

    // ---- Twitter

    static void twitter(Request r) throws IOException {
        String p = r.path;
        if (r.method.equals("GET") && p.equals("/")) {
            html(r, 200, "Twitter", twitterSection());
        } else if (p.endsWith("/oauth/request_token")) {
            if (isBlank(r.oauth.get("oauth_consumer_key"))) {
                text(r, 401, "Missing consumer key\n");
                return;
            }
            RequestToken t = new RequestToken();
            t.token = token();
            t.secret = token();
            t.consumerKey = r.oauth.get("oauth_consumer_key");
            requestTokens.put(t.token, t);
            text(r, 200, "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
        } else if (p.endsWith("/oauth/authorize") || p.endsWith("/oauth/authenticate")) {
            RequestToken t = requestTokens.get(r.params.get("oauth_token"));
            String name = r.params.get("screen_name");
            if (t == null) {
                html(r, 404, "Twitter", "<p>This authorization request is unknown or used up.</p>");
            } else if (t.pin == null && isBlank(name)) {
                html(r, 200, "Twitter", "<p>Authorize the application to use your account?</p><form method=\"get\" action=\""
                        + escape(p) + "\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + escape(t.token)
                        + "\">Screen name: <input name=\"screen_name\"> <input type=\"submit\" value=\"Authorize app\"></form>");
            } else {
                if (t.pin == null) {
                    t.screenName = name.trim();
                    t.pin = String.valueOf(1000000 + RANDOM.nextInt(9000000));
                }
                html(r, 200, "Twitter", "<p>You authorized the application as @" + escape(t.screenName)
                        + ". Enter this PIN in the application:</p><p id=\"pin\"><b>" + t.pin + "</b></p>");
            }
        } else if (p.endsWith("/oauth/access_token")) {
            // twitter4j sends the verifier as a form parameter; OAuth also allows it in the header.
            String verifier = r.oauth.containsKey("oauth_verifier") ? r.oauth.get("oauth_verifier") : r.params.get("oauth_verifier");
            RequestToken t = requestTokens.get(r.oauth.get("oauth_token"));
            if (t == null || t.pin == null || !t.pin.equals(verifier)) {
                text(r, 401, "Invalid request token or PIN\n");
                return;
            }
            requestTokens.remove(t.token);
            TwUser user = twUsers.get(t.screenName);
            if (user == null) {
                user = new TwUser();
                user.id = String.valueOf(1000000 + RANDOM.nextInt(90000000));
                user.screenName = t.screenName;
                twUsers.put(user.screenName, user);
            }
            String token = user.id + "-" + token();
            accessTokens.put(token, user);
            text(r, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&user_id=" + user.id
                    + "&screen_name=" + user.screenName);
        } else if (p.startsWith("/profile_images/")) {
            TwUser user = null;
            for (TwUser u : twUsers.values()) {
                if (p.startsWith("/profile_images/" + u.id + "/")) {
                    user = u;
                }
            }
            if (user == null) {
                text(r, 404, "Not found\n");
            } else {
                send(r, 200, "image/png", picture(user.id, 48));
            }
        } else {
            TwUser user = accessTokens.get(r.oauth.get("oauth_token"));
            if (user == null) {
                json(r, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            } else if (r.method.equals("POST") && (p.endsWith("/statuses/update.json") || p.endsWith("/statuses/update_with_media.json"))) {
                Post post = new Post();
                post.user = user.screenName;
                post.text = r.params.get("status");
                if (p.endsWith("update_with_media.json")) {
                    post.image = describeImage(r.files.get("media[]"));
                }
                if (isBlank(post.text) || (p.endsWith("update_with_media.json") && post.image == null)) {
                    json(r, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status or media.\"}]}");
                    return;
                }
                // Twitter gives out large, time-based 64-bit tweet ids, but here they are small
                // sequential numbers counted from 1 for each run. Code that relies on the size or
                // ordering of real ids sees different values here.
                post.id = String.valueOf(tweets.size() + 1);
                tweets.add(post);
                json(r, 200, "{\"created_at\":\"" + twitterDate(post.time) + "\",\"id\":" + post.id + ",\"id_str\":\"" + post.id
                        + "\",\"text\":\"" + jsonText(post.text) + "\",\"user\":" + userJson(r, user) + "}");
            } else if (r.method.equals("GET") && p.endsWith("/users/show.json")) {
                TwUser shown = twUsers.get(r.params.get("screen_name"));
                if (shown == null) {
                    json(r, 404, "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}");
                } else {
                    json(r, 200, userJson(r, shown));
                }
            } else {
                json(r, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            }
        }
    }

    static String userJson(Request r, TwUser user) {
        // Twitter serves profile images from its own image host, but this URL points back at the
        // host of the current request. That is why the /profile_images/ branch of twitter answers
        // those requests.
        String image = "http://" + r.host + "/profile_images/" + user.id + "/normal.png";
        // For real accounts, created_at is the account's creation date and name is a display name
        // of its own. Here created_at is the time of each call, and name repeats the screen name.
        return "{\"id\":" + user.id + ",\"id_str\":\"" + user.id + "\",\"name\":\"" + jsonText(user.screenName)
                + "\",\"screen_name\":\"" + jsonText(user.screenName) + "\",\"profile_image_url\":\"" + image
                + "\",\"profile_image_url_https\":\"" + image + "\",\"created_at\":\"" + twitterDate(new Date()) + "\"}";
    }

    static String twitterDate(Date date) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(date);
    }

    static String twitterSection() {
        StringBuilder s = new StringBuilder("<h2>Twitter</h2><p>Authorizations waiting for their PIN:</p><ul>");
        for (RequestToken t : requestTokens.values()) {
            String link = "http://api.twitter.com/oauth/authorize?oauth_token=" + t.token;
            s.append("<li><a href=\"").append(escape(link)).append("\">").append(escape(link)).append("</a>");
            if (t.pin != null) {
                s.append(" @").append(escape(t.screenName)).append(" PIN <b>").append(t.pin).append("</b>");
            }
            s.append("</li>");
        }
        s.append("</ul><p>Linked users: ");
        for (TwUser u : twUsers.values()) {
            s.append('@').append(escape(u.screenName)).append(" (").append(u.id).append(") ");
        }
        return s.append("</p>").append(postTable(tweets)).toString();
    }

    // ---- shared helpers

    static String postTable(List<Post> posts) {
        StringBuilder s = new StringBuilder("<table border=1><tr><th>id</th><th>time</th><th>user</th><th>text</th><th>link</th><th>image</th></tr>");
        for (Post post : posts) {
            s.append("<tr>");
            for (String cell : new String[] {post.id, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(post.time),
                    post.user, post.text, post.link, post.image}) {
                s.append("<td>").append(escape(cell)).append("</td>");
            }
            s.append("</tr>");
        }
        return s.append("</table>").toString();
    }

    /** "PNG 50x50, 1234 bytes" for an image that decodes, else null. */
    static String describeImage(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return image == null ? null : "image " + image.getWidth() + "x" + image.getHeight() + ", " + data.length + " bytes";
        } catch (IOException e) {
            return null;
        }
    }

    /** A small PNG made from the id: a mirrored 5 by 5 pattern in a colour of its own. */
    static byte[] picture(String id, int size) throws IOException {
        int hash = id.hashCode();
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(hash & 0xffffff).darker());
        int cell = size / 5;
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                if ((hash >>> (y * 3 + x) & 1) != 0) {
                    g.fillRect(x * cell, y * cell, cell, cell);
                    g.fillRect((4 - x) * cell, y * cell, cell, cell);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String token() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            s.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(RANDOM.nextInt(62)));
        }
        return s.toString();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String jsonText(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static void html(Request r, int status, String title, String body) throws IOException {
        send(r, status, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    static void text(Request r, int status, String body) throws IOException {
        send(r, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void json(Request r, int status, String body) throws IOException {
        send(r, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(Request r, int status, String type, byte[] body) throws IOException {
        System.out.println(r.method + " http://" + r.host + r.path + " -> " + status);
        r.ex.getResponseHeaders().set("Content-Type", type);
        r.ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = r.ex.getResponseBody()) {
            out.write(body);
        }
    }
}
