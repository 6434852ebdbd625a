/*
 * Draws the most recent health reading of one data type as a wide strip, with up to three big
 * numbers and a short name and unit beside each. A caller first calls setType to choose the kind
 * of reading and clear the old one, then setValue with each new reading, which repaints.
 * paintComponent paints the stretched background and then picks a layout by the reading's runtime
 * type: blood pressure, weighing scale or fitness monitor. Each item in that layout is drawn only
 * when its getter returns non-null.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.component.ImagePanel;
import com.sk_jp.gui.component.StretchableImagePainter;
import com.sk_jp.image.UtilDraw;
import com.sk_jp.res.RES;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.WeighingScale;

class LatestArea extends ImagePanel {

	/**
	 * Background image stretched to the component's size; it is painted before the ImagePanel
	 * content on each paint.
	 */
	StretchableImagePainter backPainter = new StretchableImagePainter(RES.getImage("latest_back.png", true));
	/**
	 * The data class this strip currently shows; setValue checks readings against it.
	 */
	Class<? extends HealthcareData> type;
	/**
	 * Reading being shown; null leaves only the background drawn, since no instanceof branch below
	 * matches null.
	 */
	HealthcareData value;
	/**
	 * Horizontal base that each item's x position is added to, e.g. OX + 300 = 320 for systolic
	 * pressure and step count.
	 */
	static final int OX = 20;	// item-based offset-x
	static final int OY = 108;	// item-based offset-y

	LatestArea() {
		setPreferredSize(new Dimension(970, 75));
		setOpaque(false);
	}

	public void setType(Class<? extends HealthcareData> type) {
		this.type = type;
		// Clears the old reading through setValue; null skips the class check, so this always
		// succeeds and triggers a repaint.
		setValue(null);	// not exactly matched with new type
	}

	public void setValue(HealthcareData value) {
		// A non-null value is dropped silently, with no repaint, unless its runtime class is the
		// current type or a supertype of it. The type must be set before the first non-null value,
		// because isAssignableFrom throws on a null argument.
		if (value != null && !value.getClass().isAssignableFrom(type)) return;
		this.value = value;
		repaint();
	}

	static final Font FONT_N = new Font("メイリオ", Font.PLAIN, 20);
	static final Font FONT = new Font("メイリオ", Font.PLAIN, 44);
	static final Font FONT_U = new Font("メイリオ", Font.PLAIN, 12);
	static final Font FONT_U2 = new Font("メイリオ", Font.PLAIN, 7);
	/**
	 * Gap in pixels between the item name and the value, and between the value and its unit.
	 */
	static final int padding = 2;
	/**
	 * Baselines or tops used by UtilDraw: ny for the item name, vy for the value and uy for the
	 * unit, so all items in the strip line up.
	 */
	static final int ny = 32;
	static final int vy = 9;
	static final int uy = 42;
	static final int udx = 2;

	/**
	 * Formats a nullable Double and shows null as 0. With "#,###.##", 12345.678 becomes
	 * "12,345.68" and 60.0 becomes "60".
	 */
	private String format(NumberFormat f, Double v) {
		return f.format(v == null ? 0.0 : v.doubleValue());
	}

	protected void paintComponent(Graphics graphics) {
		// The background goes first so that the panel content and then the text are drawn on top
		// of it.
		backPainter.paint(this, graphics);
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D)graphics;
		// GASP antialiasing is set once here and applies to all text drawn below.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		g.setFont(FONT);
		// Used only for weight and the fitness values; the other items use the reading's own
		// formatted getters.
		NumberFormat format = new DecimalFormat("#,###.##");
		{
			if (value instanceof BloodPressure) {
				BloodPressure bp = (BloodPressure)value;
				if (bp.getSystolicBp() != null) {
					int x = OX + 300;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = bp.getFormattedSystolicBp();
					// Each item draws its value left-aligned at x, right-aligns its name so it
					// ends padding pixels before x, and left-aligns its unit padding pixels after
					// the value. The value's width is measured in FONT before the font changes, so
					// the unit follows the number whatever its length.
					UtilDraw.drawStringLeft(g, v, x, vy, 0, Main.BASE_COLOR);
					int w = g.getFontMetrics().stringWidth(v);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.sbp"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, RES.get("unit.sbp"), x + w + padding, uy);
				}
				if (bp.getDiastolicBp() != null) {
					int x = OX + 510;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = bp.getFormattedDiastolicBp();
					UtilDraw.drawStringLeft(g, v, x, vy, 0, Main.BASE_COLOR);
					int w = g.getFontMetrics().stringWidth(v);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.dbp"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, RES.get("unit.dbp"), x + w + padding, uy);
				}
				if (bp.getPulseRate() != null) {
					int x = OX + 726;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = bp.getFormattedPulseRate();
					UtilDraw.drawStringLeft(g, v, x, vy, 0, Main.BASE_COLOR);
					int w = g.getFontMetrics().stringWidth(v);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.pulseRate"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, RES.get("unit.pulseRate"), x + w + padding, uy);
				}
			}
		}
		{
			if (value instanceof WeighingScale) {
				WeighingScale weight = (WeighingScale)value;
				if (weight.getWeight() != null) {
					int x = OX + 305;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = format(format, weight.getWeight());
					UtilDraw.drawStringLeft(g, v, x, vy, 0, Main.BASE_COLOR);
					int w = g.getFontMetrics().stringWidth(v);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.weight"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, RES.get("unit.weight"), x + w + padding, uy);
				}
				if (weight.getPerOfFat() != null) {
					int x = OX + 512;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = weight.getFormattedPerOfFat();
					UtilDraw.drawStringLeft(g, v, x, vy, 0, Main.BASE_COLOR);
					int w = g.getFontMetrics().stringWidth(v);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.perOfFat"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, RES.get("unit.perOfFat"), x + w + padding, uy);
				}
				if (weight.getBmi() != null) {
					int x = OX + 706;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = weight.getFormattedBmi();
					UtilDraw.drawStringLeft(g, v, x, vy, 0, Main.BASE_COLOR);
					int w = g.getFontMetrics().stringWidth(v);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.bmi"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, RES.get("unit.bmi"), x + w + padding, uy);
				}
			}
		}
		{
			if (value instanceof FitnessMonitor) {
				FitnessMonitor fitness = (FitnessMonitor)value;
				if (fitness.getStepValue() != null) {
					int x = OX + 300;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = format(format, fitness.getStepValue());
					int w = g.getFontMetrics().stringWidth(v);
					// Step count width is capped at 180 pixels and passed to the size-adjusting
					// draw. The unit is placed from this capped width, so a long number cannot
					// push the unit into the next item.
					w = w > 180 ? 180 : w;
					UtilDraw.drawStringLeftAdjustSize(g, v, x, vy, w, 30, 0, Main.BASE_COLOR);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.fitnessStepValue"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, RES.get("unit.fitnessStepValue"), x + w + padding, uy);
				}
				if (fitness.getCalorieValue() != null) {
					int x = OX + 550;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = format(format, fitness.getCalorieValue());
					int w = g.getFontMetrics().stringWidth(v);
					// Calorie width is capped at 100 pixels because this item has less room before
					// distance at OX + 710. The unit text is a fixed literal, not a resource.
					w = w > 100 ? 100 : w;
					UtilDraw.drawStringLeftAdjustSize(g, v, x, vy, w, 30, 0, Main.BASE_COLOR);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.fitnessCalorieValue"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, "kcal", x + w + padding, uy);
				}
				if (fitness.getDistanceValue() != null) {
					int x = OX + 710;
					g.setFont(FONT);
					g.setColor(Main.BASE_COLOR);
					String v = format(format, fitness.getDistanceValue());
					int w = g.getFontMetrics().stringWidth(v);
					w = w > 160 ? 160 : w;
					UtilDraw.drawStringLeftAdjustSize(g, v, x, vy, w, 30, 0, Main.BASE_COLOR);
					// The width is measured again after drawing, with the font the graphics then
					// holds and without the 160 cap, and the "km" unit is placed after that
					// measurement.
					w = g.getFontMetrics().stringWidth(v);
					g.setFont(FONT_N);
					g.setColor(Main.ITEMNAME_COLOR);
					UtilDraw.drawStringRight(g, RES.get("typeName.short.fitnessDistanceValue"), x - padding, ny);
					g.setFont(FONT_U);
					UtilDraw.drawStringLeft(g, "km", x + w + padding, uy);
				}
			}
		}
	}
}
