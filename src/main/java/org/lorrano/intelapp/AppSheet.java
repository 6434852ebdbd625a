package org.lorrano.intelapp;

/**
 * A sheet that the main window shows, one at a time (see MainWindow.changePanel).
 */
public interface AppSheet {

	/**
	 * Reloads what the sheet shows.
	 */
	void refresh();

	/**
	 * Called after the sheet was put into the window.
	 */
	void opened();

	/**
	 * Called before the sheet is taken out of the window.
	 *
	 * @return false to stay on this sheet
	 */
	boolean closed();

	void toFullScreen();

	void toWindow();
}
