package org.lorrano.intelapp.graph;

import com.sk_jp.res.RES;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Value;

/**
 * Time series graph of up to two items (graph0 on the left axis, graph1 on the right axis) over a
 * time window that ends at the moment of setAgo and moves back and forth by one span.
 */
public class HealthcareGraph {

	/**
	 * The items that can be drawn. BLOOD_PRESSURE draws systolic and diastolic together.
	 */
	public enum Type {
		BLOOD_PRESSURE("bloodPressure", Value.KEY_SYSTOLIC_BP, Value.KEY_DIASTOLIC_BP),
		PULSE_RATE(Value.KEY_PULSE_RATE),
		WEIGHT(Value.KEY_WEIGHT),
		PER_OF_FAT(Value.KEY_PERCENT_OF_BODY_FAT),
		BASAL_METABOLISM(Value.KEY_BASAL_METABOLISM),
		BODY_WATER_VOLUME(Value.KEY_BODY_WATER_VOLUME),
		MUSCLE_MASS(Value.KEY_MUSCLE_MASS_VALUE),
		BMI(Value.KEY_BMI),
		FITNESS_STEP_VALUE(Value.KEY_FITNESS_STEP_VALUE),
		FITNESS_CALORIE_VALUE(Value.KEY_FITNESS_CALORIE_VALUE),
		FITNESS_DISTANCE_VALUE(Value.KEY_FITNESS_DISTANCE_VALUE),
		FITNESS_FAT_BURNING_AMOUNT_VALUE(Value.KEY_FITNESS_FAT_BURNING_AMOUNT_VALUE);

		private final String resourceKey;
		private final String[] valueKeys;

		Type(String key) {
			this(key, key);
		}

		Type(String resourceKey, String... valueKeys) {
			this.resourceKey = resourceKey;
			this.valueKeys = valueKeys;
		}

		/**
		 * The key that "typeName." + key names in the resources, e.g. "weight".
		 */
		public String getResourceKey() {
			return resourceKey;
		}
	}

	/**
	 * One series slot: its item, its records and where its points were drawn in the last paint.
	 */
	public class Graph {
		private Type type;
		private List<HealthcareData> data = new ArrayList<HealthcareData>();
		private final List<Point> points = new ArrayList<Point>();
		private final List<HealthcareData> pointData = new ArrayList<HealthcareData>();
		private final Color color;

		Graph(Color color) {
			this.color = color;
		}

		public List<HealthcareData> getData() {
			return data;
		}

		public void setData(List<HealthcareData> data) {
			this.data = (data == null) ? new ArrayList<HealthcareData>() : data;
		}

		/**
		 * The record whose point was drawn nearest to x, y (within HIT_DISTANCE pixels) in the last
		 * paint, or null.
		 */
		public HealthcareData getDataContainsRealPoint(int x, int y) {
			HealthcareData found = null;
			double best = HIT_DISTANCE * HIT_DISTANCE;
			for (int i = 0; i < points.size(); i++) {
				double d = points.get(i).distanceSq(x, y);
				if (d <= best) {
					best = d;
					found = pointData.get(i);
				}
			}
			return found;
		}

		void clearPoints() {
			points.clear();
			pointData.clear();
		}
	}

	static final int HIT_DISTANCE = 6;
	static final int POINT_SIZE = 7;
	static final long HOUR = 3600 * 1000;
	static final long DAY = 24 * HOUR;

	static final Color COLOR_GRAPH0 = new Color(0x2F6FB7);
	static final Color COLOR_GRAPH1 = new Color(0xE07B28);
	static final Color COLOR_AXIS = new Color(0x808080);
	static final Color COLOR_GRID = new Color(0xD0D0D0);
	static final Color COLOR_TEXT = new Color(0x404040);
	static final Color COLOR_MARK = new Color(0xD03030);

	private final Graph graph0 = new Graph(COLOR_GRAPH0);
	private final Graph graph1 = new Graph(COLOR_GRAPH1);

	private long span;
	private long start;
	private long end;
	/** The moment of the last setAgo: the window cannot go later than this. */
	private long latest;

	private double sysMax;
	private double diaMax;
	private double bmiMax;
	private double bmiMin;
	private double markWeight;

	private Font font;
	private Rectangle graphRect = new Rectangle();

	public HealthcareGraph() {
		setAgo(92 * DAY);
	}

	public Graph getGraph0() {
		return graph0;
	}

	public Graph getGraph1() {
		return graph1;
	}

	/**
	 * @param type the item of the left series, or null for none
	 */
	public void setGraph0(Type type) {
		graph0.type = type;
		graph0.clearPoints();
	}

	/**
	 * @param type the item of the right series, or null for none
	 */
	public void setGraph1(Type type) {
		graph1.type = type;
		graph1.clearPoints();
	}

	public void setFont(Font font) {
		this.font = font;
	}

	//--- Time window --------------------------------------------------------

	/**
	 * Shows the span (milliseconds) that ends now.
	 */
	public void setAgo(long span) {
		this.span = span;
		latest = System.currentTimeMillis();
		end = latest;
		start = end - span;
	}

	public void prevPage() {
		start -= span;
		end -= span;
	}

	public void nextPage() {
		start += span;
		end += span;
	}

	/**
	 * True while records lie before the window.
	 */
	public boolean canPrev() {
		return hasDataBefore(graph0.data) || hasDataBefore(graph1.data);
	}

	private boolean hasDataBefore(List<HealthcareData> list) {
		for (HealthcareData d : list) {
			if (d.getCreated() != null && d.getCreated().getTime() < start)
				return true;
		}
		return false;
	}

	/**
	 * True while the window ends before the moment of setAgo.
	 */
	public boolean canNext() {
		return end < latest;
	}

	public Date getStartDate() {
		return new Date(start);
	}

	public Date getEndDate() {
		return new Date(end);
	}

	/**
	 * The x of the date in the last paint.
	 */
	public int getXByDate(Date date) {
		return graphRect.x + (int) Math.round((double) (date.getTime() - start) * graphRect.width / (end - start));
	}

	/**
	 * The plot area of the last paint.
	 */
	public Rectangle getGraphRect() {
		return new Rectangle(graphRect);
	}

	//--- Axis hints ---------------------------------------------------------

	/**
	 * Sets the axis hints and the target weight back to 0 (from the data) and forgets the points of
	 * the last paint.
	 */
	public void reset() {
		sysMax = 0;
		diaMax = 0;
		bmiMax = 0;
		bmiMin = 0;
		markWeight = 0;
		graph0.clearPoints();
		graph1.clearPoints();
	}

	/** A systolic value the blood pressure axis shows; 0 for the data alone. */
	public void setSysMax(double sysMax) {
		this.sysMax = sysMax;
	}

	/** A diastolic value the blood pressure axis shows; 0 for the data alone. */
	public void setDiaMax(double diaMax) {
		this.diaMax = diaMax;
	}

	/** A BMI the BMI axis shows; 0 for the data alone. */
	public void setBmiMax(double bmiMax) {
		this.bmiMax = bmiMax;
	}

	/** A BMI the BMI axis shows; 0 for the data alone. */
	public void setBmiMin(double bmiMin) {
		this.bmiMin = bmiMin;
	}

	/** The target weight drawn as a line on the weight series when above 0. */
	public void setMarkWeight(double markWeight) {
		this.markWeight = markWeight;
	}

	/**
	 * A copy for printing: the same items, data, window and settings; paging it leaves this graph
	 * as it is.
	 */
	public HealthcareGraph copy() {
		HealthcareGraph c = new HealthcareGraph();
		c.graph0.type = graph0.type;
		c.graph0.data = new ArrayList<HealthcareData>(graph0.data);
		c.graph1.type = graph1.type;
		c.graph1.data = new ArrayList<HealthcareData>(graph1.data);
		c.span = span;
		c.start = start;
		c.end = end;
		c.latest = latest;
		c.sysMax = sysMax;
		c.diaMax = diaMax;
		c.bmiMax = bmiMax;
		c.bmiMin = bmiMin;
		c.markWeight = markWeight;
		c.font = font;
		c.graphRect = new Rectangle(graphRect);
		return c;
	}

	//--- Paint --------------------------------------------------------------

	/**
	 * The value range and ticks of one series' axis.
	 */
	private static class Axis {
		double lo;
		double hi;
		double step;
		DecimalFormat format;

		Axis(double min, double max) {
			if (min > max) {
				// no value: an empty axis
				min = 0;
				max = 100;
			}
			if (min == max) {
				double pad = (min == 0) ? 1 : Math.abs(min) * 0.1;
				min -= pad;
				max += pad;
			}
			// 1, 2 or 5 times a power of ten, giving about five ticks
			double raw = (max - min) / 5;
			double pow = Math.pow(10, Math.floor(Math.log10(raw)));
			double n = raw / pow;
			step = ((n <= 1) ? 1 : (n <= 2) ? 2 : (n <= 5) ? 5 : 10) * pow;
			lo = Math.floor(min / step) * step;
			hi = Math.ceil(max / step) * step;
			int digits = (int) Math.max(0, -Math.floor(Math.log10(step)));
			StringBuilder pattern = new StringBuilder("#,##0");
			if (digits > 0) {
				pattern.append('.');
				for (int i = 0; i < digits; i++)
					pattern.append('0');
			}
			format = new DecimalFormat(pattern.toString());
		}

		int toY(double v, Rectangle r) {
			return r.y + r.height - (int) Math.round((v - lo) * r.height / (hi - lo));
		}

		List<Double> ticks() {
			List<Double> list = new ArrayList<Double>();
			int count = (int) Math.round((hi - lo) / step);
			for (int i = 0; i <= count; i++)
				list.add(lo + i * step);
			return list;
		}

		int labelWidth(FontMetrics fm) {
			int w = 0;
			for (double v : ticks())
				w = Math.max(w, fm.stringWidth(format.format(v)));
			return w;
		}
	}

	/**
	 * Draws axes with value and date labels, the series with points and lines, and a legend into
	 * the given area.
	 */
	public void paint(Graphics2D graphics, int x, int y, int w, int h) {
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setFont(font != null ? font : graphics.getFont());
			FontMetrics fm = g.getFontMetrics();
			int lineHeight = fm.getHeight();

			Axis axis0 = (graph0.type == null) ? null : createAxis(graph0);
			Axis axis1 = (graph1.type == null) ? null : createAxis(graph1);

			// plot area: a legend row on top, value labels at both sides, date labels below
			int left = ((axis0 == null) ? 0 : axis0.labelWidth(fm)) + 10;
			// room for half a date label at the right end
			DateFormat dateFormat = new SimpleDateFormat(span <= 2 * DAY ? "HH:mm" : span <= 184 * DAY ? "MM/dd" : "yy/MM/dd");
			int dateWidth = fm.stringWidth(dateFormat.format(new Date(end)));
			int right = Math.max(((axis1 == null) ? 0 : axis1.labelWidth(fm)) + 10, dateWidth / 2 + 2);
			int top = lineHeight + 8 + lineHeight / 2;
			int bottom = lineHeight + 6;
			graphRect = new Rectangle(x + left, y + top, Math.max(1, w - left - right), Math.max(1, h - top - bottom));
			Rectangle r = graphRect;

			// value grid and labels
			if (axis0 != null) {
				for (double v : axis0.ticks()) {
					int ty = axis0.toY(v, r);
					g.setColor(COLOR_GRID);
					g.drawLine(r.x, ty, r.x + r.width, ty);
					g.setColor(COLOR_TEXT);
					String s = axis0.format.format(v);
					g.drawString(s, r.x - 5 - fm.stringWidth(s), ty - lineHeight / 2 + fm.getAscent());
				}
			}
			if (axis1 != null) {
				for (double v : axis1.ticks()) {
					int ty = axis1.toY(v, r);
					g.setColor(COLOR_TEXT);
					g.drawString(axis1.format.format(v), r.x + r.width + 5, ty - lineHeight / 2 + fm.getAscent());
				}
			}
			paintDates(g, fm, r, dateFormat, dateWidth);

			// axes
			g.setColor(COLOR_AXIS);
			g.drawLine(r.x, r.y, r.x, r.y + r.height);
			g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
			g.drawLine(r.x, r.y + r.height, r.x + r.width, r.y + r.height);

			// series
			if (axis0 != null)
				paintSeries(g, graph0, axis0, r);
			if (axis1 != null)
				paintSeries(g, graph1, axis1, r);

			paintLegend(g, fm, x, y);
		} finally {
			g.dispose();
		}
	}

	/**
	 * The axis of a series: its values in the window and the hints that apply to its item.
	 */
	private Axis createAxis(Graph graph) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (HealthcareData d : graph.data) {
			if (!inWindow(d))
				continue;
			for (String key : graph.type.valueKeys) {
				Double v = d.getDoubleValue(key);
				if (v == null)
					continue;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		List<Double> hints = new ArrayList<Double>();
		if (graph.type == Type.BLOOD_PRESSURE) {
			hints.add(sysMax);
			hints.add(diaMax);
		} else if (graph.type == Type.BMI) {
			hints.add(bmiMax);
			hints.add(bmiMin);
		} else if (graph.type == Type.WEIGHT) {
			hints.add(markWeight);
		}
		for (double v : hints) {
			if (v > 0) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return new Axis(min, max);
	}

	private boolean inWindow(HealthcareData d) {
		if (d.getCreated() == null)
			return false;
		long t = d.getCreated().getTime();
		return t >= start && t <= end;
	}

	/**
	 * Vertical grid lines and date labels at steps that leave room for the labels; steps of a day
	 * or more start at local midnight.
	 */
	private void paintDates(Graphics2D g, FontMetrics fm, Rectangle r, DateFormat format, int dateWidth) {
		int maxLabels = Math.max(1, r.width / (dateWidth + 20));
		long[] steps = { HOUR, 2 * HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, DAY, 2 * DAY, 7 * DAY, 14 * DAY,
				28 * DAY, 56 * DAY, 91 * DAY, 182 * DAY, 364 * DAY };
		long step = steps[steps.length - 1];
		for (long s : steps) {
			if ((end - start) / s <= maxLabels) {
				step = s;
				break;
			}
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (step >= DAY)
			c.set(Calendar.HOUR_OF_DAY, 0);
		else
			c.set(Calendar.HOUR_OF_DAY, (int) (c.get(Calendar.HOUR_OF_DAY) / (step / HOUR) * (step / HOUR)));
		for (; c.getTimeInMillis() <= end; addStep(c, step)) {
			if (c.getTimeInMillis() < start)
				continue;
			int tx = getXByDate(c.getTime());
			g.setColor(COLOR_GRID);
			g.drawLine(tx, r.y, tx, r.y + r.height);
			g.setColor(COLOR_TEXT);
			String s = format.format(c.getTime());
			g.drawString(s, tx - fm.stringWidth(s) / 2, r.y + r.height + 3 + fm.getAscent());
		}
	}

	private static void addStep(Calendar c, long step) {
		if (step >= DAY)
			c.add(Calendar.DAY_OF_MONTH, (int) (step / DAY));
		else
			c.add(Calendar.HOUR_OF_DAY, (int) (step / HOUR));
	}

	/**
	 * Lines and points of the records in the window, oldest to newest; remembers each point for
	 * getDataContainsRealPoint. The second value of BLOOD_PRESSURE (diastolic) gets square points.
	 */
	private void paintSeries(Graphics2D g, Graph graph, Axis axis, Rectangle r) {
		graph.clearPoints();
		List<HealthcareData> list = new ArrayList<HealthcareData>();
		for (HealthcareData d : graph.data) {
			if (inWindow(d))
				list.add(d);
		}
		Collections.sort(list, HealthcareData.MEASURED_COMPARATOR);

		if (graph.type == Type.WEIGHT && markWeight > 0) {
			int my = axis.toY(markWeight, r);
			g.setColor(COLOR_MARK);
			g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f));
			g.drawLine(r.x, my, r.x + r.width, my);
		}

		g.setColor(graph.color);
		int half = POINT_SIZE / 2;
		for (int k = 0; k < graph.type.valueKeys.length; k++) {
			String key = graph.type.valueKeys[k];
			List<Point> line = new ArrayList<Point>();
			for (HealthcareData d : list) {
				Double v = d.getDoubleValue(key);
				if (v == null)
					continue;
				Point p = new Point(getXByDate(d.getCreated()), axis.toY(v, r));
				line.add(p);
				graph.points.add(p);
				graph.pointData.add(d);
			}
			g.setStroke(new BasicStroke(2f));
			for (int i = 1; i < line.size(); i++)
				g.drawLine(line.get(i - 1).x, line.get(i - 1).y, line.get(i).x, line.get(i).y);
			for (Point p : line) {
				if (k == 0)
					g.fillOval(p.x - half, p.y - half, POINT_SIZE, POINT_SIZE);
				else
					g.fillRect(p.x - half, p.y - half, POINT_SIZE, POINT_SIZE);
			}
		}
		g.setStroke(new BasicStroke(1f));
	}

	/**
	 * The names of the drawn items in their colours, on the row above the plot area.
	 */
	private void paintLegend(Graphics2D g, FontMetrics fm, int x, int y) {
		int lx = graphRect.x;
		int cy = y + 4 + fm.getHeight() / 2;
		for (Graph graph : new Graph[] { graph0, graph1 }) {
			if (graph.type == null)
				continue;
			g.setColor(graph.color);
			g.setStroke(new BasicStroke(2f));
			g.drawLine(lx, cy, lx + 20, cy);
			g.fillOval(lx + 10 - POINT_SIZE / 2, cy - POINT_SIZE / 2, POINT_SIZE, POINT_SIZE);
			String name = RES.get("typeName." + graph.type.getResourceKey());
			g.setColor(COLOR_TEXT);
			g.drawString(name, lx + 26, cy - fm.getHeight() / 2 + fm.getAscent());
			lx += 26 + fm.stringWidth(name) + 24;
		}
		g.setStroke(new BasicStroke(1f));
	}

	//--- Fitness ------------------------------------------------------------

	/**
	 * Sums fitness records per local calendar day: one record per day, of the same class as the
	 * day's records, created at that day's midnight, newest first; calories turned from cal into
	 * kcal and distance from m into km.
	 */
	public static List<HealthcareData> adjustFitnessData(List<HealthcareData> list) {
		Map<Long, FitnessMonitor> days = new TreeMap<Long, FitnessMonitor>(Collections.reverseOrder());
		Map<Long, double[]> sums = new TreeMap<Long, double[]>();
		Calendar c = Calendar.getInstance();
		for (HealthcareData d : list) {
			if (d.getCreated() == null)
				continue;
			FitnessMonitor f = (FitnessMonitor) d;
			c.setTime(f.getCreated());
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			Long day = c.getTimeInMillis();
			if (!days.containsKey(day)) {
				FitnessMonitor sum;
				try {
					sum = f.getClass().getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				sum.setCreated(new Timestamp(day));
				days.put(day, sum);
				sums.put(day, new double[4]);
			}
			double[] s = sums.get(day);
			s[0] += zeroIfNull(f.getStepValue());
			s[1] += zeroIfNull(f.getCalorieValue());
			s[2] += zeroIfNull(f.getDistanceValue());
			s[3] += zeroIfNull(f.getFatBurningAmountValue());
		}
		List<HealthcareData> result = new ArrayList<HealthcareData>();
		for (Map.Entry<Long, FitnessMonitor> e : days.entrySet()) {
			FitnessMonitor f = e.getValue();
			double[] s = sums.get(e.getKey());
			f.setStepValue(s[0]);
			f.setCalorieValue(s[1] / 1000);
			f.setDistanceValue(s[2] / 1000);
			f.setFatBurningAmountValue(s[3]);
			result.add(f);
		}
		return result;
	}

	private static double zeroIfNull(Double v) {
		return (v == null) ? 0 : v;
	}
}
