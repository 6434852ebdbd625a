/*
 * Shows a three-step device-pairing wizard under a row of three settings tabs. Each phase is
 * registered with the key of the phase registered after it, giving the chain welcome,
 * pairing_prepare, pairing_launch, then finish. A phase's build adds its own labels, calls
 * super.build and then sends the shared white back panel to the bottom of the z-order. Its release
 * removes those same labels. The general and relation tabs hand off to the user settings panel,
 * opened() starts the wizard, and closing returns to the current user's main screen.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout.Constraints;
import com.sk_jp.gui.Browser;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TToggleButton;

public class DeviceSettingPanel extends WizardPanel implements AppSheet {

	/**
	 * Shared by all phases for their first, heading label.
	 */
	static Font TITLE_FONT = new Font("メイリオ", Font.BOLD, 26);

	DeviceSettingPanel.Listener listener;

	JButton generalButton = new TToggleButton(RES.get("setting.tab.general"), null, "button02");
	JButton relationButton = new TToggleButton(RES.get("setting.tab.relation"), null, "button02");
	JButton deviceButton = new TToggleButton(RES.get("setting.tab.device"), null, "button02");
	ButtonGroup tabGroup = new ButtonGroup();

	protected JPanel back = new JPanel();
	protected JPanel upperBar = new JPanel();

	public DeviceSettingPanel(Listener listener) {

		this.listener = listener;

		this.remove(title);

		upperBar.setBackground(new java.awt.Color(238, 187, 0));
		back.setBackground(java.awt.Color.WHITE);

		setFigureBase("wizard_device");
		// The figure starts at (20,178), the same origin as the white back panel, which sits just
		// below the 10-pixel upper bar placed at y 168.
		setFigureConstraints(new Constraints(20, 178, 970, 412));
		figure.setBorder(null);

		generalButton.setFont(Main.BASE_FONT);
		relationButton.setFont(Main.BASE_FONT);
		deviceButton.setFont(Main.BASE_FONT);
		// The group keeps only one tab selected at a time; the device tab starts selected because
		// this panel is the device tab.
		tabGroup.add(generalButton);
		tabGroup.add(relationButton);
		tabGroup.add(deviceButton);
		deviceButton.setSelected(true);

		generalButton.setToolTipText(RES.get("tip.setting.general"));
		generalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The argument is the tab index in the user settings panel: 0 for the general tab
				// here, 1 for the relation tab below.
				Main.INSTANCE.openUserSettingPanel(0);
			}
		});
		relationButton.setToolTipText(RES.get("tip.setting.relation"));
		relationButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				Main.INSTANCE.openUserSettingPanel(1);
			}
		});

		putPhase("welcome", new WizardPanel.DefPhase("pairing_prepare") {

			JLabel label1 = new TLabel(RES.get("deviceSetting.message.1.1"));
			JButton nfc = new TButton(RES.get("deviceSetting.message.1.2"));

			{
				label1.setFont(TITLE_FONT);
				nfc.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ev) {
						Browser.showDocument("http://www.maker.example/health/help/nfc.html");
					}
				});
			}

			@Override
			public void build() {
				add(new XYPanel.P(label1, -1, 200,
					Constraints.HAnchor.CENTER, Constraints.VAnchor.NORTH));
				add(new XYPanel.P(nfc, 34, 110,
					Constraints.HAnchor.EAST, Constraints.VAnchor.SOUTH, 325, 45));
				super.build();
				// keep the white background behind the phase components
				setComponentZOrder(back, getComponentCount() - 1);
			}

			@Override
			public void release() {
				// Removing exactly what build added keeps this phase's components from staying on
				// screen when the next phase is built.
				remove(label1);
				remove(nfc);
				super.release();
			}
		});

		putPhase("pairing_prepare", new WizardPanel.DefPhase("pairing_launch") {

			JLabel label1 = new TLabel(RES.get("deviceSetting.message.2.1"));
			JLabel label2 = new TLabel(RES.get("deviceSetting.message.2.2"));
			JLabel label3 = new TLabel(RES.get("deviceSetting.message.2.3"));

			{
				label1.setFont(TITLE_FONT);
			}

			@Override
			public void build() {
				add(new XYPanel.P(label1, -1, 200,
					Constraints.HAnchor.CENTER, Constraints.VAnchor.NORTH));
				add(new XYPanel.P(label2, 50, 286, 0, 0));
				add(new XYPanel.P(label3, 50, 380, 0, 0));
				super.build();
				// As in the welcome phase, the back panel must be last in z-order or it would
				// paint over the labels just added.
				setComponentZOrder(back, getComponentCount() - 1);
			}

			@Override
			public void release() {
				remove(label1);
				remove(label2);
				remove(label3);
				super.release();
			}
		});

		putPhase("pairing_launch", new WizardPanel.DefPhase("finish") {

			JLabel label1 = new TLabel(RES.get("deviceSetting.message.3.1"));
			JLabel label2 = new TLabel(RES.get("deviceSetting.message.3.2"));
			JLabel label3 = new TLabel(RES.get("deviceSetting.message.3.3"));
			JLabel label4 = new TLabel(RES.get("deviceSetting.message.3.4"));
			JLabel label5 = new TLabel(RES.get("deviceSetting.message.3.5"));

			{
				label1.setFont(TITLE_FONT);
				// Labels 3 and 4 share y 440 and use the item-name colour, so they read as a pair
				// of captions.
				label3.setForeground(Main.ITEMNAME_COLOR);
				label4.setForeground(Main.ITEMNAME_COLOR);
			}

			@Override
			public void build() {
				add(new XYPanel.P(label1, -1, 200,
					Constraints.HAnchor.CENTER, Constraints.VAnchor.NORTH));
				add(new XYPanel.P(label2, 150, 260,
					Constraints.HAnchor.WEST, Constraints.VAnchor.NORTH));
				add(new XYPanel.P(label3, 240, 440,
					Constraints.HAnchor.CENTER, Constraints.VAnchor.NORTH));
				add(new XYPanel.P(label4, 525, 440,
					Constraints.HAnchor.CENTER, Constraints.VAnchor.NORTH));
				add(new XYPanel.P(label5, 806, 478,
					Constraints.HAnchor.CENTER, Constraints.VAnchor.NORTH));

				// The last step relabels the next button as done; release puts back the next
				// label, otherwise a restarted wizard would show done in its first step.
				nextButton.setText(RES.get("done"));
				super.build();
				setComponentZOrder(back, getComponentCount() - 1);

				// Pairing is started only after this phase's components are added and layered, and
				// it runs again each time the phase is built.
				UtilApp.pairing();
			}

			@Override
			public void release() {
				remove(label1);
				remove(label2);
				remove(label3);
				remove(label4);
				remove(label5);
				nextButton.setText(RES.get("next"));
				super.release();
			}
		});

		// The tabs are 323, 323 and 322 pixels wide with 1-pixel gaps, spanning x 20 to 990, which
		// is also the right edge of the figure (20 + 970).
		add(
			new XYPanel.P(generalButton, 20, 108, 323, 60),
			new XYPanel.P(relationButton, 344, 108, 323, 60),
			new XYPanel.P(deviceButton, 668, 108, 322, 60),

			new XYPanel.P(upperBar, 20, 168, 20, Constraints.VAnchor.NORTH, 10),
			new XYPanel.P(back, 20, 178, 20, 96, true)
		);
	}

	@Override
	public void refresh() {
	}

	@Override
	public void opened() {
		start();
	}

	@Override
	public boolean closed() {
		return true;
	}

	@Override
	protected ActionListener getCloseAction() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The close action leaves the wizard and shows the current user's main screen.
				Main.INSTANCE.openCurrentUserMain();
			}
		};
	}

	interface Listener {
		void doRegistered();
		void doCancel();
	}
}
