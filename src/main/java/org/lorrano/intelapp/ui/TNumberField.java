package org.lorrano.intelapp.ui;

import java.text.Format;

import org.lorrano.api.ui.CANumberField;

/**
 * Right-aligned number field of the given width in columns, formatting its value with the format.
 */
public class TNumberField extends CANumberField {

	public TNumberField(int columns, Format format) {
		super(format);
		setColumns(columns);
	}
}
