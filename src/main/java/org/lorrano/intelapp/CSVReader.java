package org.lorrano.intelapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Value;

/**
 * Reads and writes records as CSV: a header "type,created,&lt;value keys&gt;", then one row per
 * record with its class name, its time as yyyy/MM/dd HH:mm:ss and its values.
 */
public class CSVReader {

	static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Reads what {@link #csv} writes. Each record is received now.
	 */
	public static List<HealthcareData> read(BufferedReader reader) throws IOException, ParseException, ReflectiveOperationException {
		List<HealthcareData> list = new ArrayList<HealthcareData>();
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		Timestamp now = new Timestamp(new Date().getTime());
		String line = reader.readLine();
		if (line == null) {
			return list;
		}
		String[] header = line.split(",", -1);
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			String[] cells = line.split(",", -1);
			HealthcareData data = (HealthcareData) Class.forName(cells[0]).getDeclaredConstructor().newInstance();
			data.setCreated(new Timestamp(format.parse(cells[1]).getTime()));
			data.setReceived(now);
			for (int i = 2; i < header.length && i < cells.length; i++) {
				Value v = data.get(header[i]);
				if (v != null && cells[i].length() > 0) {
					v.setValue(cells[i]);
				}
			}
			list.add(data);
		}
		return list;
	}

	/**
	 * Writes the records; the value columns are those of the first record.
	 */
	public static void csv(PrintWriter out, List<HealthcareData> list, boolean withHeader) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		List<String> keys = new ArrayList<String>();
		if (!list.isEmpty()) {
			keys.addAll(list.get(0).getValues().keySet());
		}
		if (withHeader) {
			out.print("type,created");
			for (String key : keys) {
				out.print("," + key);
			}
			out.println();
		}
		for (HealthcareData data : list) {
			out.print(data.getClass().getName() + "," + format.format(data.getCreated()));
			for (String key : keys) {
				Object value = data.getValue(key);
				out.print("," + (value == null ? "" : value));
			}
			out.println();
		}
	}
}
