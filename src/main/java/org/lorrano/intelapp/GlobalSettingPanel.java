/*
 * Settings panel that swaps one of the two forms into a fixed area and closes through a home
 * button. Pressing home asks for confirmation. A yes writes both forms into Main's shared global
 * setting, persists it and calls the listener's doOk. A no calls doCancel without writing
 * anything. refresh reloads both forms from the shared setting and shows the second form.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.ui.BasePanel;
import org.lorrano.api.ui.TransparentButton;

public class GlobalSettingPanel extends BasePanel implements AppSheet {

	protected static final Log log = LogFactory.getLog(GlobalSettingPanel.class);

	JComponent current;
	GlobalSettingForm1 form1 = new GlobalSettingForm1();
	GlobalSettingForm2 form2 = new GlobalSettingForm2();
	JTabbedPane tab = new JTabbedPane();
	JButton homeButton = new TransparentButton(
		RES.getIcon("home/home_off.png"), RES.getIcon("home/home_click.png"), RES.getIcon("home/home_rollover.png"));

	GlobalSettingPanel.Listener listener;

	/**
	 * Both forms share the area at (129,240) sized 750x331. It ends at y 571, above the home
	 * button at y 593.
	 */
	static final int OX = 129;
	static final int OY = 240;

	public GlobalSettingPanel(GlobalSettingPanel.Listener listener) {

		this.listener = listener;

		homeButton.setToolTipText(RES.get("tip.saveAndHome"));
		homeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Form1 writes before form2 is checked, so a false from form2 would leave form1's
				// values in the in-memory setting without persisting them or notifying the
				// listener.
				if (Main.confirm("設定を保存しますか？")) {
					if (form1.save(Main.INSTANCE.globalSetting) == false)
						return;
					if (form2.save(Main.INSTANCE.globalSetting) == false)
						return;
					Main.INSTANCE.statusSave();
					GlobalSettingPanel.this.listener.doOk();
				} else
					GlobalSettingPanel.this.listener.doCancel();
			}
		});

		form1.setBounds(OX, OY, 750, 331);
		form2.setBounds(OX, OY, 750, 331);

		add(new XYPanel.P(homeButton, 30, 593));
	}

	/**
	 * Only one form is a child at a time. The previous one is removed first, and current is null
	 * only before the first call.
	 */
	void showTab(JComponent c) {

		if (current != null)
			remove(current);
		current = c;
		add(current);
		revalidate();
		repaint();
	}

	@Override
	public void refresh() {
		form1.load(Main.INSTANCE.globalSetting);
		form2.load(Main.INSTANCE.globalSetting);
		showTab(form2);
		form1.useLastData.requestFocusInWindow();
	}

	@Override
	public void opened() {
		refresh();
	}

	@Override
	public boolean closed() {
		return true;
	}

	interface Listener {
		void doOk();
		void doCancel();
	}
}
