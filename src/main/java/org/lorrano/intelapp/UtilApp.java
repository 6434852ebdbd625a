/*
 * Static helpers for the desktop app: platform checks, launching the Bluetooth pairing program,
 * managing a per-user Windows startup entry, finding an HTTP proxy, checking a user name and
 * mapping a BMI value to a level. The Windows-specific methods test isMac first, and on macOS they
 * return early or alert the user, so they never create a Registry there. The pairing and proxy
 * lookups read the registry first and fall back to fixed file locations when it yields nothing.
 * isStartup, setStartup and removeStartup share one Run key and value name, so a change to one
 * must be made to all three.
 */
package org.lorrano.intelapp;

import com.roxes.win32.Registry;
import com.sk_jp.io.UtilFile;
import com.sk_jp.io.UtilIO;
import com.sk_jp.res.RES;
import com.sk_jp.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods
 */
public class UtilApp {

    protected final static Log log = LogFactory.getLog(UtilApp.class);
    
    /**
     * Lower-cases the os.name property and checks for the prefix "mac os x"; any other system,
     * Linux included, counts as not Mac.
     */
    public static boolean isMac() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.startsWith("mac os x");
    }
    
    /**
     * Launches ECCenter1.exe of the Toshiba Bluetooth stack in auto mode for pairing.
     */
    public static void pairing() {
        // On macOS the user only gets an alert and nothing is launched.
        if (isMac()) {
            // mac has no pairing software.
            Main.alert("ペアリングはご自身で行ってください。");
            return;
        }
        
        // Scans each installed-program entry under the Uninstall key for the Bluetooth stack's
        // DisplayName and takes its InstallLocation as the folder of the pairing program.
        Registry reg = new Registry(Registry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
        String path = null;
        for (Registry app : reg) {
            if (! app.hasValue("DisplayName")) {
                continue;
            }
            if (app.getSubKey().contains("CEBB")) {
                log.info("detect");
            }
            if (! "Bluetooth Stack for Windows by Toshiba".equals(app.getStringValue("DisplayName"))) {
                continue;
            }
            // This throw comes before the try block below, so a matching entry with no
            // InstallLocation reaches the caller as an exception instead of the alert.
            if (! app.hasValue("InstallLocation")) {
                throw new RuntimeException("cannot read TOSHIBA-BT-stack registory entory.");
            }
            path = app.getStringValue("InstallLocation");
            break;
        }
        // With no matching entry, the x86 Program Files folder is used if it exists, otherwise the
        // plain one; the second folder is not tested here, because the existence check after
        // canonicalisation covers it.
        if (path == null) {
            log.warn("cannot find TOSHIBA-BT-stack registory entry. use specific path.");
            path = "/Program Files (x86)/Toshiba/Bluetooth Toshiba Stack/";
            if (! new File(path).exists()) {
                path = "/Program Files/Toshiba/Bluetooth Toshiba Stack/";
            }
        }
        try {
            // Root-relative paths such as "/Program Files/..." resolve against the current drive
            // when made canonical, and the canonical form is what gets checked and run.
            String cmd = new File(path, "ECCenter1.exe").getPath();
            cmd = new File(cmd).getCanonicalPath();
            if (! new File(cmd).exists()) {
                throw new RuntimeException("command not found: " + cmd);
            }

            // Passes "W" and "/AUTOMODE" as separate arguments and blocks the calling thread until
            // the program exits; any failure in this block, a missing executable included, is
            // logged and shown as an alert instead of being thrown.
            Process p = Runtime.getRuntime().exec(new String[]{cmd, "W", "/AUTOMODE"});
            p.waitFor();
            log.info("exit code of "+ cmd + " " + p.exitValue());
        } catch (Exception e) {
            log.warn("An error occured at pairing phase.", e);
            Main.alert(RES.get("error.launch.toshiba"));
        }
    }

    /**
     * True when the per-user Run key holds the value that setStartup writes; always false on
     * macOS.
     */
    public static boolean isStartup() {
        if (isMac()) {
            // mac does not support.
            return false;
        }

        Registry reg = new Registry(Registry.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run");
        return reg.hasValue("HealthcareKit");
    }

    public static void setStartup() {
        if (isMac()) {
            // mac does not support
            return;
        }

        Registry reg = new Registry(Registry.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run");
        File drive = UtilFile.getRoot(new File("."));
        // Builds the path by joining the drive root of the working directory straight to "Program
        // Files..." with no separator, which works because a drive root such as C:\ ends in one;
        // the quotes keep the space in Program Files from splitting the command.
        String path = "\"" + drive.getAbsolutePath() + "Program Files\\Qute\\HealthcareKit\\healthcarekit.jar\"";
        log.info("install to startup: " + path);
        reg.setValue("HealthcareKit", path);
    }
    
    public static void removeStartup() {
        if (isMac()) {
            // mac does not support
            return;
        }

        // Removes the same Run value that setStartup writes and isStartup checks.
        Registry reg = new Registry(Registry.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run");
        reg.deleteValue("HealthcareKit");
    }
    
    /**[Windows]
     * Get proxy settings from Windows Registry, or else from the Firefox preferences.
     * @return proxy if a proxy setting is found. otherwise null.
     * @throws IOException
     */
    public static Proxy getProxy() throws IOException {
        
        if (isMac()) {
            // FIXME: get os X setting.
            return null;
        }
        
        /* examples.
            use same proxy in all protocol.
            "proxy.example.com:8080"
            use different proxies.
            "http=httpproxy.example.com:80;https=httpsproxy.example.com:8080"
         */
        String host = null;
        // Port stays 0 unless one of the sources below supplies it.
        int port = 0;

        /*  IE case.
        (HKEY_CURRENT_USER)Software\Microsoft\Windows\CurrentVersion\Internet Settings
        [DWORD]ProxyEnable      (0=off, 1=on)
        [SZ]ProxyServer     e.g., proxy.example.com:8080 or http=x;https=y
         */
        Registry reg = new Registry(Registry.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
        // The server string is read only when ProxyEnable is set and ProxyServer exists; otherwise
        // host stays null and the parsing below is skipped.
        if (reg.getBooleanValue("ProxyEnable") && reg.hasValue("ProxyServer")) {
            // enable
            host = reg.getStringValue("ProxyServer");
        }
        if (host != null) {
            String[] hostAndPort = null;
            // Walks the ;-separated entries, keeping the host:port of the latest one, and stops at
            // an http= entry: "http=a:80;https=b:8080" yields a:80, "https=b:8080;ftp=c:21" ends
            // with c:21, and "p.example.com:8080" yields that pair.
            for (String protocols : host.split(";")) {
                String[] server = protocols.split("=");
                if (server.length == 1) {
                    // same settings all protocols.
                    hostAndPort = server[0].split(":");
                } else {
                    // protocol=host:port
                    hostAndPort = server[1].split(":");
                    if (server[0].equals("http")) {
                        // use http port.
                        break;
                    }
                }
            }

            // Only a value with exactly one colon makes a proxy here; the port text goes to
            // Util.toInt with 8080 as its second argument.
            if (hostAndPort != null && hostAndPort.length == 2) {
                host = hostAndPort[0];
                port = Util.toInt(hostAndPort[1], 8080);
                return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            }
        }

        /*  Firefox case.
            read environment variable.
                USERPROFILE="C:\Users\<<username>>"
            read ini file
                <<USERPROFILE>>/Application Data/Mozilla/Firefox/profiles.ini
            read ini data for Path="Profiles/<<profile_hash>>.default"
            read setting file.
                <<USERPROFILE>>/Application Data/Mozilla/Firefox/<<Path>>/prefs.js
            read network.proxy.type, 0 is direct, 4 is auto, 1 is setted.
                user_pref("network.proxy.type", 1);
            read network.proxy.http
                user_pref("network.proxy.http", "192.168.1.1");
                user_pref("network.proxy.http_port", 3128);
         */
        String userPath = System.getenv("USERPROFILE");
        // Browser fallback: profiles.ini and the profile's prefs.js are looked up under
        // USERPROFILE\Application Data.
        File ffDir = new File(userPath, "Application Data/Mozilla/Firefox/");
        File ffProfileFile = new File(ffDir, "profiles.ini");
        if (ffProfileFile.exists()){
            // profiles.ini is loaded as a properties file, so section headers are ignored, and
            // when several profiles list a Path the last one wins.
            Properties p = new Properties();
            InputStream in = new FileInputStream(ffProfileFile);
            try {
                p.load(in);
            } finally {
                in.close();
            }

            File ffPrefFile = new File(ffDir, p.getProperty("Path") + "/prefs.js");

            if (ffPrefFile.exists()) {
                String pref = UtilIO.load(ffPrefFile, "UTF-8");

                // if user_pref("network.proxy.type", 1); then proxy is valid.
                if (pref.indexOf("user_pref(\"network.proxy.type\", 1);") > 0) {
                    Pattern pattern = Pattern.compile("^user_pref\\(\"network.proxy.http\",\\s\"([^\"]+)\"", Pattern.MULTILINE);
                    Matcher m = pattern.matcher(pref);
                    if (m.find()) {
                        host = m.group(1);
                    }
                    pattern = Pattern.compile("^user_pref\\(\"network.proxy.http_port\",\\s([^)]+)\\)", Pattern.MULTILINE);
                    m = pattern.matcher(pref);
                    if (m.find()) {
                        port = Util.toInt(m.group(1), 8080);
                    }
                }

                // A proxy is returned only when a host was found; with no http_port line the port
                // is 0.
                if (host != null) {
                    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                }
            }
        }

        // null means neither source gave a usable proxy.
        return null;
    }

    /**
     * Accepts a name that is not blank, is at most 20 characters and has none of . , \ < > : " / |
     * ? *; each failed check shows its own alert and returns false, so "a.b" fails on the dot.
     */
    public static boolean checkName(String name) {
        if (Util.isBlank(name)) {
            Main.alert(RES.get("error.missing.name"));
            return false;
        }
        if (name.length() > 20) {
            Main.alert(RES.get("error.name.long"));
            return false;
        }
        if (name.matches(".*[.,\\\\<>:\"/|?*].*")) {
            Main.alert(RES.get("error.name.illegal"));
            return false;
        }
        return true;
    }
    
    public static File getAllUserAppDir() {
        return Main.myAppData;
    }

    public static int getBmiLevel(double bmi) {
        // returns 0-5 level.
        int decision = 0;

        // Thin is tested first, then the fat bands from the top down, so each BMI falls in exactly
        // one band: 17 gives 5, 18.5 and 24.9 give 0, 27 gives 1, 35 gives 3, 42 gives 4. NaN
        // fails every comparison and gives 0.
        if (bmi < 18.5) {
            // thin level 5
            decision = 5;
        } else if (bmi >= 40.0) {
            // fat level 4
            decision = 4;
        } else if (bmi >= 35.0) {
            // fat level 3
            decision = 3;
        } else if (bmi >= 30.0) {
            // fat level 2
            decision = 2;
        } else if (bmi >= 25.0) {
            // fat level 1
            decision = 1;
        }

        return decision;
    }
}
