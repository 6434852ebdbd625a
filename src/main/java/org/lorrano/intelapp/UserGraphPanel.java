/*
 * Plots one user's healthcare readings of the selected data type as up to two graph series on a
 * canvas, with buttons for the time range, paging and switching to the table view. showTab sets
 * currentType, rebuilds the item checkboxes and picks the default pair of series, then calls
 * refresh. refresh loads that type's records from Main.INSTANCE, gives them to both series, passes
 * the newest record to the parent, and restores the range stored per type on the current user.
 * Range buttons store and save a new range, paging buttons move the graph, and each of these steps
 * ends in pageChanged. The canvas calls back showTip and hideTip to show details for a point.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout.Constraints.HAnchor;
import com.sk_jp.gui.AnchorXYLayout.Constraints.VAnchor;
import com.sk_jp.gui.component.ImagePanel;
import com.sk_jp.gui.component.XYPanel.P;
import com.sk_jp.res.RES;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.WeighingScale;
import org.lorrano.api.ui.TransparentButton;
import org.lorrano.intelapp.graph.HealthcareGraph;
import org.lorrano.intelapp.graph.HealthcareGraph.Type;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TCheckBox;
import org.lorrano.intelapp.ui.TToggleButton;
import org.lorrano.intelapp.ui.ToolTip;

public class UserGraphPanel extends ImagePanel implements UserMainPanel.InnerPanel, HealthcareGraphCanvas.Listener{

    //--- Instance variables -------------------------------------------------
    UserMainPanel parent;
    JPanel itemSelector = new JPanel(new FlowLayout(FlowLayout.CENTER, 24, 0));
    
    /**
     * Fills the whole area with light grey before the graph paints, so the graph draws over a
     * background that matches itemSelector's colour.
     */
    HealthcareGraphCanvas canvas = new HealthcareGraphCanvas(this) {
	@Override
	protected void paintComponent(Graphics g) {
	    g.setColor(new Color(0xEEEEEE));
	    g.fillRect(0, 0, getWidth(), getHeight());
	    super.paintComponent(g);
	}
    };
    JButton range1 = new TToggleButton(RES.get("graph.range.1day"), null, "button02");
    JButton range2 = new TToggleButton(RES.get("graph.range.1week"), null, "button02");
    JButton range3 = new TToggleButton(RES.get("graph.range.1month"), null, "button02");
    JButton range4 = new TToggleButton(RES.get("graph.range.3month"), null, "button02");
    JButton range5 = new TToggleButton(RES.get("graph.range.6month"), null, "button02");
    JButton range6 = new TToggleButton(RES.get("graph.range.1year"), null, "button02");
    /**
     * Joining the six toggles to one ButtonGroup keeps at most one selected, so refresh's
     * setSelected on one range button deselects the others.
     */
    ButtonGroup group = new ButtonGroup();
    JButton nextButton = new TransparentButton(
	    RES.getIcon("page/next_normal.png"),
	    RES.getIcon("page/next_pressed.png"),
	    RES.getIcon("page/next_hover.png"));
    JButton prevButton = new TransparentButton(
	    RES.getIcon("page/prev_normal.png"),
	    RES.getIcon("page/prev_pressed.png"),
	    RES.getIcon("page/prev_hover.png"));
    JButton toTableButton = new TButton(RES.get("label.toTable"), null, "button05_1");
    
    /**
     * Null until the first showTab; refresh, the range buttons and checkChanged all use it as the
     * key for data and stored ranges.
     */
    Class<? extends HealthcareData> currentType;
    
    /*
     *  ダミーデータ生成. 1～3日ずつ遡った日時の血圧データを作る.
     */
    long now = new Date().getTime();
    /**
     * 86,400,000 ms; the product fits in an int, and multiples like 365 * DAY are computed as long
     * because DAY is long.
     */
    static final long DAY = 24 * 3600 * 1000;
    /**
     * Each call moves the shared now field back before stamping the record, so successive calls
     * give ever older readings; the ranges are 125–145 systolic, 70–90 diastolic and 50–70 pulse,
     * upper bounds exclusive.
     */
    HealthcareData generateBloodPressure() {
	BloodPressure d = new BloodPressure();
	d.setCreated(new Timestamp(now -= ((long)(Math.random() * 3) + 1) * DAY));
	d.setSystolicBp(125 + Math.random() * 20);
	d.setDiastolicBp(70 + Math.random() * 20);
	d.setPulseRate(50 + Math.random() * 20);
	return d;
    }
    //--- Constructor --------------------------------------------------------
    public UserGraphPanel(UserMainPanel parentSheet) {
	parent = parentSheet;
	
	//### Initialize components #################
	itemSelector.setOpaque(true);
	itemSelector.setBackground(new Color(0xEEEEEE));

	// グラフ設定
	canvas.setGraph(new HealthcareGraph());
	canvas.getGraph().setFont(new Font("メイリオ", Font.PLAIN, 14));
	
	// 表示期間選択ボタン
	group.add(range1);
	group.add(range2);
	group.add(range3);
	group.add(range4);
	group.add(range5);
	group.add(range6);
	range1.setToolTipText(RES.get("tip.table.range1"));
	// The day counts 1, 7, 31, 92, 184 and 365 must match the hour cases in refresh's switch (24 …
	// 8760); otherwise a stored range is not recognised and falls back to three months. Each
	// handler applies the range, stores it per type on the current user, saves, then updates the
	// page arrows.
	range1.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    long t = 1 * DAY;
		    canvas.setAgo(t);
		    Main.INSTANCE.currentUser.setGraphRange(currentType, t);
		    Main.INSTANCE.saveCurrentUser();
		    pageChanged();
		}
	    });
	range2.setToolTipText(RES.get("tip.table.range2"));
	range2.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    long t = 7 * DAY;
		    canvas.setAgo(t);
		    Main.INSTANCE.currentUser.setGraphRange(currentType, t);
		    Main.INSTANCE.saveCurrentUser();
		    pageChanged();
		}
	    });
	range3.setToolTipText(RES.get("tip.table.range3"));
	range3.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    long t = 31 * DAY;
		    canvas.setAgo(t);
		    Main.INSTANCE.currentUser.setGraphRange(currentType, t);
		    Main.INSTANCE.saveCurrentUser();
		    pageChanged();
		}
	    });
	range4.setToolTipText(RES.get("tip.table.range4"));
	range4.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    long t = 92 * DAY;
		    canvas.setAgo(t);
		    Main.INSTANCE.currentUser.setGraphRange(currentType, t);
		    Main.INSTANCE.saveCurrentUser();
		    pageChanged();
		}
	    });
	range5.setToolTipText(RES.get("tip.table.range5"));
	range5.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    long t = 184 * DAY;
		    canvas.setAgo(t);
		    Main.INSTANCE.currentUser.setGraphRange(currentType, t);
		    Main.INSTANCE.saveCurrentUser();
		    pageChanged();
		}
	    });
	range6.setToolTipText(RES.get("tip.table.range6"));
	range6.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    long t = 365 * DAY;
		    canvas.setAgo(t);
		    Main.INSTANCE.currentUser.setGraphRange(currentType, t);
		    Main.INSTANCE.saveCurrentUser();
		    pageChanged();
		}
	    });

	// ページナビゲーションボタン
	prevButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    canvas.getGraph().prevPage();
		    canvas.refresh();
		    pageChanged();
		}
	    });
	nextButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    canvas.getGraph().nextPage();
		    canvas.refresh();
		    pageChanged();
		}
	    });
	
	// テーブルボタン
	toTableButton.setHorizontalTextPosition(SwingConstants.LEFT);
	toTableButton.setToolTipText(RES.get("tip.button.toTable"));
	toTableButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    parent.toTable();
		}
	    });
	
	//### Layout ##############################
	add(
		// ページ遷移ボタン
		new P[] {
		new P(prevButton, 2, 72, HAnchor.WEST, VAnchor.SOUTH),
		new P(nextButton, 2, 72, HAnchor.EAST, VAnchor.SOUTH),
		// グラフアイテム選択部
		new P(itemSelector, 0, 0, 0, VAnchor.NORTH, 36), // height=36
		new P(canvas, 0, 36, 0, 70, true),
		// グラフ期間選択ボタン
		new P(range1, 1, 2, HAnchor.WEST, VAnchor.SOUTH, 88, 58),
		new P(range2, 90, 2, HAnchor.WEST, VAnchor.SOUTH, 88, 58),
		new P(range3, 179, 2, HAnchor.WEST, VAnchor.SOUTH, 88, 58),
		new P(range4, 268, 2, HAnchor.WEST, VAnchor.SOUTH, 88, 58),
		new P(range5, 357, 2, HAnchor.WEST, VAnchor.SOUTH, 88, 58),
		new P(range6, 446, 2, HAnchor.WEST, VAnchor.SOUTH, 88, 58),
		// テーブル表示ボタン
		new P(toTableButton, 0, 0, HAnchor.EAST, VAnchor.SOUTH, 196, 61),
	});
    }
    
    /**
     * Shows each arrow only when the graph can still page that way; it must run after any change
     * to range, page or data, or the arrows show stale state.
     */
    void pageChanged() {
	prevButton.setVisible(canvas.getGraph().canPrev());
	nextButton.setVisible(canvas.getGraph().canNext());
    }
    
    //--- Interface override -------------------------------------------------
    @Override
    public void refresh(boolean reload) {
	/*
	 * reload == true でデータを再読込する.
	 */
	List<HealthcareData> list = Main.INSTANCE.getData(Main.INSTANCE.currentUser.getName(), currentType, reload);

	// Both series get the same record list.
	canvas.getGraph().getGraph0().setData(list);
	canvas.getGraph().getGraph1().setData(list);
	// Fitness records go through HealthcareGraph.adjustFitnessData first, so the latest value
	// shown by the parent comes from the adjusted list rather than the raw one.
	List<HealthcareData> forLatestData = list;
	if (FitnessMonitor.class.isAssignableFrom(currentType)) {
	    forLatestData = HealthcareGraph.adjustFitnessData(list);
	}
	// An empty list gives null; otherwise the first element is passed on as the latest record.
	parent.setLatestData(list.size() == 0 ? null : forLatestData.get(0));
	long time = Main.INSTANCE.currentUser.getGraphRange(currentType);
	// The range is converted to whole hours, for example 7 * DAY / 3,600,000 = 168, which selects
	// range2.
	switch ((int)(time / (60 * 60 * 1000))) {
	case 24:
	    // 1日
	    range1.setSelected(true);
	    break;
	case 168:
	    // 1週
	    range2.setSelected(true);
	    break;
	case 744:
	    // 1ヶ月
	    range3.setSelected(true);
	    break;
	case 2208:
	    // 3ヶ月
	    range4.setSelected(true);
	    break;
	case 4416: 
	    // 6ヶ月
	    range5.setSelected(true);
	    break;
	case 8760:
	    // 1年
	    range6.setSelected(true);
	    break;
	default:
	    // 3ヶ月
	    range4.setSelected(true);
	    // Any unrecognised stored value, including zero, shows three months; the replacement is
	    // applied to the canvas but not written back to the user.
	    time = 92 * DAY;
	}
	canvas.setAgo(time);
	pageChanged();
    }
    @Override
    public void showTab(Class<? extends HealthcareData> type) {
	
	// グラフアイテム選択部の選択肢をデータタイプに応じて変更し、グラフにセット
	if (!type.equals(currentType)) {
	    currentType = type;
	
	    // For each known type the first two items start checked and match graph0 and graph1; a
	    // type matching none of the branches updates currentType but keeps the previous items and
	    // series.
	    if (BloodPressure.class.isAssignableFrom(type)) {
		canvas.getGraph().setGraph0(Type.BLOOD_PRESSURE);
		canvas.getGraph().setGraph1(Type.PULSE_RATE);
		itemSelector.removeAll();
		addItem(Type.BLOOD_PRESSURE, true);
		addItem(Type.PULSE_RATE, true);
	    } else 
	    if (WeighingScale.class.isAssignableFrom(type)) {
		canvas.getGraph().setGraph0(Type.WEIGHT);
		canvas.getGraph().setGraph1(Type.PER_OF_FAT);
		itemSelector.removeAll();
		addItem(Type.WEIGHT, true);
		addItem(Type.PER_OF_FAT, true);
		addItem(Type.BASAL_METABOLISM, false);
		addItem(Type.BODY_WATER_VOLUME, false);
		addItem(Type.MUSCLE_MASS, false);
		addItem(Type.BMI, false);
	    } else 
	    if (FitnessMonitor.class.isAssignableFrom(type)) {
		canvas.getGraph().setGraph0(Type.FITNESS_STEP_VALUE);
		canvas.getGraph().setGraph1(Type.FITNESS_CALORIE_VALUE);
		itemSelector.removeAll();
		itemSelector.removeAll();
		addItem(Type.FITNESS_STEP_VALUE, true);
		addItem(Type.FITNESS_CALORIE_VALUE, true);
		addItem(Type.FITNESS_DISTANCE_VALUE, false);
		addItem(Type.FITNESS_FAT_BURNING_AMOUNT_VALUE, false);
	    }
	}
	
	// Needed because itemSelector's children may have changed.
	revalidate(); 
	refresh(false);
    }
    /**
     * The most recently clicked checkbox, which the two-item limit in checkChanged never unchecks;
     * after showTab it is the last item added as checked.
     */
    JCheckBox lastSelected; 
    private void addItem(Type type, boolean selected) {
	JCheckBox check = new TCheckBox(RES.get("typeName." + type.getResourceKey()));
	check.setSelected(selected);
	// Storing the enum name lets checkChanged turn the checkbox back into its Type with
	// Type.valueOf.
	check.setActionCommand(type.name());
	check.setToolTipText(RES.get("tip.graph.check")); 
	check.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    checkChanged((JCheckBox)ev.getSource());
		}
	    });
	itemSelector.add(check);
	if (selected) lastSelected = check;
    }
    /**
     * Example: WEIGHT and PER_OF_FAT are checked, PER_OF_FAT was clicked last, and the user checks
     * BMI. The loop collects all three and picks WEIGHT as offCandidate, because PER_OF_FAT is
     * lastSelected and BMI is the clicked box. WEIGHT is unchecked, leaving graph0 = PER_OF_FAT
     * and graph1 = BMI. Series order follows checkbox order, not click order.
     */
    private void checkChanged(JCheckBox selected) {
	// 同時に選択できるアイテムは2つまで
	List<Type> checkedTypes = new ArrayList<Type>();
	JCheckBox offCandidate = null;
	for (Component c : itemSelector.getComponents()) {
	    JCheckBox check = (JCheckBox)c;
	    if (check.isSelected()) {
		checkedTypes.add(Type.valueOf(check.getActionCommand()));
		// When several boxes qualify, the last one in component order wins.
		if (check != selected && check != lastSelected) offCandidate = check;
	    }
	}
	if (checkedTypes.size() > 2 && offCandidate != null) {
	    // 選択数オーバーの場合
	    offCandidate.setSelected(false);
	    checkedTypes.remove(Type.valueOf(offCandidate.getActionCommand()));
	}
	// With fewer than two checked boxes the unused series are set to null.
	if (checkedTypes.size() > 0) {
	    canvas.getGraph().setGraph0(checkedTypes.get(0));
	} else {
	    canvas.getGraph().setGraph0(null);
	}
	if (checkedTypes.size() > 1) {
	    canvas.getGraph().setGraph1(checkedTypes.get(1));
	} else {
	    canvas.getGraph().setGraph1(null);
	}
	
	// The records are refetched without reload and set again because the series objects change
	// with setGraph0 and setGraph1.
	List<HealthcareData> list = Main.INSTANCE.getData(Main.INSTANCE.currentUser.getName(), currentType, false);
	canvas.getGraph().getGraph0().setData(list);
	canvas.getGraph().getGraph1().setData(list);
	canvas.refresh();
	lastSelected = selected;
    }

    /**
     * Formats the timestamp as year-month-day, three spaces, then 24-hour hour and minute.
     */
    private static DateFormat ftime = new SimpleDateFormat("yyyy-MM-dd   HH:mm");
    
    @Override
    public void showTip(int index, int x, int y, HealthcareData d) {

	// The tip is created on the first call and placed on this panel's grandparent container, then
	// reused for every later call.
	if (tip == null) {
	    tip = new ToolTip(getParent().getParent());
	    tip.setFont(new Font("メイリオ", Font.PLAIN, 18));
	    tip.setForeground(Main.BASE_COLOR);
	}
	
	// The text starts with the reading's time, then adds one line per measured value; optional
	// values that are null are left out.
	String text = ftime.format(d.getCreated());
	int offsetLeft = 26;
	if (d instanceof BloodPressure) {
	    BloodPressure bp = (BloodPressure)d;
	    text += "\n" + RES.get("graph.baloon.sbp") +
		    bp.getFormattedSystolicBp() + RES.get("unit.sbp");
	    text += "\n" + RES.get("graph.baloon.dbp") + 
		    bp.getFormattedDiastolicBp() + RES.get("unit.dbp");
	    if (bp.getPulseRate() != null) {
		text += "\n" + RES.get("graph.baloon.pulseRate") + 
			bp.getFormattedPulseRate() + RES.get("unit.pulseRate");
	    }
	}
	if (d instanceof WeighingScale) {
	    WeighingScale weight = (WeighingScale)d;
	    text += "\n" + RES.get("graph.baloon.weight") + 
		    weight.getFormattedWeight() + RES.get("unit.weight");
	    if (weight.getPerOfFat() != null) {
		text += "\n" + RES.get("graph.baloon.perOfFat") +
			weight.getFormattedPerOfFat() + RES.get("unit.perOfFat");
	    }
	    if (weight.getBasalMetabolism() != null) {
		text += "\n" + RES.get("graph.baloon.basalMetabolism") + 
			weight.getFormattedBasalMetabolism() + RES.get("unit.basalMetabolism");
	    }
	    if (weight.getBodyWaterVolume() != null) {
		text += "\n" + RES.get("graph.baloon.bodyWaterVolume") + 
			weight.getFormattedBodyWaterVolume() + RES.get("unit.bodyWaterVolume");
	    }
	    if (weight.getMuscleMassValue() != null) {
		text += "\n" + RES.get("graph.baloon.muscleMassValue") +
			weight.getFormattedMuscleMassValue() + RES.get("unit.muscleMassValue");
	    }
	    if (weight.getBmi() != null) {
		text += "\n" + RES.get("graph.baloon.bmi") +
			weight.getFormattedBmi() + RES.get("unit.bmi");
	    }
	}
	if (d instanceof FitnessMonitor) {
	    FitnessMonitor fitness = (FitnessMonitor)d;
	    if (fitness.getStepValue() != null) {
		text += "\n" + RES.get("graph.baloon.fitnessStepValue") +
			fitness.getFormattedStepValue() + RES.get("unit.fitnessStepValue");
	    }
	    if (fitness.getCalorieValue() != null) {
		text += "\n" + RES.get("graph.baloon.fitnessCalorieValue") +
			fitness.getFormattedCalorieValue() + RES.get("unit.fitnessCalorieValue");
	    }
	    if (fitness.getDistanceValue() != null) {
		text += "\n" + RES.get("graph.baloon.fitnessDistanceValue") +
			fitness.getFormattedDistanceValue() + RES.get("unit.fitnessDistanceValue");
	    }
	}
	
	// The canvas's screen position turns the canvas-relative x and y into screen coordinates.
	Point offset = canvas.getLocationOnScreen(); 
	// The text is set before the position is computed.
	tip.setText(text, offsetLeft);
	// Centres the tip horizontally on the point and places its bottom 4 pixels below it, using the
	// size of this text.
	Point p = new Point(offset.x + x - tip.getWidth() / 2, offset.y + y - tip.getHeight() + 4);
	tip.show(p);
    }
    
    @Override
    public void hideTip() {
	// Nothing to hide before the first showTip has created the tip.
	if (tip == null) return ;
	tip.hide();
    }
    ToolTip tip;
}
