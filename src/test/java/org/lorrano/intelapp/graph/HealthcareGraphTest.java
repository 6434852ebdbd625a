/*
 * Checks HealthcareGraph's paging over a time window, its hit test on painted points and its daily
 * summing of fitness records. Records are built at fixed offsets before now, so the window's
 * edges, and which records fall before them, follow from those offsets.
 */
package org.lorrano.intelapp.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk_jp.res.RES;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.intelapp.data.FitnessMonitorSub;

class HealthcareGraphTest {

	static final long DAY = HealthcareGraph.DAY;

	/**
	 * A reading taken ago milliseconds before now, with systolic and diastolic only.
	 */
	static BloodPressure bp(long ago, double sys, double dia) {
		BloodPressure d = new BloodPressure();
		d.setCreated(new Timestamp(System.currentTimeMillis() - ago));
		d.setSystolicBp(sys);
		d.setDiastolicBp(dia);
		return d;
	}

	@Test
	void pagesBackUntilNoRecordLiesBeforeAndForwardUntilNow() {
		HealthcareGraph graph = new HealthcareGraph();
		graph.getGraph0().setData(Arrays.<HealthcareData>asList(bp(DAY, 120, 80), bp(10 * DAY, 130, 85)));
		graph.setAgo(7 * DAY);
		// With a 7-day window ending now, the record from 10 days ago lies before it, so there is
		// a page back; nothing can come after now.
		assertTrue(graph.canPrev());
		assertFalse(graph.canNext());

		graph.prevPage();
		// One page back starts 14 days ago, with a second of slack for the clock, and keeps the
		// 7-day span; the 10-day record is now inside, with none before it.
		assertEquals(14 * DAY, System.currentTimeMillis() - graph.getStartDate().getTime(), 1000);
		assertEquals(7 * DAY, graph.getEndDate().getTime() - graph.getStartDate().getTime());
		assertFalse(graph.canPrev());
		assertTrue(graph.canNext());

		graph.nextPage();
		assertTrue(graph.canPrev());
		assertFalse(graph.canNext());
	}

	@Test
	void hitTestFindsTheRecordDrawnAtAPointAndNothingElsewhere() {
		// RES is set up here because this test paints the graph.
		RES.init("resources", "/res/images/", "/res/sounds/");
		BloodPressure inside = bp(2 * DAY, 120, 80);
		BloodPressure before = bp(9 * DAY, 150, 95);
		HealthcareGraph graph = new HealthcareGraph();
		graph.setGraph0(HealthcareGraph.Type.BLOOD_PRESSURE);
		graph.getGraph0().setData(Arrays.<HealthcareData>asList(inside, before));
		graph.setAgo(7 * DAY);

		BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Painting into a 600 by 400 image lays out the plot area and the points the hit test
		// reads back.
		graph.paint(g, 0, 0, 600, 400);
		g.dispose();

		// along the record's x: its systolic and diastolic points, apart; nothing beside them
		List<Integer> hits = hitsAt(graph, graph.getXByDate(inside.getCreated()), inside);
		// The hits at the record's x span more than two hit distances plus one, so they form two
		// separate points, not one band.
		assertTrue(hits.get(hits.size() - 1) - hits.get(0) > 2 * HealthcareGraph.HIT_DISTANCE + 1, "two points apart");
		assertTrue(hitsAt(graph, graph.getXByDate(inside.getCreated()) + 20, null).isEmpty());
		// the record before the window was not drawn
		assertTrue(hitsAt(graph, graph.getXByDate(before.getCreated()), null).isEmpty());
	}

	/** The y values down the plot area at x where graph0 gives a record; each must be expected. */
	static List<Integer> hitsAt(HealthcareGraph graph, int x, HealthcareData expected) {
		// Scans every y of the plot rectangle, bottom edge included; any record found must be the
		// expected one, so passing null demands no hit at all, and the hits come back in rising y.
		Rectangle r = graph.getGraphRect();
		List<Integer> hits = new ArrayList<Integer>();
		for (int y = r.y; y <= r.y + r.height; y++) {
			HealthcareData d = graph.getGraph0().getDataContainsRealPoint(x, y);
			if (d != null) {
				assertSame(expected, d);
				hits.add(y);
			}
		}
		return hits;
	}

	static FitnessMonitor fitness(Calendar c, int daysAgo, int hour, double steps, double cal, double m) {
		// Works on a clone so the caller's calendar stays at midnight; minutes and seconds come
		// from it, so each record sits on the full hour.
		Calendar t = (Calendar) c.clone();
		t.add(Calendar.DAY_OF_MONTH, -daysAgo);
		t.set(Calendar.HOUR_OF_DAY, hour);
		FitnessMonitor f = new FitnessMonitorSub();
		f.setCreated(new Timestamp(t.getTimeInMillis()));
		f.setStepValue(steps);
		f.setCalorieValue(cal);
		f.setDistanceValue(m);
		return f;
	}

	@Test
	void adjustFitnessDataSumsEachDayInKcalAndKm() {
		Calendar midnight = Calendar.getInstance();
		midnight.set(2024, Calendar.MARCH, 10, 0, 0, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		List<HealthcareData> list = Arrays.<HealthcareData>asList(
				fitness(midnight, 1, 10, 1000, 40000, 700),
				fitness(midnight, 0, 9, 500, 20000, 350),
				fitness(midnight, 1, 23, 2000, 80000, 1400));

		// Yesterday's 10 and 23 o'clock records, 1000 and 2000 steps, 40000 and 80000 cal, 700 and
		// 1400 m, should merge into one day; today's 9 o'clock record stays alone.
		List<HealthcareData> days = HealthcareGraph.adjustFitnessData(list);

		assertEquals(2, days.size());
		// The newest day comes first in the result.
		FitnessMonitor today = (FitnessMonitor) days.get(0);
		FitnessMonitor yesterday = (FitnessMonitor) days.get(1);
		assertEquals(FitnessMonitorSub.class, yesterday.getClass());
		// Each day's record is dated at that day's midnight.
		assertEquals(midnight.getTimeInMillis(), today.getCreated().getTime());
		midnight.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(midnight.getTimeInMillis(), yesterday.getCreated().getTime());
		// 1000 + 2000 steps give 3000; 120000 cal divided by 1000 gives 120 kcal; 2100 m gives 2.1
		// km.
		assertEquals(3000, yesterday.getStepValue(), 1e-9);
		assertEquals(120, yesterday.getCalorieValue(), 1e-9);
		assertEquals(2.1, yesterday.getDistanceValue(), 1e-9);
		assertEquals(500, today.getStepValue(), 1e-9);
	}
}
