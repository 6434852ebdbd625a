/*
 * Shows a user's stored health readings as one table per measurement type, stacked in a CardLayout
 * and switched by the type's simple name. The parent UserMainPanel drives it through showTab and
 * refresh. refresh pulls the current user's records of the current type from
 * Main.INSTANCE.getData, loads them into that type's TablePane and reports the first record to the
 * parent as the latest reading. The check-all box, delete and add buttons act only on the table
 * for currentType, so showTab must set that type before they can act on another one.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.PropertySheetLayout;
import com.sk_jp.gui.component.ImagePanel;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;
import com.sk_jp.util.Util;
import com.sk_jp.util.UtilDate;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Thermometer;
import org.lorrano.api.framework.data.WeighingScale;
import org.lorrano.intelapp.data.FitnessMonitorSub;
import org.lorrano.intelapp.graph.HealthcareGraph;
import org.lorrano.intelapp.ui.MessageBox;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TCheckBox;
import org.lorrano.intelapp.ui.TLabel;
import org.lorrano.intelapp.ui.TNumberField;
import org.lorrano.intelapp.ui.TTextField;

public class UserTablePanel extends ImagePanel implements
		UserMainPanel.InnerPanel {
	UserMainPanel parent;
	/**
	 * One TablePane per data class, filled only in the constructor. currentTable and refresh look
	 * tables up by currentType, so a type that is not one of these keys gets null back from the
	 * map.
	 */
	Map<Class<? extends HealthcareData>, TablePane> prevDataTables = new HashMap<Class<? extends HealthcareData>, TablePane>();
	CardLayout cardLayout ;
	JPanel tableArea ;
	JCheckBox check;
	JButton delButton;
	JButton addButton;
	JButton toGraphButton;
	
	/**
	 * Starts as BloodPressure. showTab replaces it, and every button handler reads it when it
	 * runs.
	 */
	Class<? extends HealthcareData> currentType ;
	
	public UserTablePanel(UserMainPanel parentSheet) {
		this.prevDataTables.put(BloodPressure.class,
				new TablePane(BloodPressure.class));
		this.prevDataTables.put(WeighingScale.class,
				new TablePane(WeighingScale.class));
		// The fitness table is keyed by FitnessMonitorSub, not FitnessMonitor. refresh and
		// showAddDataDialog test with FitnessMonitor.isAssignableFrom, so this subtype still takes
		// the fitness branches, and its card is named "FitnessMonitorSub".
		this.prevDataTables.put(FitnessMonitorSub.class,
				new TablePane(FitnessMonitorSub.class));
		this.prevDataTables.put(Thermometer.class,
				new TablePane(Thermometer.class));
		this.cardLayout=new CardLayout();
		this.tableArea = new JPanel(this.cardLayout);
		this.check = new TCheckBox(RES.get("table.checkAll"));
		this.delButton = new TButton(RES.get("table.button.delete"), null, "button04");
		this.addButton = new TButton(RES.get("table.button.add"), null, "button04");
		this.toGraphButton = new TButton(RES.get("label.toGraph"), null, "button05_1");
		
		this.currentType = BloodPressure.class;
		
		this.parent = parentSheet;
		this.check.setForeground(Color.WHITE);

		this.tableArea.setOpaque(false);

		// Each card is registered under its type's simple name. refresh and showTab switch cards
		// by the same getSimpleName string, so the two naming schemes must stay identical.
		for (Class<? extends HealthcareData> type : prevDataTables.keySet()) {
			this.tableArea.add(this.prevDataTables.get(type), type.getSimpleName());
		}
		
		this.check.setToolTipText(RES.get("tip.table.checkAll"));
		// Copies the box's state onto the selected flag of every row in the visible table only. It
		// then fires a data-changed event so the rendered rows pick up the new flags. refresh
		// unticks the box after each reload.
		this.check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (HealthcareData d : UserTablePanel.this.currentTable().model.getData()) {
					d.getUserAttributes().setSelected(
							UserTablePanel.this.check.isSelected());
				}
				UserTablePanel.this.currentTable().model
						.fireTableDataChanged();
			}
		});

		this.delButton.setToolTipText(RES.get("tip.table.delete")) ;
		// Delete runs deleteSelected, which acts on whatever rows are flagged in the current
		// table.
		this.delButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteSelected();
				}
			});
		
		this.addButton.setToolTipText(RES.get("tip.table.add")) ;
		this.addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showAddDataDialog();
			}
		});
		
		this.toGraphButton.setHorizontalTextPosition(SwingConstants.LEFT);
		this.toGraphButton.setToolTipText(RES.get("tip.button.toGraph")) ;
		// The graph button hands control back to the parent panel and does nothing to the table
		// itself.
		this.toGraphButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parent.toGraph() ;
			}
		});
		
		// The table area sits at the top. The check box, delete and add buttons are anchored to
		// the bottom-left corner, and the graph button to the bottom-right corner.
		this.add(new XYPanel.P[] {
				new XYPanel.P(this.tableArea, 0, 0, 0, 70, true),
				new XYPanel.P(this.toGraphButton, 0, 0, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.SOUTH,196,61),
				new XYPanel.P(this.check, 3, 14, AnchorXYLayout.Constraints.HAnchor.WEST,
						AnchorXYLayout.Constraints.VAnchor.SOUTH),
			    new XYPanel.P(this.delButton, 176, 0, AnchorXYLayout.Constraints.HAnchor.WEST, AnchorXYLayout.Constraints.VAnchor.SOUTH,161,59),
			    new XYPanel.P(this.addButton, 346, 0, AnchorXYLayout.Constraints.HAnchor.WEST, AnchorXYLayout.Constraints.VAnchor.SOUTH,161,59) });
		
	}

	/**
	 * Passes reload straight through to Main.INSTANCE.getData, then loads the list into the
	 * current table. The latest reading given to the parent is element 0 of the list, or null when
	 * the list is empty. For fitness types, the list first goes through
	 * HealthcareGraph.adjustFitnessData and element 0 of that result is used, while the table
	 * still shows the unadjusted list.
	 */
	@Override
	public void refresh(boolean reload) {
		List<HealthcareData> list = Main.INSTANCE.getData(
				Main.INSTANCE.currentUser.getName(), this.currentType, reload);
		this.prevDataTables.get(this.currentType).refresh(list);
		List<HealthcareData> forLatestData = list ;
		
		if(FitnessMonitor.class.isAssignableFrom(this.currentType)){
			    forLatestData = HealthcareGraph.adjustFitnessData(list);
		}

		parent.setLatestData(forLatestData.size()==0?null:forLatestData.get(0));
		// Rows were just replaced, so the check-all box is reset to match rows that carry no
		// selection from this panel.
		this.check.setSelected(false);
		this.cardLayout.show(this.tableArea,this.currentType.getSimpleName()) ;
	}

	/**
	 * currentType must be assigned before refresh, because refresh reads it to choose the data,
	 * the table and the card.
	 */
	@Override
	public void showTab(Class<? extends HealthcareData> type) {
		this.currentType = type ;
		this.refresh(false);
		this.cardLayout.show(this.tableArea,type.getSimpleName()) ;
	}

	public TablePane currentTable() {
		return this.prevDataTables.get(this.currentType) ;
	}

	/**
	 * An empty selection only raises an alert. After the user confirms, the same list is removed
	 * from the data manager twice, through removeRecieved and then removeByUser for the current
	 * user. Only then are the rows dropped from the table model and cacheDeleteLatest called, so
	 * the table is never reloaded here.
	 */
	private void deleteSelected() {
		List<HealthcareData> list = this.currentTable().model.getSelectedData();
		if (list.isEmpty()) {
			Main.alert(RES.get("error.table.noSelect"));
			return;
		}
		if(Main.confirm(RES.get("message.confirm.table.del"))){
		Main.INSTANCE.dataManager.removeRecieved(list);
		Main.INSTANCE.dataManager.removeByUser(
				Main.INSTANCE.currentUser.getName(), list);
		this.currentTable().model.removeSelectedData(); // delete selected data list ;
		Main.INSTANCE.cacheDeleteLatest();
		}
	}

	/**
	 * Builds a modal form with OK and cancel buttons. It has date and time fields prefilled with
	 * the current moment, plus extra rows chosen by currentType. A validator checks the required
	 * values and the timestamp before OK is accepted. If OK is pressed, one new record is built
	 * from the fields and handed to Main.INSTANCE.addData.
	 */
	private void showAddDataDialog() {
		// Holds at most one record, the one built when the dialog returns 1.
		List<HealthcareData> list = new ArrayList<HealthcareData>();
		MessageBox w = MessageBox.createWithButton(Main.INSTANCE.mainWindow, RES.get("ok"), RES.get("cancel"));
		final Font UNIT_FONT = new Font("メイリオ", Font.PLAIN, 18);
		w.add(new TLabel(RES.get("addData.label")), BorderLayout.NORTH);

		// Each measurement row adds three cells in order: a name label, a number field, and a unit
		// label placed with the "r" constraint.
		JPanel p = new JPanel(new PropertySheetLayout(4, 2));
		w.add(p, BorderLayout.CENTER);
		p.setOpaque(false);

		JLabel l;

		p.add(l = new TLabel(RES.get("addData.date")));
		l.setForeground(Main.ITEMNAME_COLOR);
		final TTextField dateField = new TTextField();
		dateField.setToolTipText(RES.get("tip.table.add.date"));
		dateField.setText(UtilDate.formatDate(new Date()));
		p.add(dateField);

		p.add(l = new TLabel(RES.get("addData.time")));
		l.setForeground(Main.ITEMNAME_COLOR);
		final TTextField timeField = new TTextField();
		timeField.setToolTipText(RES.get("tip.table.add.time"));
		// Time uses HH:mm:ss. Both fields are later joined as "date time" and parsed by
		// UtilDate.parse.
		timeField.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
		p.add(timeField);

		// The three type checks are separate ifs, and showCenter is called only inside them. A
		// currentType matching none of them builds the form but never shows it or adds anything.
		if (BloodPressure.class.isAssignableFrom(currentType)) {
			p.add(l = new TLabel(RES.get("typeName.sbp") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField sbp = new TNumberField(3, new DecimalFormat("###"));
			p.add(sbp);
			// Required fields show their unit followed by a red "required" marker, written as HTML
			// label text.
			p.add(l = new TLabel("<html>" + RES.get("unit.sbp") + "&nbsp;&nbsp;<font color='red'>" + RES.get("setting.required") + "</font>"), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			p.add(l = new TLabel(RES.get("typeName.dbp") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField dbp = new TNumberField(3, new DecimalFormat("###"));
			p.add(dbp);
			p.add(l = new TLabel("<html>" + RES.get("unit.dbp") + "&nbsp;&nbsp;<font color='red'>" + RES.get("setting.required") + "</font>"), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			p.add(l = new TLabel(RES.get("typeName.pulseRate") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField pulseRate = new TNumberField(3, new DecimalFormat("###"));
			p.add(pulseRate);
			p.add(l = new TLabel("<html>" + RES.get("unit.pulseRate") + "&nbsp;&nbsp;<font color='red'>" + RES.get("setting.required") + "</font>"), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);
			// Checks run in a fixed order: systolic, diastolic, pulse, then the timestamp. The
			// first failure shows its alert and returns false, so one attempt reports at most one
			// problem.
			w.setValidator(new MessageBox.Validator() {

				@Override
				public boolean isValid(MessageBox w) {
					if (Util.toDouble(sbp.getText(), 0) == 0) {
						Main.alert(RES.get("error.table.required.sbp"));
						return false;
					}
					if (Util.toDouble(dbp.getText(), 0) == 0) {
						Main.alert(RES.get("error.table.required.dbp"));
						return false;
					}
					if (Util.toDouble(pulseRate.getText(), 0) == 0) {
						Main.alert(RES.get("error.table.required.pulseRate"));
						return false;
					}
					// datetime check
					try {
						// before() is true only when the entered moment is later than now, so a
						// timestamp equal to now passes. Text that UtilDate.parse cannot read
						// throws, and the catch below turns that into the same illegal-date alert.
						if (new Date()
								.before(UtilDate.parse(dateField.getText() + " " + timeField.getText()))) {
							Main.alert(RES.get("error.table.illegalDate"));
							return false;
						}
					} catch (Exception e) {
						Main.alert(RES.get("error.table.illegalDate"));
						return false;
					}

					return true;
				}

			});

			// Only a return value of 1 from showCenter creates a record. Any other result discards
			// the form.
			if (w.showCenter() == 1) {
				BloodPressure data = new BloodPressure();
				// The same date-time string is parsed a second time here, after the validator has
				// already accepted it.
				Timestamp date = new Timestamp(UtilDate.parse(dateField.getText() + " " + timeField.getText()).getTime());
				data.setCreated(date);
				data.setSystolicBp(Util.toDouble(sbp.getText(), 0));
				data.setDiastolicBp(Util.toDouble(dbp.getText(), 0));
				// Every blood pressure value was checked to be non-zero, so all three stored
				// numbers come straight from the fields.
				data.setPulseRate(Util.toDouble(pulseRate.getText(), 0));
				list.add(data);
				Main.INSTANCE.addData(list);
			}
		}

		if (WeighingScale.class.isAssignableFrom(currentType)) {
			p.add(l = new TLabel(RES.get("typeName.weight") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			// Weight is the only required field for this type. Fat percentage, basal metabolism,
			// body water and muscle mass are stored as 0 when left blank.
			final TNumberField weight = new TNumberField(4, new DecimalFormat("###.#"));
			p.add(weight);
			p.add(l = new TLabel("<html>" + RES.get("unit.weight") + "&nbsp;&nbsp;<font color='red'>" + RES.get("setting.required") + "</font>"), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			p.add(l = new TLabel(RES.get("typeName.perOfFat") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField perOfFat = new TNumberField(3, new DecimalFormat("##.#"));
			p.add(perOfFat);
			p.add(l = new TLabel(RES.get("unit.perOfFat")), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			p.add(l = new TLabel(RES.get("typeName.basalMetabolism") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField basalMetabolism = new TNumberField(5, new DecimalFormat("####.#"));
			p.add(basalMetabolism);
			p.add(l = new TLabel(RES.get("unit.basalMetabolism")), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			p.add(l = new TLabel(RES.get("typeName.bodyWaterVolume") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField bodyWaterVolume = new TNumberField(4, new DecimalFormat("###.#"));
			p.add(bodyWaterVolume);
			p.add(l = new TLabel(RES.get("unit.bodyWaterVolume")), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			p.add(l = new TLabel(RES.get("typeName.muscleMassValue") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField muscleMassValue = new TNumberField(4, new DecimalFormat("###.#"));
			p.add(muscleMassValue);
			p.add(l = new TLabel(RES.get("unit.muscleMassValue")), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			w.setValidator(new MessageBox.Validator() {

				@Override
				public boolean isValid(MessageBox w) {
					// Only weight is checked here. The optional fields are not validated and fall
					// back to 0 when the record is built.
					if (Util.toDouble(weight.getText(), 0) == 0) {
						Main.alert(RES.get("error.table.required.weight"));
						return false;
					}

					// datetime check
					try {
						if (new Date().before(UtilDate.parse(dateField.getText() + " " + timeField.getText()))) {
							Main.alert(RES.get("error.table.illegalDate"));
							return false;
						}
					} catch (Exception e) {
						Main.alert(RES.get("error.table.illegalDate"));
						return false;
					}

					return true;
				}
			});

			if (w.showCenter() == 1) {
				WeighingScale data = new WeighingScale();
				Timestamp date = new Timestamp(UtilDate.parse(dateField.getText() + " " + timeField.getText()).getTime());
				data.setCreated(date);
				// Height is taken from the current user's profile rather than from the form.
				data.setHeight(Main.INSTANCE.currentUser.getHeight());
				data.setWeight(Util.toDouble(weight.getText(), 0));
				data.setPerOfFat(Util.toDouble(perOfFat.getText(), 0));
				data.setBasalMetabolism(Util.toDouble(basalMetabolism.getText(), 0));
				data.setBodyWaterVolume(Util.toDouble(bodyWaterVolume.getText(), 0));
				data.setMuscleMassValue(Util.toDouble(muscleMassValue.getText(), 0));
				list.add(data);
				Main.INSTANCE.addData(list);
			}
		}

		// In this panel the current type here is FitnessMonitorSub, which passes this
		// FitnessMonitor check.
		if (FitnessMonitor.class.isAssignableFrom(currentType)) {
			p.add(l = new TLabel(RES.get("typeName.fitnessStepValue") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			// Step count is the only required fitness value. Calories, distance and fat burning
			// fall back to 0 when blank.
			final TNumberField step = new TNumberField(6, new DecimalFormat("###.#"));
			p.add(step);
			p.add(l = new TLabel("<html>" + RES.get("unit.fitnessStepValue") + "&nbsp;&nbsp;<font color='red'>" + RES.get("setting.required") + "</font>"), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);
			p.add(l = new TLabel(RES.get("typeName.fitnessCalorieValue") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField calorie = new TNumberField(4, new DecimalFormat("##.#"));
			p.add(calorie);
			p.add(l = new TLabel(RES.get("unit.fitnessCalorieValue")), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			p.add(l = new TLabel(RES.get("typeName.fitnessDistanceValue") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField distance = new TNumberField(5, new DecimalFormat("####.#"));
			p.add(distance);
			p.add(l = new TLabel(RES.get("unit.fitnessDistanceValue")), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);
			p.add(l = new TLabel(RES.get("typeName.fitnessFatBurningAmountValue") + ":"));
			l.setForeground(Main.ITEMNAME_COLOR);
			final TNumberField fatBurning = new TNumberField(5, new DecimalFormat("####.#"));
			p.add(fatBurning);
			p.add(l = new TLabel(RES.get("unit.fitnessFatBurningAmountValue")), "r");
			l.setForeground(Main.ITEMNAME_COLOR);
			l.setFont(UNIT_FONT);
			l.setVerticalAlignment(SwingConstants.BOTTOM);

			w.setValidator(new MessageBox.Validator() {

				@Override
				public boolean isValid(MessageBox w) {
					if (Util.toDouble(step.getText(), 0) == 0) {
						Main.alert(RES.get("error.table.required.fitnessStepValue"));
						return false;
					}

					// datetime check
					try {
						if (new Date().before(UtilDate.parse(dateField.getText() + " " + timeField.getText()))) {
							Main.alert(RES.get("error.table.illegalDate"));
							return false;
						}
					} catch (Exception e) {
						Main.alert(RES.get("error.table.illegalDate"));
						return false;
					}

					return true;
				}
			});

			if (w.showCenter() == 1) {
				// The record is created as FitnessMonitorSub, the same class the fitness table is
				// keyed by in prevDataTables.
				FitnessMonitor data = new FitnessMonitorSub();
				Timestamp date = new Timestamp(UtilDate.parse(dateField.getText() + " " + timeField.getText()).getTime());
				data.setCreated(date);
				data.setStepValue(Util.toDouble(step.getText(), 0));
				data.setCalorieValue(Util.toDouble(calorie.getText(), 0));
				data.setDistanceValue(Util.toDouble(distance.getText(), 0));
				data.setFatBurningAmountValue(Util.toDouble(fatBurning.getText(), 0));
				list.add(data);
				Main.INSTANCE.addData(list);
			}
		}

	}
}
