/*
 * Wraps GlobalSettingPanel in an application-modal, fixed-size dialog. The dialog registers itself
 * as the panel's listener and passes each doOk or doCancel on to its own delegate before disposing
 * itself. show() reloads the panel first, so the dialog always opens with the current settings.
 */
package org.lorrano.intelapp;

import com.sk_jp.res.RES;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

import org.lorrano.api.ui.UtilUI;

@SuppressWarnings("serial")
public class GlobalSettingDialog extends JDialog implements GlobalSettingPanel.Listener {

	/**
	 * The panel receives this dialog as its listener while the fields are still being initialised,
	 * before delegate is assigned.
	 */
	public final GlobalSettingPanel panel = new GlobalSettingPanel(this);
	GlobalSettingPanel.Listener delegate;

	public GlobalSettingDialog(Window parent, GlobalSettingPanel.Listener listener) {
		super(parent, RES.get("title.globalSetting"), Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		this.delegate = listener;
		getContentPane().add(panel);
		pack();
		adjust();
	}

	public void adjust() {
		// The dialog is placed 12 pixels right of and below the parent's corner at 800x600, and
		// UtilUI then adjusts that size.
		setBounds(getParent().getX() + 12, getParent().getY() + 12, 800, 600);
		UtilUI.adjustSize(this);
	}

	@Override
	public void show() {
		panel.refresh();
		super.show();
	}

	@Override
	public void doOk() {
		delegate.doOk();
		dispose();
	}

	@Override
	public void doCancel() {
		delegate.doCancel();
		dispose();
	}
}
