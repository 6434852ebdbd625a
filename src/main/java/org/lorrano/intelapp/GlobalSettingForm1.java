/*
 * Maps three GlobalSetting flags to checkboxes. load copies the flags into the boxes, and save
 * writes the box states back into the same object. Components are placed on a SpringPanel at
 * fractional positions of the panel size.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.component.SKMultiLabel;
import com.sk_jp.res.RES;

import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.lorrano.api.ui.SpringPanel;
import org.lorrano.intelapp.data.GlobalSetting;

public class GlobalSettingForm1 extends SpringPanel {

	SKMultiLabel label = new SKMultiLabel(RES.get("globalSetting.notify.label"));
	JCheckBox useLastData = new JCheckBox(RES.get("globalSetting.useLastData"));
	JLabel useLastDataDesc = new JLabel(RES.get("globalSetting.useLastData.desc"));
	JCheckBox needsConfirm = new JCheckBox(RES.get("globalSetting.needsConfirm"));
	JLabel needsConfirmDesc = new JLabel(RES.get("globalSetting.needsConfirm.desc"));
	JCheckBox autoDetect = new JCheckBox(RES.get("globalSetting.autoDetect"));
	JLabel autoDetectDesc = new JLabel(RES.get("globalSetting.autoDetect.desc"));

	/**
	 * X0 is the left fraction for the checkboxes and the top fraction for the heading. X1 indents
	 * each description slightly to the right of its checkbox, and each description sits 0.08 below
	 * its checkbox (0.30 to 0.38, 0.50 to 0.58).
	 */
	static final float X0 = 0.05F;
	static final float X1 = 0.08F;

	public GlobalSettingForm1() {

		useLastData.setOpaque(false);
		needsConfirm.setOpaque(false);
		autoDetect.setOpaque(false);
		label.setFont(new Font("メイリオ", Font.PLAIN, 22));

		add(new P(label, .5f, X0, 0f, 0f, "HorizontalCenter", null),
			new P(useLastData, X0, .30f, null, "VerticalCenter"),
			new P(useLastDataDesc, X1, .38f, null, "VerticalCenter"),
			new P(needsConfirm, X0, .50f, null, "VerticalCenter"),
			new P(needsConfirmDesc, X1, .58f, null, "VerticalCenter")
		);
	}

	public void load(GlobalSetting setting) {
		useLastData.setSelected(setting.isUseLastData());
		needsConfirm.setSelected(setting.isNeedsConfirm());
		autoDetect.setSelected(setting.isAutoDetect());
	}

	public boolean save(GlobalSetting setting) {
		setting.setUseLastData(useLastData.isSelected());
		setting.setNeedsConfirm(needsConfirm.isSelected());
		setting.setAutoDetect(autoDetect.isSelected());
		// GlobalSettingPanel stops saving when save returns false; this form always returns true.
		return true;
	}
}
