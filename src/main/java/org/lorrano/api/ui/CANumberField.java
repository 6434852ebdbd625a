/*
 * Formatted text field for numbers that is right-aligned and selects all of its text when it gains
 * focus, so typing replaces the current value.
 */
package org.lorrano.api.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.text.JTextComponent;

public class CANumberField extends JFormattedTextField{

    public CANumberField(Format format){
		super(format);

        setHorizontalAlignment(RIGHT);

		// select all text when focus is gained
		addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent ev){
				((JTextComponent)ev.getSource()).selectAll();
			}
		});
    }
}
