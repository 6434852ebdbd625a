/*
 * Form with two checkboxes. The sound option round-trips through GlobalSetting, while the
 * launch-on-startup option is read from and written to the system through UtilApp instead of being
 * stored in the setting object.
 */
package org.lorrano.intelapp;

import com.sk_jp.res.RES;

import javax.swing.JCheckBox;

import org.lorrano.api.ui.SpringPanel;
import org.lorrano.intelapp.data.GlobalSetting;

public class GlobalSettingForm2 extends SpringPanel {

	JCheckBox soundReceived = new JCheckBox(RES.get("globalSetting.soundReceived"));
	JCheckBox launchOnStartup = new JCheckBox(RES.get("globalSetting.launchOnStartup"));

	static final float X0 = 0.2F;
	static final float X1 = 0.08F;

	public GlobalSettingForm2() {

		soundReceived.setOpaque(false);
		launchOnStartup.setOpaque(false);

		add(new P(soundReceived, X0, .40f, null, "VerticalCenter"), new P(launchOnStartup, X0, .60f, null, "VerticalCenter"));
	}

	public void load(GlobalSetting setting) {
		soundReceived.setSelected(setting.isSoundReceived());
		launchOnStartup.setSelected(UtilApp.isStartup());
	}

	public boolean save(GlobalSetting setting) {
		setting.setSoundReceived(soundReceived.isSelected());

		// The startup entry is set or removed as soon as save runs, not when the settings are
		// later persisted.
		if (launchOnStartup.isSelected()) {
			UtilApp.setStartup();
		} else {
			UtilApp.removeStartup();
		}
		return true;
	}
}
