package org.lorrano.api.ui;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Toggle button drawn only through its icons and text, with no border, fill or focus mark.
 */
public class TabButton extends JToggleButton{

    /**
     * @param icon
     * @param selectedIcon
     * @param rolloverIcon
     */
    public TabButton(Icon icon, Icon selectedIcon, Icon rolloverIcon){
        // The selected icon is also used as the pressed icon, so a press already looks selected.
        this(null, icon, selectedIcon, selectedIcon, rolloverIcon, null, null);
    }
    /**
     * @param icon
     * @param pressedIcon
     * @param selectedIcon
     * @param rolloverIcon
     * @param disabledIcon
     */
    public TabButton(Icon icon, Icon pressedIcon, Icon selectedIcon, Icon rolloverIcon, Icon disabledIcon){
        this(null, icon, pressedIcon, selectedIcon, rolloverIcon, null, disabledIcon);
    }
    /**
     * @param label
     * @param icon
     * @param selectedIcon
     * @param rolloverIcon
     */
    public TabButton(String label, Icon icon, Icon selectedIcon, Icon rolloverIcon){
        this(label, icon, selectedIcon, selectedIcon, rolloverIcon, null, null);
    }
    /**
     * @param label
     * @param icon
     * @param pressedIcon
     * @param selectedIcon
     * @param rolloverIcon
     * @param rolloverSelectedIcon 
     * @param disabledIcon
     */
    public TabButton(String label, Icon icon, Icon pressedIcon, Icon selectedIcon, Icon rolloverIcon,Icon rolloverSelectedIcon, Icon disabledIcon){
        // All icon setters accept null, which leaves that state on the normal icon.
        super(label, icon);
        // appearance
        setOpaque(false);
		setBorder(null);
        setBorderPainted(false);
		setContentAreaFilled(false);
        setFocusPainted(false);
        // Centred positions lay the label over the icon rather than beside it.
        setHorizontalTextPosition(CENTER);
        setVerticalTextPosition(CENTER);

        // icon
        setPressedIcon(pressedIcon);
        setSelectedIcon(selectedIcon);
        setRolloverIcon(rolloverIcon);
        setRolloverSelectedIcon(rolloverSelectedIcon);
        setDisabledIcon(disabledIcon);
    }

    /**
     * Text-only variant; it keeps the default text positions and icons.
     */
    public TabButton(String label){
        super(label);
        // appearance
        setOpaque(false);
		setBorder(null);
        setBorderPainted(false);
		setContentAreaFilled(false);
        setFocusPainted(false);
    }
}
