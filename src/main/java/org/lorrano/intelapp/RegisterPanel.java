/*
 * Shows a registration form for a new local user, split across two tabs, with OK and Cancel
 * buttons that report back to a Listener supplied by the caller. The tab toggles swap which of two
 * form components fills the shared content area. On OK, both forms write into one new LocalUser,
 * which is then passed to Main for registration, and doOk is called only if all three steps
 * succeed. Cancel calls doCancel directly, and opening the panel reloads both forms from a fresh
 * LocalUser.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.ui.BasePanel;
import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TToggleButton;

 /**
 * panel for User registration form.
 *
 */
public class RegisterPanel extends BasePanel implements AppSheet {
	protected static final Log log = LogFactory.getLog(RegisterPanel.class);
	/**
	 * doOk receives a user that Main has already registered; doCancel signals that the user backed
	 * out.
	 */
	interface Listener {
		void doOk(LocalUser user);
		void doCancel();
	}
	/**
	 * The form shown at present, kept so that showTab can remove it before adding the next one.
	 */
	JComponent current;
	UserSettingForm form1 = new UserSettingForm(true);
	UserSettingForm2 form2 = new UserSettingForm2();

	JButton generalButton = new TToggleButton(RES.get("setting.tab.general"), null, "button02");
	JButton relationButton = new TToggleButton(RES.get("setting.tab.relation"), null, "button02");
	JButton deviceButton = new TToggleButton(RES.get("setting.tab.device"), null, "button02");
	ButtonGroup tabGroup = new ButtonGroup();
	protected JPanel back = new JPanel();
	protected JPanel upperBar = new JPanel();

	JButton okButton = new TButton(RES.get("reg.ok"), null, "button05_1");
	JButton cancelButton = new TButton(RES.get("reg.cancel"), null, "button05_2");

	Listener listener;
	static final int OX = 20;
	/**
	 * OX is the edge margin used for the side insets and button offsets; OY is the top of the tab
	 * row.
	 */
	static final int OY = 108;

	public RegisterPanel(Listener callback, int tab) {
		upperBar.setBackground(new Color(0xee, 0xbb, 0x00));
		back.setBackground(Color.WHITE);
		generalButton.setFont(Main.BASE_FONT);
		relationButton.setFont(Main.BASE_FONT);
		// The group keeps the two tab toggles mutually exclusive.
		tabGroup.add(generalButton); 
		tabGroup.add(relationButton); 
		generalButton.setToolTipText(RES.get("tip.setting.general"));
		generalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				showTab(form1);
			}
		});
		relationButton.setToolTipText(RES.get("tip.setting.relation"));
		relationButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				showTab(form2);
			}
		});
		listener = callback;
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				LocalUser user = save();
				// A null result means validation or registration failed, so the listener is not
				// told and the panel stays as it is.
				if (user == null)
					return;
				listener.doOk(user);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				listener.doCancel();
			}
		});
		add(new XYPanel.P[] {
			new XYPanel.P(generalButton, OX, OY, 323, 60),
			new XYPanel.P(relationButton, OX + 324, OY, 323, 60),
			new XYPanel.P(okButton, OX, OX, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61),
			new XYPanel.P(cancelButton, OX, OX, AnchorXYLayout.Constraints.HAnchor.WEST, AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61),
			new XYPanel.P(upperBar, OX, OX + 148, OX, AnchorXYLayout.Constraints.VAnchor.NORTH, 10),
			new XYPanel.P(back, OX, OY + 70, OX, 96, true),
		});
		// 0 opens the general form; any other value opens the relation form.
		if (tab == 0) {
			generalButton.setSelected(true);
			showTab(form1);
		} else {
			relationButton.setSelected(true);
			showTab(form2);
		}
	}

	void showTab(JComponent component) {
		if (current != null)
			remove(current);
		current = component;
		// Added at index 0, which puts the form in front of the other children wherever they
		// overlap.
		add(current, new AnchorXYLayout.Constraints(OX, OY, 10, 70, AnchorXYLayout.Constraints.HAnchor.WEST_AND_EAST, AnchorXYLayout.Constraints.VAnchor.NORTH_AND_SOUTH), 0);
		// Needed because the children change after the panel may already be on screen.
		revalidate();
		repaint();
	}

	@Override
	public void refresh() {
		// Loading a new LocalUser clears whatever an earlier visit left in both forms, and focus
		// then goes to the name field.
		LocalUser user = new LocalUser();
		form1.load(user);
		form2.load(user);
		form1.nameField.requestFocusInWindow();
	}

	@Override
	public void opened() {
		refresh();
	}

	@Override
	public boolean closed() {
		// Always allows the panel to close.
		return true;
	}

	/**
	 * Checks the form data and registers the user.
	 *
	 */
	private LocalUser save() {
		// Each step stops the sequence on failure, so form2 is not saved if form1 rejects its
		// input, and register runs only after both forms accept.
		LocalUser user = new LocalUser();
		if (!form1.save(user))
			return null;
		if (!form2.save(user))
			return null;
		if (!Main.INSTANCE.register(user))
			return null;
		return user;
	}
}
