/*
 * Shows the signed-in user's main screen: a left column of data-type tab buttons, the latest
 * reading, web-service shortcut buttons, and an inner panel that is either the graph view or the
 * table view for the chosen type. opened sets the user's name and icon and calls toGraph. toGraph
 * and toTable swap the inner panel, then refresh rebuilds the service buttons and calls showTab,
 * which passes the current type to the latest-value area, the tab buttons and the inner panel. A
 * tab click by the user also starts a delayed background resend of that type's records. sent, log
 * and indicate report transfer progress through an inner-panel reload, a capped time-stamped log
 * and two blinking link icons driven by the Indicator thread.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.Browser;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.lorrano.api.framework.StorageService;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Thermometer;
import org.lorrano.api.framework.data.UserAttributes;
import org.lorrano.api.framework.data.WeighingScale;
import org.lorrano.api.ui.BasePanel;
import org.lorrano.api.ui.TransparentButton;
import org.lorrano.intelapp.data.FitnessMonitorSub;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TToggleButton;

public class UserMainPanel extends BasePanel implements AppSheet {

	// Origin of the inner panel
	static final int OX = 225;
	/**
	 * The inner panel's top-left corner. x 225 sits just right of the tab-button column, which
	 * starts at x 20 and is 196 wide, so it ends at 216. y 192 is the top of the first tab button.
	 */
	static final int OY = 192;

	// ユーザ情報
	JLabel userIcon = new TLabel();
	JLabel userName = new TLabel();

	// 最新の値
	LatestArea latestArea = new LatestArea();

	// ボタン類
	JButton exitButton = new TButton(RES.get("label.exit"));
	JButton homeButton = new TButton(RES.get("label.home"));
	JButton settingButton = new TButton(RES.get("label.userSetting"), null, "button06");
	JButton printButton = new TButton(RES.get("label.print"), null, "button06");

	/**
	 * Holds either userGraphPanel or userTablePanel, set by toGraph or toTable. It is null until
	 * one of them runs, and refresh and showTab call into it, so neither may run before then.
	 */
	InnerPanel currentInnerPanel;
	UserGraphPanel userGraphPanel = new UserGraphPanel(this);
	UserTablePanel userTablePanel = new UserTablePanel(this);

	// Log
	static int logMaxLength = 2000;
	/**
	 * Read-only log text that log trims once it passes logMaxLength characters.
	 */
	JTextArea logArea = new JTextArea();
	JScrollPane logPane = new JScrollPane(logArea);

	// Indicator
	static Icon INDICATOR_ACTIVE = RES.getIcon("indicator_active.png");
	static Icon INDICATOR_INACTIVE = RES.getIcon("indicator_inactive.png");
	JLabel deviceIcon = new JLabel(RES.getIcon("indicator_device.png"));
	/**
	 * Both link icons start inactive; the Indicator thread flips them between the active and
	 * inactive icons while a transfer is shown.
	 */
	JLabel deviceToPCIcon = new JLabel(INDICATOR_INACTIVE);
	JLabel pcIcon = new JLabel(RES.getIcon("indicator_pc.png"));
	JLabel pcToServiceIcon = new JLabel(INDICATOR_INACTIVE);
	JLabel serviceIcon = new JLabel(RES.getIcon("indicator_service.png"));

	// サービスボタン
	JPanel servicesPanel = new JPanel(new GridLayout(1,1));

	/**
	 * One toggle button per data type, keyed by record class. showTab looks up the button for
	 * currentType here, so currentType must be one of these four keys.
	 */
	Map<Class<? extends HealthcareData>,AbstractButton> deviceTabButtons
		= new HashMap<Class<? extends HealthcareData>,AbstractButton>();
	ButtonGroup tab1Group = new ButtonGroup();

	/**
	 * The tab type last shown. opened defaults it to blood pressure when it is null, and sent
	 * compares the classes of sent records against it.
	 */
	Class<? extends HealthcareData> currentType;
	/**
	 * The pending resend thread, or null; while it is non-null, further tab clicks start no new
	 * resend.
	 */
	Thread resender;

	DateFormat timeFormat;

	/**
	 * Each tab button gets its own instance carrying its type, so a click shows that type as a
	 * user action, which can start a resend.
	 */
	class TabButtonAction implements ActionListener {
		Class<? extends HealthcareData> type;
		public TabButtonAction(Class<? extends HealthcareData> type) {
			this.type = type;
		}
		public void actionPerformed(ActionEvent e) {
			showTab(type, true);
		}
	}

	public UserMainPanel() {

		deviceTabButtons.put(BloodPressure.class,
			new TToggleButton(RES.get("BloodPressure"), null, "button03"));
		deviceTabButtons.put(WeighingScale.class,
			new TToggleButton(RES.get("WeighingScale"), null, "button03"));
		deviceTabButtons.put(FitnessMonitorSub.class,
			new TToggleButton(RES.get("FitnessMonitor"), null, "button03"));
		deviceTabButtons.put(Thermometer.class,
			new TToggleButton(RES.get("Thermometer"), null, "button03"));
		// Putting every tab in tab1Group makes selection exclusive: selecting one deselects the
		// others.
		for (AbstractButton b: deviceTabButtons.values()) {
			tab1Group.add(b);
			b.setFont(new Font("メイリオ", Font.BOLD, 38));
		}

		timeFormat = new SimpleDateFormat("HH:mm");

		// Transparent
		servicesPanel.setOpaque(false);

		// Log
		logArea.setEditable(false);
		logArea.setMargin(new Insets(8,8,8,8));

		// ActionListener
		for (Class<? extends HealthcareData> type : deviceTabButtons.keySet()) {
			deviceTabButtons.get(type).addActionListener(new TabButtonAction(type));
		}

		// ボタン
		homeButton.setToolTipText(RES.get("tip.home"));
		// Home, exit and print reuse shared actions read from Main.INSTANCE, so Main.INSTANCE must
		// already be set when this panel is built.
		homeButton.addActionListener(Main.INSTANCE.A_HOME);

		exitButton.setToolTipText(RES.get("tip.exit"));
		exitButton.addActionListener(Main.INSTANCE.A_EXIT);

		settingButton.setToolTipText(RES.get("tip.userSetting"));
		settingButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Main.INSTANCE.openUserSettingPanel(Main.INSTANCE.currentUser);
			}
		});

		printButton.setToolTipText(RES.get("tip.print"));
		printButton.addActionListener(Main.INSTANCE.A_PRINT);

		add(
				// サービスTOPボタン
				new XYPanel.P(servicesPanel, 30, 116, AnchorXYLayout.Constraints.HAnchor.EAST,
						AnchorXYLayout.Constraints.VAnchor.NORTH, 89,59),

				// ユーザ情報
				new XYPanel.P(userIcon, 29, 118, 56, 56),
				new XYPanel.P(userName,  92, 133, 200, 30),

				new XYPanel.P(latestArea, 20, 108, 20, AnchorXYLayout.Constraints.VAnchor.NORTH, 0),

				new XYPanel.P(deviceTabButtons.get(BloodPressure.class),
						20, 192, 196, 71),
				new XYPanel.P(deviceTabButtons.get(WeighingScale.class),
						20, 263, 196, 71),

				// 設定等
				new XYPanel.P(settingButton, 29, 90, AnchorXYLayout.Constraints.HAnchor.WEST,
						AnchorXYLayout.Constraints.VAnchor.SOUTH, 84, 45),
				new XYPanel.P(printButton, 122, 90, AnchorXYLayout.Constraints.HAnchor.WEST,
						AnchorXYLayout.Constraints.VAnchor.SOUTH, 84, 45),
				new XYPanel.P(homeButton, 20, 20, AnchorXYLayout.Constraints.HAnchor.WEST,
						AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61)
				);
	}

	/**
	 * Resets the log to its start message, rebuilds one web button per service account of the
	 * current user, then re-applies currentType without starting a resend. It needs
	 * currentInnerPanel and currentType to be set.
	 */
	public void refresh() {

		// Log
		logArea.setText(RES.get("log.start"));

		// サービスボタン
		servicesPanel.removeAll();
		{
			for (StorageService.Account account : Main.INSTANCE.currentUser.getServiceAccounts()) {
				// Accounts without a linked service get no button, because both the tooltip and
				// the click read the service's name and URL.
				if (account.getService() == null) continue;
				JButton serviceButton = new TransparentButton(
						RES.getIcon("online/online_button_normal.png"),
						RES.getIcon("online/online_button_pressed.png"),
						RES.getIcon("online/online_button_hover.png")
				);
				serviceButton.setToolTipText(MessageFormat.format(
						RES.get("tip.open.web"), account.getService().getDisplayName()
				));
				serviceButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Browser.showDocument(account.getService().getSiteUrl());
					}
				});
				servicesPanel.add(serviceButton);
			}
			servicesPanel.revalidate();
		}

		// Update tab
		showTab(currentType, false);
	}

	public void opened() {

		// ユーザ名
		userName.setText(Main.INSTANCE.currentUser.getName());
		userIcon.setIcon(Main.INSTANCE.currentUser.getIcon(56));

		// A sheet opened before any tab was chosen starts on blood pressure.
		if (currentType == null)
			currentType = BloodPressure.class;
		// toGraph runs refresh, so each opening resets the log, rebuilds the service buttons and
		// returns to the graph view.
		toGraph();
	}

	public boolean closed() {
		// Hides any tip the graph panel is showing; this sheet always returns true.
		userGraphPanel.hideTip();
		return true;
	}

	public void showTab(Class<? extends HealthcareData> type, boolean userAction) {
		currentType = type;
		latestArea.setType(type);
		// setSelected on a grouped toggle deselects the previous tab without firing its
		// ActionListener, so this does not call showTab again.
		deviceTabButtons.get(currentType).setSelected(true);
		currentInnerPanel.showTab(type);

		// Services panel
		setComponentZOrder(servicesPanel, 0);

		// Resend
		if (userAction) {
			// Only one resend runs at a time. The thread resends the type that was clicked when it
			// started, not a type clicked during its wait.
			if (resender == null) {
				resender = new Thread(new Runnable() {
					public void run() {

						try {
							String user = Main.INSTANCE.currentUser.getName();
							// Wait before collecting the data still marked for resending
							Thread.sleep(10000L);
							// After the 10000 ms wait, the user's records of this type are
							// fetched, and every one not marked NEEDS_RESEND is removed, so only
							// flagged records go to send. The user name is read before the wait,
							// so the records fetched belong to the user who was current when the
							// tab was clicked.
							List<HealthcareData> list = Main.INSTANCE.dataManager.getByUser(user, type);
							for (Iterator<HealthcareData> iterator = list.iterator(); iterator.hasNext();) {
								HealthcareData data = iterator.next();
								if (data.getUserAttributes().getSendingState()
										!= UserAttributes.SendingState.NEEDS_RESEND) {
									iterator.remove();
								}
							}
							Main.INSTANCE.send(list);
						} catch (InterruptedException e) {
							// An interrupted wait skips the send but still falls through to clear
							// resender.
							e.printStackTrace();
						}
						// Clearing the field lets the next user tab click start a new resend.
						resender = null;
					}
				});
				resender.start();
			}
		}
	}

	public void setLatestData(HealthcareData data) {
		latestArea.setValue(data);
	}

	/**
	 * The inner panel is assigned before refresh because refresh ends in showTab, which calls
	 * currentInnerPanel.showTab. The previous panel is removed first, so only one inner panel is
	 * ever in the container.
	 */
	public void toGraph() {
		if (currentInnerPanel != null) {
			remove((Component)currentInnerPanel);
		}
		currentInnerPanel = userGraphPanel;
		refresh();
		add((Component)currentInnerPanel,
				new AnchorXYLayout.Constraints(
						OX, OY, 20, 20, AnchorXYLayout.Constraints.HAnchor.WEST_AND_EAST,
						AnchorXYLayout.Constraints.VAnchor.NORTH_AND_SOUTH),
						1);
		revalidate();
		repaint();
	}

	/**
	 * Same steps as toGraph, but with the table panel.
	 */
	public void toTable() {
		if (currentInnerPanel != null) {
			remove((Component)currentInnerPanel);
		}
		currentInnerPanel = userTablePanel;
		refresh();
		add((Component)currentInnerPanel,
				new AnchorXYLayout.Constraints(
						OX, OY, 20, 20, AnchorXYLayout.Constraints.HAnchor.WEST_AND_EAST,
						AnchorXYLayout.Constraints.VAnchor.NORTH_AND_SOUTH),
						1);
		revalidate();
		repaint();
	}

	/**
	 * A record matches only by exact class, so a subclass of currentType does not count. The break
	 * queues at most one reload per call, and invokeLater runs that reload on the Swing event
	 * thread whichever thread calls sent.
	 */
	public void sent(List<HealthcareData> data) {
		for (HealthcareData d : data) {
			if (d.getClass().equals(currentType)) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						currentInnerPanel.refresh(true);
					}
				});
				break;
			}
		}
	}

	/**
	 * Each entry is prefixed with the HH:mm time. Once the text passes 2000 characters, each loop
	 * pass moves sep just past the next newline, so ten passes cut the ten oldest lines; for
	 * example, ten lines of 30 characters plus newline cut 310 characters.
	 */
	public void log(String s) {
		logArea.append(timeFormat.format(new Date()) + " " + s + "\n");
		if (logArea.getText().length() > logMaxLength) {
			String text = logArea.getText();
			int sep = 0;
			for (int i = 0; i < 10; i++) sep = text.indexOf('\n', sep) + 1;
			logArea.setText(text.substring(sep));
		}
		// Moving the scroll bar to its maximum keeps the newest line in view.
		JScrollBar bar = logPane.getVerticalScrollBar();
		bar.setValue(bar.getMaximum());
	}

	/**
	 * Indicator thread
	 */
	class Indicator extends Thread {
		/**
		 * Remaining 200 ms blink ticks for each link. indicate sets these counts from another
		 * thread, which is why they are volatile.
		 */
		volatile int deviceToPcCount;
		volatile int pcToServiceCount;

		/**
		 * wait(200) releases this thread's own lock, and with nothing shown notifying it, it
		 * serves as a 200 ms tick. Each tick decrements any non-zero count and updates its icon. A
		 * count of 10 flips the icon nine times over about two seconds, then shows it inactive on
		 * reaching 0. The loop ends once both counts are 0.
		 */
		public synchronized void run() {
			try {
				do {
					wait(200L);
					if (deviceToPcCount > 0) {
						deviceToPcCount--;
						toggle(deviceToPCIcon, deviceToPcCount);
					}
					if (pcToServiceCount > 0) {
						pcToServiceCount--;
						toggle(pcToServiceIcon, pcToServiceCount);
					}
				} while (deviceToPcCount > 0 || pcToServiceCount > 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clearing the field lets the next indicate call start a new thread. It is cleared under
			// the lock that indicate holds, so indicate never finds it cleared after its check; a
			// call that lands between the loop's exit and this line still sets its count on the
			// ending thread.
			synchronized (UserMainPanel.this) {
				indicator = null;
			}
		}

		/**
		 * A count of 0 sets the inactive icon so the link is left unlit after blinking; any other
		 * count flips the icon.
		 */
		void toggle(JLabel icon, int count) {
			if (count == 0) {
				icon.setIcon(INDICATOR_INACTIVE);
			} else {
				icon.setIcon((icon.getIcon() == INDICATOR_INACTIVE) ? INDICATOR_ACTIVE : INDICATOR_INACTIVE);
			}
		}
	}

	Indicator indicator;

	/**
	 * Synchronized on this panel, so the check-and-start cannot interleave with run clearing
	 * indicator. A repeat call resets the count to 10 instead of adding to it, so blinking lasts
	 * about two seconds after the latest call. The received sound plays only for device-to-PC
	 * events and only when the global setting allows it.
	 */
	public synchronized void indicate(boolean forDevice2Pc) {
		if (indicator == null) {
			indicator = new Indicator();
			indicator.start();
		}

		if (forDevice2Pc) {
			indicator.deviceToPcCount = 10;
			if (Main.INSTANCE.globalSetting.isSoundReceived()) {
				RES.getSound("received.wav").play();
			}
		} else {
			indicator.pcToServiceCount = 10;
		}
	}

	/**
	 * Inner tab panel interface
	 */
	interface InnerPanel {
		/**
		 * showTab switches the view to a data type; sent calls refresh(true) to reload after
		 * records of the shown type are sent.
		 */
		void showTab(Class<? extends HealthcareData> type);
		void refresh(boolean reload);
	}
}
