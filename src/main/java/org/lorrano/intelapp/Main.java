/*
 * Boots and runs the desktop health-data application. The static block picks a data directory and
 * publishes it before the logger is built. main() sets up HTTP, Swing defaults and a
 * single-instance lock, then start() loads global settings and the locale and builds the one live
 * Main in INSTANCE; start() also serves as a restart. initialize() wires a file-watching receiver
 * into the data manager, which calls stored() to assign records to users and send them, and
 * finishedAll() to refresh the UI and post to social accounts. Shared state is currentUser, the
 * users list and a one-entry data cache backed by per-key cache files.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.UtilGUI;
import com.sk_jp.gui.UtilSwing;
import com.sk_jp.io.UtilFile;
import com.sk_jp.io.UtilIO;
import com.sk_jp.net.HTTP;
import com.sk_jp.res.RES;
import com.sk_jp.util.ServerSocketMutex;
import com.sk_jp.util.Util;
import com.sk_jp.util.UtilDate;
import com.sk_jp.xml.XMLSerializer;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Proxy;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.diagnosis.DiagnosisWindow;
import org.lorrano.api.framework.HealthcareDataManager;
import org.lorrano.api.framework.HealthcareDataReader;
import org.lorrano.api.framework.HealthcareDataSender;
import org.lorrano.api.framework.StorageService;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Value;
import org.lorrano.api.framework.data.WeighingScale;
import org.lorrano.api.framework.impl.HealthcareDataManagerFile;
import org.lorrano.api.framework.impl.Receiver_ToshibaFileWatcher;
import org.lorrano.api.ui.HealthcareTableModel;
import org.lorrano.intelapp.data.FitnessMonitorSub;
import org.lorrano.intelapp.data.GlobalSetting;
import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.graph.HealthcareGraph;
import org.lorrano.intelapp.ui.MessageBox;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TPasswordField;

/**
 * メインウインドウを表示し、アプリ全体を初期化します。
 */
public class Main implements
        HealthcareDataSender.SendingListener,
        UtilNFC.NFCListener,
        HealthcareDataManager.StoringListener {

    /**
     * Assigned once in the static block, before the try, so the final field is set even when
     * creating the "logs" directory fails; its canonical path is also published as the system
     * property "myAppData".
     */
    public static final File myAppData;
    public static final String CONTINUA_URL = "http://www.healthapp.example/product.html#software";
    /**
     * openRegisterPanel refuses a new registration once users().size() reaches this count, so at
     * most 300 users are ever registered through the UI.
     */
    public static final int USER_MAX = 300;
    protected static final Log log;
    /**
     * Null until the first start(), then replaced on every start(); the static helpers
     * alert/confirm and the static menu listeners reach the live instance through it.
     */
    public static Main INSTANCE;
    /**
     * main calls tryLock once; a false result shows the duplicate-start error and exits, so a
     * second copy never reaches start().
     */
    static ServerSocketMutex mutex = new ServerSocketMutex(29877);
    /**
     * Set only when the first command-line argument is exactly "-tools"; setupMenu then adds the
     * dummy-data and CSV-import items to the tray menu.
     */
    static boolean enableTools = false;
    public static final int FONT_STYLE = Font.PLAIN;
    static final String BASE_FONT_FACE = "メイリオ";
    static final String BASE_FONT_FACE_MONO = "メイリオ";

    static {
        // May be null when the variable is not defined, which the check below handles.
        String appDataPath = java.lang.System.getenv("ALLUSERSPROFILE");

        File appData;
        // The assignment inside the condition already sets appData when the variable names an
        // existing directory, so the then-branch is empty; otherwise the working directory is used
        // instead.
        if (appDataPath != null && (appData = new File(appDataPath)).exists()) {
        } else {
            appData = new File(System.getProperty("user.dir"));
        }

        // When the chosen directory's last name is "All Users", data goes one level down into its
        // "Application Data" child instead.
        if ("All Users".equals(appData.getName())) {
            appData = new File(appData, "Application Data");
        }

        myAppData = new File(appData, "Qute/HealthcareData");
        try {
            UtilFile.createDirectory(new File(myAppData, "logs"));
            // Must run before the logger is created below, so this block orders directory
            // creation, then the property, then LogFactory.getLog.
            System.setProperty("myAppData", myAppData.getCanonicalPath());
            
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ログ出力先のプロパティを設定した後でロガーを作る
        log = LogFactory.getLog(Main.class);

    }
    /**
     * Static fields and the static block initialise in text order before main runs, so these fonts
     * and colours, though declared further down, are ready when main uses BASE_FONT and
     * BASE_COLOR.
     */
    static final Font TABLE_FONT = new Font(BASE_FONT_FACE, FONT_STYLE, 18);

    public static void main(String[] args) throws Exception {
        // Only the first argument is examined; any other arguments are ignored.
        if (args.length > 0 && args[0].equals("-tools")) {
            enableTools = true;
        }

        // Set as a system property before any window is built so the text anti-aliasing hint
        // applies to the whole UI.
        System.setProperty("awt.useSystemAAFontSettings", "gasp");

        // Initialised here so that RES.get works for the duplicate-start alert below; start()
        // initialises it again after the locale from the settings is applied.
        RES.init("resources", "/res/images/", "/res/sounds/");

        // HTTP default setting
        HTTP.setDefaultThrowIfIllegalStatus(false);
        // 20 * 1000 = 20,000 ms, a 20-second default timeout for HTTP calls.
        HTTP.setDefaultTimeout(20 * 1000);
        // A null proxy leaves HTTP on its default direct connection; only a detected proxy is
        // installed and logged.
        Proxy proxy = UtilApp.getProxy();


        if (proxy != null) {
            log.info("Proxy server detected: " + proxy);
            HTTP.setDefaultProxy(proxy);
        }


        // Applied before the font, colour and focus overrides and before any window exists, so
        // every component built later uses this look and feel.
        UtilSwing.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");        

        // GUI default setting
        UtilSwing.setUIFonts(BASE_FONT);
        UtilSwing.setUIColor(BASE_COLOR);
        // Focus moves between components in container order rather than by on-screen layout.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().setDefaultFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy());

        // tooltip setting
        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        // Times are in milliseconds: a tooltip appears 200 ms after the pointer rests on a
        // component.
        toolTipManager.setInitialDelay(200);  // マウスがコンポーネントに乗ってからキャプションが表示されるまでの時間
        toolTipManager.setReshowDelay(0);  // キャプションが一度表示された後、再度オブジェクトの上にマウスオーバーした際にキャプションを表示するまでの時間

        // Taken after the UI defaults so the alert is styled; INSTANCE is still null here, so the
        // alert has no parent window and exit(0) follows.
        if (!mutex.tryLock()) {
            alert(RES.get("error.duplicate"));
            System.exit(0);
        }

        start();
    }

    /**
     * Also the restart path for a language change: disposes the previous instance, rereads
     * setting.xml, sets the default locale, reinitialises RES and builds a fresh Main. Any
     * Throwable during construction or initialize() is logged, shown in a dialog and ends the
     * process with status -1.
     */
    static void start() {
        if (INSTANCE != null) {
            INSTANCE.dispose();
        }
        GlobalSetting globalSetting;
        try {
            // A missing or unreadable setting.xml is not an error; defaults from a new
            // GlobalSetting are used, including for the locale.
            globalSetting = (GlobalSetting) XMLSerializer.toObject(UtilIO.load(new File(UtilApp.getAllUserAppDir(),
                    "setting.xml"), "UTF-8"));
        } catch (Exception e) {
            globalSetting = new GlobalSetting();
        }
        Locale.setDefault(globalSetting.getLang());

        // Runs again after Locale.setDefault, so the language chosen in the settings is in force
        // from this point on.
        RES.init("resources", "/res/images/", "/res/sounds/");


        try {
            INSTANCE = new Main();
            INSTANCE.initialize();
        } catch (Throwable e) {
            log.error("", e);
            JOptionPane.showMessageDialog(null, e.toString());
            System.exit(-1);
        }
    }
    public static final Color BASE_COLOR = new Color(0x5096);
    public static final Color BASE_BACKGROUND_COLOR = new Color(0x387e9);
    public static final Font BASE_FONT = new Font(BASE_FONT_FACE,
            FONT_STYLE, 18);
    public static final Font BASE_FONT_MONOSPACED = new Font(
            BASE_FONT_FACE_MONO, FONT_STYLE, 18);
    public static final Color ITEMNAME_COLOR = new Color(0x535353);
    /**
     * Each user lives in basePath/<user name>/pref.xml; statusLoad scans the subdirectories here
     * and userFile builds the same path.
     */
    public static final File basePath = new File(
            UtilApp.getAllUserAppDir(), "user");
    /**
     * Created in setupMenu and removed from the system tray in dispose, so a restart never leaves
     * two icons.
     */
    TrayIcon TRAY_ICON;
    boolean isFullScreen;
    /**
     * Needs a selected user; the graph shown on the user panel's canvas is handed to a Print
     * object that serves as both Printable and Pageable for the same job before the preview opens.
     */
    public final Action A_PRINT = new AbstractAction(RES.get("label.print")) {

        @Override
        public void actionPerformed(ActionEvent ev) {
            if (currentUser == null) {
                alert(RES.get("error.needsUserSel"));
                return;
            }
            PrinterJob job = PrinterJob.getPrinterJob();
            Print printable = new Print();
            printable.setGraph(userMainPanel.userGraphPanel.canvas.getGraph());
            job.setPrintable(printable);
            job.setPageable(printable);
            printable.showPreview(job);
        }
    };
    public final Action A_OPEN = new AbstractAction(RES.get("tray.menu.open")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            mainWindow.open();
        }
    };
    /**
     * Goes through INSTANCE rather than this, so after a restart the action reaches the new
     * instance.
     */
    public final Action A_HOME = new AbstractAction("Home") {

        @Override
        public void actionPerformed(ActionEvent event) {
            INSTANCE.home();
        }
    };
    public final Action A_EXIT = new AbstractAction(RES.get("tray.menu.exit")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            exit();
        }
    };
    /**
     * Instance copy loaded by statusLoad; the local variable in start() only feeds the locale and
     * is not this field. statusSave writes this one back.
     */
    GlobalSetting globalSetting;
    /**
     * Filled by statusLoad and sorted by LocalUser's natural order; every lookup below scans it
     * linearly and returns the first match.
     */
    List<LocalUser> users;
    /**
     * Null means no user is selected, the state home() restores; many actions alert "needsUserSel"
     * when it is null.
     */
    public LocalUser currentUser;
    HealthcareDataReader receiver;
    HealthcareDataManager dataManager;
    MainWindow mainWindow;
    MenuPanel menuPanel;
    UserMainPanel userMainPanel;

    /**
     * Stops the NFC listener and the receiver before closing the window and removing the tray
     * icon; used both by exit() and by start() when it replaces the instance.
     */
    private void dispose() {
        UtilNFC.INSTANCE.stop();
        receiver.stop();
        mainWindow.dispose();
        SystemTray.getSystemTray().remove(TRAY_ICON);
    }

    /**
     * Order matters: the data manager must exist before statusLoad sets its service map,
     * statusLoad must precede setupMenu, which reads globalSetting's language, and the NFC
     * listener and receiver start last, once windows and panels are built.
     */
    private void initialize() throws Exception {
        mainWindow = new MainWindow();
        menuPanel = new MenuPanel();
        userMainPanel = new UserMainPanel();

        // Records are kept under the all-users application directory; this object is both the
        // storing listener source and the receiver's measuring listener.
        dataManager = new HealthcareDataManagerFile(UtilApp.getAllUserAppDir().getAbsolutePath());
        dataManager.addStoringListener(this);
        dataManager.getSender().addSendingListener(this);
        ((HealthcareDataManagerFile) dataManager).cleanRecieved(24 * 60 * 60 * 1000L);

        Receiver_ToshibaFileWatcher receiver = new Receiver_ToshibaFileWatcher();
        // Fitness records from this receiver are built as FitnessMonitorSub, the type that getData
        // and storeIfAvailableBindedUser query for.
        receiver.setFitnessMonitorClass(FitnessMonitorSub.class);

        // setReceiver subscribes the data manager to the receiver, so incoming measurements flow
        // into dataManager and from there to stored().
        setReceiver(receiver);

        File cacheDir = new File(UtilApp.getAllUserAppDir(), "cache");
        // getCacheFile writes into this directory; mkdirs returns false when it already exists,
        // which is fine.
        cacheDir.mkdirs();

        statusLoad();
        setupMenu();


        // DO_NOTHING_ON_CLOSE routes the close button through exit(), so closing always asks for
        // confirmation and disposes resources first.
        mainWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainWindow.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }

            // Minimising hides the window instead; the tray icon's Open action shows it again
            // through mainWindow.open().
            @Override
            public void windowIconified(WindowEvent e) {
                mainWindow.setVisible(false);
            }
        });


        mainWindow.changePanel(menuPanel);

        mainWindow.setVisible(true);
        mainWindow.toFront();

        UtilNFC.listen(this);
        receiver.start();

    }

    /**
     * Detaches and stops any previous receiver before subscribing the new one, so only one
     * receiver ever feeds dataManager; on the first call receiver is null and only the
     * subscription happens. The new receiver is not started here.
     */
    public void setReceiver(HealthcareDataReader r) {
        if (receiver != null) {
            receiver.stop();
            receiver.removeMeasuringListener(dataManager);
        }
        receiver = r;
        receiver.addMeasuringListener(dataManager);
    }

    public void launchDiagnosis() {
        try {
            DiagnosisWindow d = new DiagnosisWindow();
            d.setVisible(true);
        } catch (Exception e) {
            alert(e.toString());
        }

    }

    /**
     * selectUser(null) never prompts for a password, so this always clears currentUser; with
     * useLastData on it also resets startDate to now.
     */
    void home() {
        selectUser(null);
        mainWindow.changePanel(menuPanel);
    }

    void openCurrentUserMain() {
        mainWindow.changePanel(userMainPanel);
    }

    void openDeviceSetting() {

        // Both outcomes of the device setting panel return to the current user's main panel.
        mainWindow.changePanel(new DeviceSettingPanel(new DeviceSettingPanel.Listener() {

            @Override
            public void doRegistered() {
                openCurrentUserMain();
            }

            @Override
            public void doCancel() {
                openCurrentUserMain();
            }
        }));



    }

    /**
     * Both OK and Cancel in the global settings panel lead back to the menu through home(), which
     * also clears the selected user.
     */
    void openGlobalSetting() {
        mainWindow.changePanel(new GlobalSettingPanel(new GlobalSettingPanel.Listener() {

            @Override
            public void doOk() {
                home();
            }

            @Override
            public void doCancel() {
                home();
            }
        }));
    }

    /**
     * Only a confirmed exit disposes and ends the process; cancelling leaves everything running.
     */
    void exit() {
        if (confirm(RES.get("message.confirm.exit"), RES.get("button.exit"))) {
            dispose();
            System.exit(0);
        }
    }

    /**
     * レコードをユーザーに紐づけます。
     *
     * @param list
     */
    void mark(List<HealthcareData> list) {
        // Uses currentUser, so the caller must make sure a user is selected; mark(list, null)
        // would fail on user.getName().
        mark(list, currentUser);
    }

    /**
     * Stamps each record with the user's name as its user id. For weighing-scale records it also
     * reconciles height: a record without height takes the user's (user 170.0 gives the record
     * 170.0); a record whose height differs updates the user and saves pref.xml (record 172.0
     * makes the user 172.0).
     */
    void mark(List<HealthcareData> list, LocalUser user) {
        for (HealthcareData data : list) {
            data.getUserAttributes().setUserId(user.getName());
            if (data instanceof WeighingScale) {
                WeighingScale w = (WeighingScale) data;
                if (w.getHeight() == null) {
                    w.setHeight(user.getHeight()); // ユーザーの身長を使う
                    continue;
                } else if (!w.getHeight().equals(user.getHeight())) {
                    user.setHeight(w.getHeight()); // 機器の身長でユーザーを更新
                    INSTANCE.save(user);
                }
            }
        }
    }

    /**
     * Null or empty lists are not passed on, so dataManager.send only ever sees at least one
     * record.
     */
    void send(List<HealthcareData> list) {
        if (Util.isEmpty(list)) {
            return;
        }
        dataManager.send(list);
    }

    /**
     * Loading indicator for getData. finished() may run on the loader thread before the dialog is
     * even shown, so the flag is checked again in windowOpened and the dialog disposes itself
     * there; otherwise the invokeLater below closes it on the event thread.
     */
    static class ProgressDialog extends MessageBox {

        boolean finished;

        public ProgressDialog(JFrame parent) {
            super(parent);
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowOpened(WindowEvent e) {
                    if (finished) {
                        dispose();
                    }
                }
            });
            // The label combines the localised "loading" message with an animated icon, centred
            // both ways.
            getContentPane().add(new TLabel(RES.get("message.loading"), RES.getIcon("loading.gif"), SwingConstants.CENTER, SwingConstants.CENTER));
        }

        public void finished() {
            finished = true;
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    dispose();
                }
            });
        }
    }
// thread
    Thread dataReader;
    // cache
    String lastDataKey;
    List<HealthcareData> lastData;
    /**
     * When non-null, stored() deselects non-fitness records measured before this time. selectUser
     * sets it only when useLastData is on, and addData nulls it for the duration of a receiveData
     * call.
     */
    Date startDate;

    /**
     * ユーザーが所持しているHealthcareDataのリストを取得します。 このメソッドは、EventDispatch
     * threadから呼び出されるべきです。 なぜなら、処理している間モーダルなダイアログが表示されるためです。
     * 動作の確認のために、EventDispatch threadから呼び出されているかをテストし、 そうでなければ警告を出します。
     *
     * @param userId ユーザーID
     * @param type データの種類
     * @param reload キャッシュを使わずに新しく読み出すにはtrueにします
     * @return 読み出したリスト
     */
    List<HealthcareData> getData(final String userId, final Class<? extends HealthcareData> type, final boolean reload) {
        // A hit on the memory cache returns at once. Otherwise a background thread reads the disk
        // cache or, on a miss, asks the data manager and sorts newest first, while a progress
        // dialog (on the event thread) or a join (elsewhere) holds the caller until it ends; the
        // method then returns the list that this load read, even if another getData has since
        // replaced lastData.
        final String key = getCacheKey(userId, type);
        // A reload, an empty memory cache or a different user/type key all force a new load.
        if (reload || lastData == null || !key.equals(lastDataKey)) {
            if (dataReader != null) {
                try {
                    log.debug("waiting other reader thread");
                    dataReader.join();
                } catch (Exception e) {
                }
                dataReader = null;
                log.debug("retrying getData");
                // After the running load finishes, the whole decision is taken again, since that
                // load may already have filled the cache under this same key.
                return getData(userId, type, reload);
            }
            final ProgressDialog progress = new ProgressDialog(mainWindow);
            final List<HealthcareData>[] loaded = new List[1];
            final Thread reader = dataReader = new Thread("data load") {

                @Override
                public void run() {
                    try {
                        // The key is recorded before loading, so lastDataKey names the list being
                        // loaded even while lastData is still empty.
                        lastDataKey = key;
                        // A disk-cache hit skips sorting and writing, because cacheWrite only
                        // stores lists that were already sorted.
                        if ((loaded[0] = lastData = cacheRead(key)) != null) {
                            progress.finished();
                            return;
                        }
                        lastData = dataManager.getByUser(userId, type);
                        Collections.sort(lastData, HealthcareData.MEASURED_COMPARATOR_DESC);
                        loaded[0] = lastData;
                        // The dialog is released before the disk write, so the caller does not
                        // wait for the cache file to be written.
                        progress.finished();
                        cacheWrite(key, lastData);
                    } finally {
                        log.debug("dataReader = null");
                        // Cleared in finally so a failed load does not leave later getData calls
                        // waiting on a dead thread.
                        dataReader = null;
                    }
                }
            };
            dataReader.start();

            if (!SwingUtilities.isEventDispatchThread()) {
                // The Throwable only carries a stack trace into the log. Off the event thread the
                // caller waits for the load itself: a modal dialog shown there may never be released
                // when finished() disposes it before the caller has begun to wait.
                log.warn("This is NOT a EventDispatchThread", new Throwable());
                try {
                    reader.join();
                } catch (InterruptedException e) {
                }
                return loaded[0];
            }
            progress.setSize(340, 120);
            UtilGUI.toCenter(progress);
            // The method returns only after this call returns; the dialog is closed by finished()
            // or, when loading ended before it opened, by its windowOpened handler.
            progress.setVisible(true);
            return loaded[0];
        }
        return lastData;
    }

    String getCacheKey(String userId, Class<? extends HealthcareData> type) {
        // Example: userId "u1" with BloodPressure.class gives "u1_BloodPressure", stored as
        // cache/u1_BloodPressure.cache.
        return userId + "_" + type.getSimpleName();
    }

    File getCacheFile(String key) {
        File cacheDir = new File(UtilApp.getAllUserAppDir(), "cache");
        return new File(cacheDir, key + ".cache");
    }

    /**
     * Returns null when there is no cache file or when it cannot be opened or read, so getData
     * falls back to the data manager; the file is closed after any read attempt, also when its
     * stream header cannot be read.
     */
    List<HealthcareData> cacheRead(String key) {
        File cacheFile = getCacheFile(key);
        if (cacheFile.exists()) {
            try (FileInputStream file = new FileInputStream(cacheFile)) {
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                        file, 8192)) {

                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isCacheClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in cache");
                        }
                        return super.resolveClass(desc);
                    }
                };
                try {
                    return (List<HealthcareData>) in.readObject();
                } catch (Exception e) {
                    log.warn("IGNORE CACHE because: ", e);
                    return null;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Strips array markers, so "[I" becomes "I" and "[Ljava.lang.String;" becomes
     * "java.lang.String". A single remaining letter is a primitive type code and passes; otherwise
     * only the listed package prefixes are accepted.
     */
    private static boolean isCacheClass(String name) {
        String n = name;
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (n.length() == 1) {
            return true;
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        return n.startsWith("java.lang.") || n.startsWith("java.util.")
                || n.startsWith("java.sql.") || n.startsWith("java.math.")
                || n.startsWith("org.lorrano.");
    }

    /**
     * Failures are logged or dropped because the cache is optional. A partly written file fails to
     * deserialise in cacheRead and is then ignored there.
     */
    void cacheWrite(String key, List<HealthcareData> data) {
        File cacheFile = getCacheFile(key);
        ObjectOutputStream out;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(cacheFile), 8192));

            try {
                out.writeObject(data);
            } catch (Exception e) {
                log.warn("write error:", e);
            } finally {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Clears both the disk file and the memory entry, so the next getData for that key reloads
     * from the data manager.
     */
    void cacheDeleteLatest() {
        cacheDelete(lastDataKey);
        lastDataKey = null;
        lastData = null;
    }

    void cacheDelete(String key) {
        File cacheFile = getCacheFile(key);
        UtilFile.delete(cacheFile);
    }

    /**
     * startDate is null while receiveData runs, so any stored() callback made during that call
     * keeps older records selected; the previous value is restored afterwards.
     */
    void addData(List<HealthcareData> list) {
        Date d = startDate;
        startDate = null;
        dataManager.receiveData(list);
        startDate = d;
    }

    /**
     * Maps each user name to its service accounts for the sender; rebuilt after statusLoad,
     * register and saveCurrentUser so new users, new names and changed accounts are included.
     */
    private Map<String, List<StorageService.Account>> createServiceMap() {
        Map<String, List<StorageService.Account>> map = new HashMap<String, List<StorageService.Account>>();
        for (LocalUser user : users) {
            map.put(user.getName(), user.getServiceAccounts());
        }
        return map;
    }

    static List<LocalUser> users() {
        return INSTANCE.users;
    }

    LocalUser getUserByIdOnDevice(long id) {
        // A device user id of 0 means "not set" and never matches a user, even one whose stored id
        // is 0.
        if (id == 0) {
            return null;
        }
        for (LocalUser user : users) {
            if (user.getIdOnDevice() == id) {
                return user;
            }
        }
        return null;
    }

    LocalUser getUserByDeviceSerial(String deviceSerial) {
        // A null serial matches no one; otherwise the first user bound to that serial wins.
        if (deviceSerial == null) {

            return null;
        }
        for (LocalUser user : users) {
            if (deviceSerial.equals(user.getBindedDeviceSerial())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Matching uses the exact user name, which register keeps unique.
     */
    LocalUser getUserByName(String id) {
        if (id == null) {
            return null;
        }
        for (LocalUser user : users) {
            if (id.equals(user.getName())) {
                return user;
            }
        }
        return null;
    }

    boolean openUserMainPanel(LocalUser user) {
        if (!selectUser(user)) {
            return false;
        }
        // Opening a user's main panel always starts on the blood-pressure view.
        userMainPanel.currentType = BloodPressure.class;
        openCurrentUserMain();
        return true;
    }

    void openUserSettingSelector() {
        // Opening the selector with no users would show nothing to choose, so an alert is shown
        // instead.
        if (users().size() == 0) {
            alert(RES.get("error.user.doesNotCreated"));
            return;
        }
        mainWindow.changePanel(new UserSettingSelectorPanel());
    }

    /**
     * Selection may prompt for a password; when it fails or is cancelled the settings panel is not
     * opened. The settings open on tab 0.
     */
    boolean openUserSettingPanel(LocalUser user) {
        if (!selectUser(user)) {
            return false;
        }
        mainWindow.changePanel(new UserSettingPanel(new UserSettingPanel.Listener() {

            @Override
            public void doOk() {
                openCurrentUserMain();
            }

            @Override
            public void doCancel() {
                openCurrentUserMain();
            }
        }, 0));
        return true;
    }

    /**
     * Unlike the overload above, no user is selected here, so it works on whatever currentUser
     * already is, opening on the given tab.
     */
    boolean openUserSettingPanel(int tab) {
        mainWindow.changePanel(new UserSettingPanel(new UserSettingPanel.Listener() {

            @Override
            public void doOk() {
                openCurrentUserMain();
            }

            @Override
            public void doCancel() {
                openCurrentUserMain();
            }
        }, tab));
        return true;
    }

    void _openCurrentUserSetting() {
        if (currentUser == null) {
            alert(RES.get("error.needsUserSel"));
            return;
        }
        openUserSettingPanel(currentUser);
    }

    /**
     * 操作対象のユーザーを選択します。成功時にtrueを返します。
     *
     * @param user
     * @return 成功時にtrue
     */
    boolean selectUser(LocalUser user) {
        // A password is asked only when switching to a different user who has one; reselecting the
        // current user or passing null skips it. Cancel or a wrong password returns false and
        // leaves currentUser unchanged.
        if (user != null) {
            if (user.isPasswordEnabled() && currentUser != user) {
                final MessageBox dialog = MessageBox.createWithButton(INSTANCE.mainWindow, RES.get("ok"), RES.get("cancel"));
                final JPasswordField passwordField = new TPasswordField();
                dialog.add(new TLabel(MessageFormat.format(RES.get("message.auth"), user.getName())), BorderLayout.NORTH);
                dialog.add(passwordField, BorderLayout.CENTER);
                // Focus is requested later through the event queue, once the dialog is showing, so
                // typing goes straight into the password field.
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        passwordField.requestFocusInWindow();
                    }
                });
                // A result of 0 is treated as cancel or close.
                if (dialog.showCenter() == 0) {
                    return false;
                }
                if (!user.auth(new String(passwordField.getPassword()))) {
                    alert(RES.get("message.authFail"));
                    return false;
                }
            }
        }
        currentUser = user;
        // startDate is set only when useLastData is on; otherwise it keeps its previous value.
        if (globalSetting.isUseLastData()) {
            startDate = new Date();
        }
        return true;
    }

    void openRegisterPanel(final UserSelectorPanel.Listener listener) {
        // The limit is checked before the panel opens, so a user cannot fill in the form only to
        // be rejected.
        if (users().size() >= USER_MAX) {
            alert(RES.get("error.user.max"));
            return;
        }
        mainWindow.changePanel(new RegisterPanel(new RegisterPanel.Listener() {

            @Override
            public void doOk(LocalUser user) {
                // The caller's listener, when given, learns the new user before the view returns
                // to the menu.
                if (listener != null) {
                    listener.selected(user);
                }
                home();
            }

            @Override
            public void doCancel() {
                home();
            }
        }, 0));
    }

    /**
     * Rejects a name already used (exact, case-sensitive match). The new user gets one more than
     * the highest display index: indices 0, 2 and 5 give 6, and an empty list gives 0. It is saved
     * to its own directory and the sender's service map is rebuilt.
     */
    boolean register(LocalUser user) {
        for (LocalUser u : users()) {
            if (u.getName().equals(user.getName())) {
                alert(RES.get("error.user.duplicate"));
                return false;
            }
        }
        int max = -1;
        for (LocalUser u : users) {
            if (max < u.getDisplayIndex()) {
                max = u.getDisplayIndex();
            }
        }
        user.setDisplayIndex(max + 1);
        users.add(user);
        File dir = userFile(user).getParentFile();
        if (!dir.exists()) {
            try {
                UtilFile.createDirectory(dir);
            } catch (Exception e) {
                log.warn("", e);
                alert(MessageFormat.format(RES.get("error.user.save"), user.getName()));
                users.remove(user);
                return false;
            }
        }
        save(user);

        // Rebuilt after adding so the sender also knows the new user's service accounts.
        dataManager.getSender().setServiceMap(createServiceMap());
        return true;
    }

    boolean saveCurrentUser() {
        // Rebuilt so the sender also knows a renamed user and changed service accounts.
        dataManager.getSender().setServiceMap(createServiceMap());
        return save(currentUser);
    }

    /**
     * Serialises the user to XML in basePath/<name>/pref.xml; on failure it logs, alerts and
     * returns false.
     */
    boolean save(LocalUser user) {
        try {
            UtilIO.save(userFile(user), XMLSerializer.toXML(user));
        } catch (Exception e) {
            log.warn("", e);
            alert(MessageFormat.format(RES.get("error.user.save"), user.getName()));
            return false;
        }
        return true;
    }

    /**
     * After confirmation the user is removed from memory and disk, cleanRecieved runs with a span
     * of 0, the user's cache files and the memory cache are cleared, and the view returns home.
     */
    boolean delete(LocalUser user) {
        if (!confirm(MessageFormat.format(RES.get("message.confirm.resign"), user.getName()))) {
            return false;
        }
        users.remove(user);
        dataManager.deleteUser(user.getName());
        ((HealthcareDataManagerFile) dataManager).cleanRecieved(0);
        cacheDeleteByUserId(user.getName());
        lastData = null;
        lastDataKey = null;
        home();
        return true;
    }

    public void cacheDeleteByUserId(String name) {
        // Deletes the cache files for the three type keys built from this user name.
        cacheDelete(getCacheKey(name, BloodPressure.class));
        cacheDelete(getCacheKey(name, WeighingScale.class));
        cacheDelete(getCacheKey(name, FitnessMonitorSub.class));
    }

    /**
     * NFC callback: while no user is selected, the first user whose stored card id equals id is
     * selected, which may prompt for a password.
     */
    @Override
    public void on(String id) {
        if (currentUser == null) {
            for (LocalUser user : users) {
                if (id.equals(user.getFelicaId())) {
                    selectUser(user);
                    return;
                }
            }
        }
        if (confirm("新しいデバイスを認識しました。今後、このデバイスを現在選んでいるユーザーとして扱いますか？")) {
            if (currentUser != null) {
                currentUser.setFelicaId(id);
                save(currentUser);
            }
        }
    }

    @Override
    public void off(String id) {
        // Removing the NFC card always returns to the menu and clears the selected user.
        home();
    }

    /**
     * Called by the data manager after storing. Records with a known device user id go straight to
     * that user. Others are selected by default, filtered by startDate, or for fitness data bound
     * to a device's user, and then, if a user is selected and no confirmation is needed, the
     * selected records are marked to currentUser and sent.
     */
    @Override
    public void stored(List<HealthcareData> list, Class<? extends HealthcareData> type) {
        final List<HealthcareData> pendedFitnessData = new ArrayList<HealthcareData>();
        for (final HealthcareData data : list) {
            // データにユーザーidが割り振られている場合はそのユーザーとして扱う（転送、送信もする）
            int idOnDevice = Util.toInt(data.getDeviceUserId(), 0);
            if (idOnDevice > 0) {
                LocalUser user = getUserByIdOnDevice(idOnDevice);
                if (user != null) {
                    List<HealthcareData> targets = Collections.singletonList(data);
                    mark(targets, user);
                    send(targets);
                    continue;
                }
            }

            data.getUserAttributes().setSelected(true);
            // Example: with startDate at 10:00, a blood-pressure record created at 09:30 is
            // deselected, while one created at 10:05 stays selected.
            if (INSTANCE.startDate != null
                    && !(data instanceof FitnessMonitor) // activity monitorは別途除外
                    && data.getCreated().before(INSTANCE.startDate)) {
                data.getUserAttributes().setSelected(false);
            }
            if (data instanceof FitnessMonitor) {
                // Activity Monitor
                data.getUserAttributes().setSelected(false);
                // A fitness record starts unselected and becomes selected only when some value is
                // both numeric and non-blank; null numeric values are set to "0". Steps "1200"
                // with calories null gives calories "0" and a selected record.
                for (Value v : data.getValues().values()) {
                    if (v.toDouble() == null) {
                        v.setValue("0");
                    } else if (!Util.isBlank(v.getValue())) {
                        data.getUserAttributes().setSelected(true);
                    }
                }
                // When the device is already bound to a user, the record is stored for that user
                // and handling stops here.
                if (storeIfAvailableBindedUser(data)) {
                    continue;
                }
                // Once one record in this batch is pending, later unbound fitness records join the
                // pending list without asking again.
                if (!pendedFitnessData.isEmpty()) {
                    pendedFitnessData.add(data);
                    continue;
                }

                // The device serial falls back to the device id when the serial is missing.
                final String deviceSerial = (data.getDeviceSerial() != null) ? data.getDeviceSerial() : data.getDeviceId();
                if (deviceSerial == null) {
                    // 機器を特定できない Activity Monitor のデータは捨てる
                    continue;
                }
                // Declining, or having no user selected, leads to the user chooser; its listener
                // binds the serial to the chosen user and stores every record then in the shared
                // pending list.
                if (currentUser != null && confirm(MessageFormat.format(RES.get("message.confirm.bindDevice"), currentUser.getName()))) { // 選択中のユーザーに紐づける
                    currentUser.setBindedDeviceSerial(deviceSerial);
                    save(currentUser);
                    storeIfAvailableBindedUser(data);
                } else {
                    pendedFitnessData.add(data);
                    UserSelectDialog dialog = new UserSelectDialog(mainWindow, RES.get(
                            "bindDevice.title"),
                            new UserSelectorPanel.Listener() {

                                @Override
                                public void selected(LocalUser selected) {
                                    selected.setBindedDeviceSerial(deviceSerial);
                                    save(selected);
                                    for (HealthcareData pend : pendedFitnessData) {
                                        storeIfAvailableBindedUser(pend);
                                    }
                                }
                            });
                    dialog.showCenter();
                }
            }
        }
        // With no selected user, the remaining records are left as stored and nothing else is
        // sent.
        if (currentUser == null) {
            return;
        }
        userMainPanel.indicate(true);
        // When the settings require confirmation, only the indicator is shown and the records wait
        // for the user to confirm them.
        if (!INSTANCE.globalSetting.isNeedsConfirm()) {
            List<HealthcareData> targets = HealthcareTableModel.getSelectedData(list);
            mark(targets);
            send(targets);
        }
    }

    /**
     * dataをdataに紐付くユーザー（bindedUser）で保存します。
     *
     * @param data
     * @return 対応するuserがいてdataを保存すれば成功しtrue
     */
    private boolean storeIfAvailableBindedUser(HealthcareData data) {
        // Unselected records are never stored for a bound user, so this returns false for them.
        if (!data.getUserAttributes().isSelected()) {
            return false;
        }
        final String deviceSerial = (data.getDeviceSerial() != null) ? data.getDeviceSerial() : data.getDeviceId();
        final LocalUser user = getUserByDeviceSerial(deviceSerial);
        if (user != null) {
            // 保存済みのデータに同じ測定日時のものがあれば削除する
            List<HealthcareData> list = getData(user.getName(), FitnessMonitorSub.class, false);
            for (HealthcareData old : list) {
                if (old.getCreated().equals(data.getCreated())) {
                    dataManager.removeByUser(user.getName(), Collections.singletonList(old));
                }
            }
            List<HealthcareData> targets = Collections.singletonList(data);
            mark(targets, user);
            send(targets);
            return true;
        }
        return false;
    }

    @Override
    public void storingError(Exception e) {
        INSTANCE.abortWithException(e);
    }

    @Override
    public void setMax(int max) {
    }

    /**
     * Drops the cache for this user and record type so the next getData reloads data that includes
     * the sent record.
     */
    @Override
    public void succeed(HealthcareData data) {
        LocalUser user = getUserByName(data.getUserAttributes().getUserId());
        cacheDelete(getCacheKey(user.getName(), data.getClass()));
        log.info("sending succeed: " + data);
    }

    /**
     * Sorted newest first, so only the first weight record and the first blood-pressure record in
     * the list are posted per call; the flags are per call, not per user. Fitness records and
     * users with neither account are skipped.
     */
    private void sendToSocial(List<HealthcareData> list) {
        Collections.sort(list, HealthcareData.MEASURED_COMPARATOR_DESC);
        boolean bloodPressureSent = false;
        boolean weightSent = false;
        for (HealthcareData measured : list) {
            LocalUser user = getUserByName(measured.getUserAttributes().getUserId());
            if (user == null || (user.getFbUid() == null && user.getTwToken() == null)) {
                continue;
            }
            if( measured instanceof FitnessMonitor )
            {
            	continue;
            }
            
            String message = MessageFormat.format(RES.get("social.message"),
                    measured.getTypeName());
            BufferedImage img = null;
            byte[] png = null;

            if (measured instanceof WeighingScale && !weightSent) {
                WeighingScale data = (WeighingScale) measured;
                // A mark weight of 0.0 means no target: the message shows the plain weight.
                // Otherwise the message uses the difference from the target.
                if( user.getMarkWeight() == 0.0 ) {
                                    message += " " + RES.get("typeName.short.weight") + ": "
                    + data.getFormattedWeight() + RES.get("unit.weight");
                }
                else {
                    DecimalFormat format = new DecimalFormat("#,##0.#");
                    double diff = data.getWeight() - user.getMarkWeight();
                    // Example: mark weight 60 kg and height 170 cm give 60 * 10000 / 28900 =
                    // 20.76, rounded to one decimal as 20.8.
                    double markBmi = user.getMarkWeight() * 10000 / (user.getHeight() * user.getHeight());
                    markBmi =  Math.round(markBmi*10.0)/10.0;
                    double diffBmi = data.getBmi() - markBmi;
                    
                    
                    // Only the size of the difference is shown, so 58.0 and 62.0 against a mark of
                    // 60.0 both give "2" before the weight unit.
                    diff = Math.abs( diff );
                    diffBmi = Math.abs( diffBmi );

                    
                    
                    String t = format.format(diff)
                            + RES.get("unit.weight");
                    
                    
                    message = MessageFormat.format(RES.get("social.weight.message"),
                            measured.getTypeName(), t);
                }
                // img and png are still null here, so the text-only posting paths are taken.
                sendToSocial(user, message, img, png);
                weightSent = true;

            }
            if (measured instanceof BloodPressure && !bloodPressureSent) {
                BloodPressure data = (BloodPressure) measured;
                // Systolic, diastolic and pulse values are appended to the generic message in that
                // order.
                message += " " + RES.get("typeName.short.sbp") + ": "
                        + data.getFormattedSystolicBp();
                message += " " + RES.get("typeName.short.dbp") + ": "
                        + data.getFormattedDiastolicBp();
                message += " " + RES.get("typeName.short.pulseRate") + ": "
                        + data.getFormattedPulseRate();

                sendToSocial(user, message, img, png);
                bloodPressureSent = true;
            }
        }
    }
    
    /**
     * Posts each fitness record measured today (created at or after local midnight) for a user
     * with at least one social account. reload=true forces a fresh read, and the result of
     * adjustFitnessData is reversed before posting.
     */
    private void sendTodayFitnessDataToSocial( LocalUser user )
    {
            if (user.getFbUid() == null && user.getTwToken() == null) {
                return;
            }
            List<HealthcareData> targets = getData(  user.getName(), FitnessMonitorSub.class, true );
        
            targets = HealthcareGraph.adjustFitnessData(targets);
            Collections.reverse(targets);
            // Example: at 15:20 this yields today's 00:00:00.000 local time; records created
            // before it are skipped.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date todayDate = c.getTime();
            for( HealthcareData target : targets ) {
                FitnessMonitor measured = (FitnessMonitor)target;
                if( measured.getCreated().before(todayDate))
                {
                    continue;
                }
            

                String message = MessageFormat.format(RES.get("social.fitness.message"), RES.get(FitnessMonitorSub.class.getSimpleName()), UtilDate.formatDate( measured.getCreated() ) );
                // Steps, calories and distance are appended only when present, each with its
                // localised short label.
                if( measured.getStepValue() != null )
                {
                    message += " " + RES.get("typeName.short.fitnessStepValue") + ": " + measured.getFormattedStepValue();
                }
                if( measured.getCalorieValue() != null )
                {
                    message += " " + RES.get("typeName.short.fitnessCalorieValue") + ": " + measured.getFormattedCalorieValue()+ RES.get("unit.fitnessCalorieValue");
                }
                if( measured.getDistanceValue() != null )
                {
                    message += " " + RES.get("typeName.short.fitnessDistanceValue") + ": " + measured.getFormattedDistanceValue()+ RES.get("unit.fitnessDistanceValue");
                }
                
                sendToSocial(user, message, null, null);
            }
            

    }

    /**
     * With confirmation on, the user can edit the text or cancel (result 0). The final text goes
     * to each linked service independently: a failure on one is logged and does not stop the
     * other. An image post falls back to a plain post when it fails.
     */
    private void sendToSocial(LocalUser user, String message, Image img, byte[] png) {

        if (user.isConfirmOnSending()) {
            MessageBox dialog = MessageBox.createWithButton(INSTANCE.mainWindow, RES.get("social.send.ok"),
                    RES.get("social.send.cancel"));
            dialog.add(new TLabel(RES.get("social.send.confirm")), BorderLayout.NORTH);
            final JTextArea body = new JTextArea(message, 6, 20);
            body.setFont(BASE_FONT_MONOSPACED);
            body.setLineWrap(true);
            body.setWrapStyleWord(true);
            dialog.add(new TLabel(RES.get("social.send.confirm")), BorderLayout.NORTH);
            dialog.add(new JScrollPane(body), BorderLayout.CENTER);
            if (img != null) {
                dialog.add(new JLabel(new ImageIcon(img)), BorderLayout.EAST);
            }
            if (dialog.showCenter() == 0) {
                return;
            }
            message = body.getText();
        }
        if (user.getFbUid() != null) {
            try {
                if (png != null) {
                    try {
                        ConnectFB.postImage(user.getFbUid(), message, new ByteArrayInputStream(png), CONTINUA_URL);
                    } catch (Exception e) {
                        log.warn("", e);
                        ConnectFB.post(user.getFbUid(), message, CONTINUA_URL);
                    }
                } else {
                    ConnectFB.post(user.getFbUid(), message, CONTINUA_URL);
                }
            } catch (Exception e) {
                log.warn("", e);
            }
        }
        if (user.getTwToken() != null) {
            try {

                if (png == null) {
                    ConnectTW.post(user.getTwToken(), user.getTwSecret(), message, CONTINUA_URL);
                } else {
                    ConnectTW.postImage(user.getTwToken(),
                            user.getTwSecret(), message, new
                                    ByteArrayInputStream(png), CONTINUA_URL);
                }
            } catch (Exception e) {
                log.warn("", e);
            }
        }
    }

    /**
     * A failed send alerts the user and drops the cache for that user and type so the next view
     * reloads.
     */
    @Override
    public void failed(HealthcareData data, Exception e) {
        LocalUser user = getUserByName(data.getUserAttributes().getUserId());
        log.info("sending failed: " + data, e);
        alert(RES.get("error.send"));
        cacheDelete(getCacheKey(user.getName(), data.getClass()));
    }

    /**
     * Stores the record again with its sending state, so that a record marked for resending is
     * found by the next resend.
     */
    @Override
    public void completed(HealthcareData data) {
        ((HealthcareDataManagerFile) dataManager).storeByUser(Collections.singletonList(data));
    }

    /**
     * The sender's callback thread hands off to the event thread, where the panel updates and any
     * confirmation dialogs must run; the panel is updated first, then the social posts. The user's
     * main panel is refreshed only while it is shown: it refreshes itself when it is opened, and a
     * user chosen by card may not have opened it yet.
     */
    @Override
    public void finishedAll(final List<HealthcareData> succeed) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                log.info("recieving finished");
                if (currentUser != null) {
                    userMainPanel.sent(succeed);
                }
                if (mainWindow.current == userMainPanel) {
                    userMainPanel.refresh();
                }
                sendToSocial(succeed);
                if( currentUser != null )
                {
                    sendTodayFitnessDataToSocial(currentUser);
                }
            }
        });
    }

    @Override
    public void abortUnauthorized() {
        log.warn("abortUnauthorized");
    }

    @Override
    public void abortWithException(Exception e) {
        log.warn("abortWithException", e);
    }

    /**
     * Rebuilds users from every subdirectory of basePath that holds a pref.xml; plain files are
     * skipped and an unreadable pref is logged and skipped. It then sorts users, refreshes the
     * sender's service map and loads setting.xml, falling back to defaults.
     */
    void statusLoad() {
        try {
            users = new ArrayList<LocalUser>();
            try {
                if (basePath.isDirectory()) {
                    for (File dir : basePath.listFiles()) {
                        if (!dir.isDirectory()) {
                            continue;
                        }
                        File prefFile = new File(dir, "pref.xml");
                        if (prefFile.exists()) {
                            try {
                                LocalUser user = (LocalUser) XMLSerializer.toObject(UtilIO.load(prefFile, "UTF-8"));
                                users.add(user);
                            } catch (IOException e) {
                                log.warn("", e);
                            }
                        }
                    }
                }
                Collections.sort(users);
                dataManager.getSender().setServiceMap(createServiceMap());
            } catch (Exception e) {
                log.warn("CANNOT LOAD USER", e);
            }
            try {
                globalSetting = (GlobalSetting) XMLSerializer.toObject(UtilIO.load(new File(UtilApp.getAllUserAppDir(),
                        "setting.xml"), "UTF-8"));
            } catch (Exception e) {
                globalSetting = new GlobalSetting();
            }

        } catch (Exception e) {
            log.warn("", e);
        }
    }

    /**
     * Failures are only logged, so an unsaved setting lasts only as long as this process.
     */
    void statusSave() {
        try {
            UtilIO.save(new File(UtilApp.getAllUserAppDir(), "setting.xml"),
                    XMLSerializer.toXML(globalSetting));
        } catch (Exception e) {
            log.warn("", e);
        }
    }

    File userDir(LocalUser user) {
        // The user name is used directly as the directory name.
        return new File(basePath, user.getName());
    }

    File userFile(LocalUser user) {
        return new File(userDir(user), "pref.xml");
    }

    static void alert(Object message) {
        // With no instance yet, as in the duplicate-start check, the dialog has no parent window.
        MessageBox.alert(INSTANCE == null ? null : INSTANCE.mainWindow, message);
    }

    static boolean confirm(Object message) {
        return MessageBox.confirm(INSTANCE == null ? null : INSTANCE.mainWindow, message);
    }

    static boolean confirm(Object message, String okLabel) {
        return MessageBox.confirm(INSTANCE == null ? null : INSTANCE.mainWindow, message, okLabel);
    }

    /**
     * SystemTray.add throws AWTException when the desktop has no tray, which propagates through
     * initialize into start's catch and ends the process.
     */
    private void setupMenu() throws AWTException {

        Image image = RES.getImage("icon.png", true);
        TRAY_ICON = new TrayIcon(image);
        TRAY_ICON.setToolTip(RES.get("title"));
        // Activating the icon itself opens the main window, the same as the "open" menu item.
        TRAY_ICON.addActionListener(A_OPEN);

        // popup
        PopupMenu menu = new PopupMenu();
        MenuItem item;
        item = new MenuItem(RES.get("tray.menu.open"));
        item.setShortcut(new MenuShortcut(KeyEvent.VK_O));
        item.addActionListener(A_OPEN);
        menu.add(item);

        final CheckboxMenuItem auto;
        menu.addSeparator();
        if (enableTools) {
            item = new MenuItem("receive dummy data");
            item.addActionListener(createMenuSendDummyData());
            menu.add(item);
            item = new MenuItem("read CSV");
            item.addActionListener(createMenuReadCSV());
            menu.add(item);

        }


        PopupMenu sub = new PopupMenu(RES.get("tray.menu.configInMenu"));
        // The checkbox starts from UtilApp.isStartup(); toggling it adds or removes auto-start
        // right away.
        auto = new CheckboxMenuItem(RES.get("tray.menu.configInMenu.autoStartUp"),
                UtilApp.isStartup());
        auto.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent ev) {
                if (auto.getState()) {
                    UtilApp.setStartup();
                } else {
                    UtilApp.removeStartup();
                }
            }
        });
        sub.add(auto);
        // Each item starts checked when it matches the saved language. Selecting either saves the
        // language to setting.xml and calls start(), which disposes this instance, its tray icon
        // included, and builds a new one in that language.
        final CheckboxMenuItem en = new CheckboxMenuItem("English", Locale.ENGLISH.equals(globalSetting.getLang()));
        sub.add(en);
        final CheckboxMenuItem jp = new CheckboxMenuItem("日本語", Locale.JAPANESE.equals(globalSetting.getLang()));
        sub.add(jp);

        en.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                globalSetting.setLang(Locale.ENGLISH);
                statusSave();
                start();
            }
        });
        jp.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                globalSetting.setLang(Locale.JAPANESE);
                statusSave();
                start();
            }
        });
        menu.add(sub);

        item = new MenuItem(RES.get("tray.menu.csv.export"));
        item.addActionListener(createMenuExportCSV());
        menu.add(item);

        menu.addSeparator();

        item = new MenuItem(RES.get("tray.menu.version"));
        item.setShortcut(new MenuShortcut(KeyEvent.VK_V));
        item.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                alert(RES.get("version"));
            }
        });
        menu.add(item);
        menu.addSeparator();
        item = new MenuItem(RES.get("tray.menu.exit"));
        item.setShortcut(new MenuShortcut(KeyEvent.VK_X));
        item.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                INSTANCE.exit();
            }
        });
        menu.add(item);



        TRAY_ICON.setPopupMenu(menu);


        // The icon goes into the tray last, once its tooltip, action and popup are set.
        SystemTray.getSystemTray().add(TRAY_ICON);
    }

    /**
     * Tools-only import: needs a selected user, reads a Windows-31J CSV, sorts the records newest
     * first, marks them to the current user and sends them. After a one-second pause on the
     * menu-event thread it refreshes the window; any error is shown as an alert.
     */
    static ActionListener createMenuReadCSV() {
        return new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if (INSTANCE.currentUser == null) {
                    alert("ユーザーを選択した状態で実行してください。");
                    return;
                }
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("受信するデータファイルを選択してください");
                chooser.setFileFilter(new FileFilter() {

                    @Override
                    public String getDescription() {
                        return "CSV";
                    }

                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        }
                        return file.getName().endsWith(".csv");
                    }
                });

                INSTANCE.mainWindow.open();
                if (chooser.showOpenDialog(INSTANCE.mainWindow) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file = chooser.getSelectedFile();

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(file), "Windows-31J"));
                    try {
                        List<HealthcareData> list = CSVReader.read(reader);
                        Collections.sort(list, HealthcareData.MEASURED_COMPARATOR_DESC);
                        INSTANCE.mark(list);
                        INSTANCE.send(list);
                    } finally {
                        reader.close();
                    }
                    Thread.sleep(1000);
                    INSTANCE.mainWindow.refresh();
                } catch (Exception e) {
                    alert(e.toString());
                }
            }
        };
    }

    /**
     * Writes the in-memory lastData list, whatever getData loaded last, as Windows-31J CSV. The
     * suggested file name comes from lastDataKey, e.g. "u1_BloodPressure.csv".
     */
    static ActionListener createMenuExportCSV() {
        return new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if (INSTANCE.currentUser == null) {
                    alert(RES.get("error.needsUserSel"));
                    return;
                }
                JFileChooser chooser = new JFileChooser();
                chooser.setSelectedFile(new File(INSTANCE.lastDataKey + ".csv"));
                chooser.setDialogTitle(RES.get("title.saveAs"));
                chooser.setFileFilter(new FileFilter() {

                    @Override
                    public String getDescription() {
                        return "CSV";
                    }

                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        }
                        return file.getName().endsWith(".csv");
                    }
                });

                INSTANCE.mainWindow.open();
                if (chooser.showSaveDialog(INSTANCE.mainWindow) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File file = chooser.getSelectedFile();

                try {
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(
                            new FileOutputStream(file), "Windows-31J"));
                    try {
                        CSVReader.csv(out, INSTANCE.lastData, true);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    alert(e.toString());
                }
            }
        };
    }

    /**
     * Tools-only test data, pushed through the receiver as if measured. Six weight and
     * blood-pressure pairs step back 1 to 3 days each, since (long)(random*3)+1 is 1, 2 or 3 times
     * 86,400,000 ms. Twelve fitness records step back one hour each. The receiver cast requires
     * the file-watcher receiver set up in initialize().
     */
    static ActionListener createMenuSendDummyData() {
        return new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                List<HealthcareData> list = new ArrayList<HealthcareData>();
                long now = new Date().getTime();
                long d = now;
                for (int i = 0; i < 6; i++) {
                    WeighingScale data = new WeighingScale();
                    data.setDeviceId("UA-851PBT-C");
                    data.setDeviceSerial("0000001111");
                    data.setCreated(new Timestamp(d));
                    data.setReceived(new Timestamp(now));
                    // The current user's height is used when positive; otherwise 165.0.
                    if (INSTANCE.currentUser != null && INSTANCE.currentUser.getHeight() > 0) {
                        data.setHeight(INSTANCE.currentUser.getHeight());
                    } else {
                        data.setHeight(165.0);
                    }
                    // Weight is 55 plus an integer from 0 to 199 divided by 20, so 55.0 to 64.95
                    // in 0.05 steps.
                    data.setWeight(55 + (int) (Math.random() * 200.0) / 20.0);
                    data.setPerOfFat(6 + (int) (Math.random() * 300.0) / 10.0);
                    data.setBasalMetabolism(1200 + (int) (Math.random() * 4000.0) / 10.0);
                    data.setBodyWaterVolume(15 + (int) (Math.random() * 150.0) / 10.0);
                    data.setMuscleMassValue(25 + (int) (Math.random() * 150.0) / 10.0);
                    list.add(data);
                    BloodPressure data2 = new BloodPressure();
                    data2.setDeviceId("UA-851PBT-C");
                    data2.setDeviceSerial("0000001111");
                    data2.setCreated(new Timestamp(d));
                    data2.setReceived(new Timestamp(now));
                    data2.setDiastolicBp(70.0 + (int) (Math.random() * 30.0));
                    data2.setSystolicBp(112.0 + (int) (Math.random() * 40.0));
                    data2.setPulseRate(55.0 + (int) (Math.random() * 20.0));
                    list.add(data2);

                    d -= ((long) (Math.random() * 3.0) + 1) * 24 * 3600 * 1000;
                }
                d = now;
                for (int i = 0; i < 12; i++) {
                    FitnessMonitor data = new FitnessMonitorSub();
                    data.setDeviceId("2050002631");
                    data.setDeviceSerial("0000001");
                    data.setCreated(new Timestamp(d));
                    data.setReceived(new Timestamp(now));
                    // Steps are 0.0 to 999.9; calories and distance are derived from the steps
                    // plus a random part, each truncated to one decimal.
                    data.setStepValue((int) (Math.random() * 10000) / 10.0);
                    data.setCalorieValue((int) (data.getStepValue() * 4.0 + Math.random() * 2000.0) / 10.0);
                    data.setDistanceValue((int) (data.getStepValue() * 15.0 + Math.random() * 2000.0) / 10.0);                    
                    list.add(data);

                    d -= 1 * 60 * 60 * 1000;
                }
                // Sorted by the records' natural order before being handed to the receiver.
                Collections.sort(list);
                ((Receiver_ToshibaFileWatcher) INSTANCE.receiver).notifyReceiveData(list);
            }
        };
    }
}
