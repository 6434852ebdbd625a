/*
 * A scrollable text area that listens to a data reader and writes one line for each received item
 * and each error.
 */
package org.lorrano.api.ui;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.lorrano.api.framework.HealthcareDataReader;
import org.lorrano.api.framework.data.HealthcareData;

public class LogArea extends JScrollPane implements HealthcareDataReader.Listener {
	public LogArea() {
		super(new JTextArea(40, 20));
	}
	public JTextArea getView() {
		return (JTextArea)getViewport().getView();
	}
	@Override
	public boolean receiveData(List<HealthcareData> list) {
		for (HealthcareData d: list) {
			log("recieved: "+d);
		}
		// Reports true for every batch, whatever it contains.
		return true;
	}

	@Override
	public void receiveError(Exception e) {
		log("exception occured: "+e);
	}
	
	/**
	 * The trailing newline makes each call one line.
	 */
	public void log(String s) {
		getView().append(s);
		getView().append("\n");
	}
}
