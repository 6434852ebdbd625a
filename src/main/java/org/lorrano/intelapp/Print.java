/*
 * Renders a single page that shows a healthcare graph in its top half and a grid of that graph's
 * records in its bottom half, and uses that page both for printing and for an on-screen preview.
 * The class acts as its own Pageable and Printable, so a PrinterJob asks it for one page, one
 * shared PageFormat and itself as the renderer. setGraph must run before print, because every
 * drawing step reads the graph field. showPreview builds a dialog whose preview panel calls print
 * directly, and whose Print button hands the same PrinterJob to the printing system.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.UtilGUI;
import com.sk_jp.image.UtilDraw;
import com.sk_jp.image.UtilImage;
import com.sk_jp.res.RES;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Value;
import org.lorrano.intelapp.graph.HealthcareGraph;
import org.lorrano.intelapp.ui.MessageBox;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TLabel;

public class Print implements Printable, Pageable {

	/**
	 * The one format returned for every page index and also used to size the preview, so the
	 * preview and the printed page share margins and paper size.
	 */
	PageFormat pageFormat = new PageFormat();
	/**
	 * Set only through setGraph; print, printGraph and printTable all dereference it.
	 */
	HealthcareGraph graph; 

	final static Color COLOR_LINE = Color.GRAY;
	final static Color COLOR_FONT = Color.BLACK;

	/**
	 * Gap in units between a cell border and its text: the date is drawn this far right of the
	 * left edge, and values this far left of the right edge.
	 */
	final static int HMARGIN = 3;
	static final int DATE_WIDTH = 112;
	/**
	 * With five value columns the table spans 112 + 5 * 49 = 357 units from the left edge of the
	 * imageable area.
	 */
	static final int COLUMN_WIDTH = 49;
	static final Font FONT = new Font("メイリオ", Font.PLAIN, 11); 
	/**
	 * Sets graph to print. Graph will be copied for printing.
	 *
	 */
	public void setGraph(HealthcareGraph graph) {
		this.graph = graph.copy();
	}

	@Override
	public int print(Graphics graphics, PageFormat format, int pageIndex) {
		// Only page 0 exists, which matches getNumberOfPages; NO_SUCH_PAGE tells the print system
		// to stop asking for pages.
		if (pageIndex > 0) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g = (Graphics2D)graphics;
		g.setFont(FONT);
		// After this translate, 0,0 is the corner of the printable area, so every later coordinate
		// is relative to the margins of the given format.
		g.translate(format.getImageableX(), format.getImageableY());
		int paperWidth =	(int)format.getImageableWidth();
		int paperHeight =	(int)format.getImageableHeight();

		drawUserName(g, paperWidth);

		UtilDraw.drawStringRight(g, new SimpleDateFormat("yyyy/MM/dd").format(new Date()), paperWidth, 15);

		// The graph gets the top half of the page; for example, an imageable height of 700 gives a
		// graph 350 units tall.
		printGraph(g, paperWidth, paperHeight / 2);

		// Draw table
		g.setFont(FONT);
		// The font is reset first in case painting the graph changed it; the origin then moves
		// down half the page, so printTable starts at its own 0,0 and gets the remaining half as
		// its height limit.
		g.translate(0, paperHeight / 2);
		printTable(g, paperWidth, paperHeight / 2);
		return PAGE_EXISTS;
	}

	/**
	 * The header is drawn into a 400 by 40 anti-aliased offscreen image, right-aligned inside it,
	 * and the image is placed so that its right edge meets the paper's right edge; its left edge
	 * is at paperWidth - 400.
	 */
	void drawUserName(Graphics2D g, int paperWidth) {
		final int imageWidth = 400;
		Image offImage = UtilImage.createBufferedImage(imageWidth, 40, true);
		Graphics2D offGraphics = (Graphics2D)offImage.getGraphics();
		offGraphics.setColor(Main.BASE_COLOR);
		offGraphics.setFont(FONT);
		offGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The "print.header" resource pattern is filled with the current user's name as argument
		// 0.
		String text = MessageFormat.format(RES.get("print.header"), Main.INSTANCE.currentUser.getName());
		UtilDraw.drawStringRight(offGraphics, text, imageWidth, 0);
		offGraphics.dispose();
		g.drawImage(offImage, paperWidth - imageWidth, 0, null);
		offImage.flush();
	}

	void printGraph(Graphics2D g, int width, int  height) {
		graph.setFont(FONT);
		graph.paint(g, 0, 0, width, height);
	}

	/**
	 * Draws a header row of value names, then one row per record inside the graph's date range,
	 * until the next row would not fit in height. The column order comes from one sample record,
	 * and every data row looks up its values by those same keys.
	 */
	void printTable(Graphics2D g, int width, int height) {
		Font oldFont = g.getFont();
		// Row height from the current font, for example max ascent 12 plus max descent 4 plus 1
		// gives 17.
		int lineHeight = g.getFontMetrics().getMaxAscent() + g.getFontMetrics().getMaxDescent() + 1;
		// With no first series, or a series with no records, nothing at all is drawn, not even the
		// header.
		if (graph.getGraph0() == null)
			return;
		List<HealthcareData> data = graph.getGraph0().getData();
		if (data.size() == 0)
			return;
		HealthcareData sample;
		// A new instance of the first record's class supplies the column list without depending on
		// that record's contents; if reflection throws, the first record itself is used.
		try {
			sample = data.get(0).getClass().newInstance();
		} catch (Exception e) {
			sample = data.get(0);
		}

		g.setColor(COLOR_FONT);
		UtilDraw.drawStringLeft(g, RES.get("col.date"), HMARGIN, 1);
		int x = 0, y = 0;
		int column = 0;
		g.setColor(COLOR_LINE);
		// Outline of the date header cell, from 0,0 to DATE_WIDTH and lineHeight.
		g.drawLine(x, y, x, y + lineHeight);
		g.drawLine(x, y, x + DATE_WIDTH, y);
		g.drawLine(x + DATE_WIDTH, y, x + DATE_WIDTH, y + lineHeight);
		g.drawLine(x, y + lineHeight, x + DATE_WIDTH, y + lineHeight);

		List<String> headerList = new ArrayList<>();
		for (Value value : sample) {
			headerList.add(value.getKey());
			// Column n starts at DATE_WIDTH + n * COLUMN_WIDTH, so column 2 starts at 112 + 98 =
			// 210. Each cell draws its top, right and bottom edges, and takes its left edge from
			// the cell before it.
			x = DATE_WIDTH + column * COLUMN_WIDTH;
			g.setColor(COLOR_LINE);
			g.drawLine(x, y, x + COLUMN_WIDTH, y);
			g.drawLine(x + COLUMN_WIDTH, y, x + COLUMN_WIDTH, y + lineHeight);
			g.drawLine(x, y + lineHeight, x + COLUMN_WIDTH, y + lineHeight);
			g.setColor(COLOR_FONT);
			// The font shrinks until the name fits in 46 units, and it is restored after drawing
			// so the shrink does not carry over to the next header.
			adjustFontSize(g, value.getName(), COLUMN_WIDTH - 3);
			UtilDraw.drawStringCenter(g, value.getName(), x + 1, y + 1, COLUMN_WIDTH, lineHeight);
			g.setFont(oldFont);
			column++;
		}
		y += lineHeight;
		// These are the value keys, not the display names, because rows are filled through
		// record.get(key).
		String[] headers = headerList.toArray(new String[headerList.size()]);

		for (HealthcareData record : data) {
			// before and after are strict, so a record created exactly at the start or end date is
			// still printed.
			if (graph.getEndDate().before(record.getCreated()) || graph.getStartDate().after(record.getCreated()))
				continue;
			x = 0;
			g.setColor(COLOR_LINE);
			g.drawLine(x, y, x, y + lineHeight);
			g.drawLine(x, y + lineHeight, x + DATE_WIDTH, y + lineHeight);
			g.setColor(COLOR_FONT);
			UtilDraw.drawStringLeft(g, record.getFormattedTime(), HMARGIN, y + 1);
			column = 0;
			x += DATE_WIDTH;
			g.setColor(COLOR_LINE);
			g.drawLine(x, y, x, y + lineHeight);

			for (String name : headers) {
				g.setColor(COLOR_LINE);
				g.drawLine(x + COLUMN_WIDTH, y, x + COLUMN_WIDTH, y + lineHeight);
				g.drawLine(x, y + lineHeight, x + COLUMN_WIDTH, y + lineHeight);
				g.setColor(COLOR_FONT);
				// A missing key or a null value leaves the cell blank but still draws its borders.
				if (record.get(name)!= null && record.get(name).getValue() != null) {
					UtilDraw.drawStringRight(g, record.get(name).getValue(), x + COLUMN_WIDTH - HMARGIN, y + 1);
				}
				column++;
				x += COLUMN_WIDTH;
			}
			y += lineHeight;
			// y is now the top of the next row; with height 350 and lineHeight 17, a next row
			// starting at 340 would end at 357, which is at least 350, so drawing stops.
			if (y + lineHeight >= height)
				break;
		}
	}

	@Override
	public int getNumberOfPages() {
		// always 1 page
		return 1;
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// The same format is returned for any index without a range check, so this never throws
		// IndexOutOfBoundsException.
		return pageFormat;
	}

	@Override
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		return this;
	}

	/**
	 * shows print preview dialog, and prints on the printer job when user presses print button.
	 */
	public void showPreview(final PrinterJob job) {
		final MessageBox dialog = new MessageBox(Main.INSTANCE.mainWindow);
		dialog.setInsets(new Insets(38, 42, 38, 42));
		JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		footerPanel.setOpaque(false);

		// Walks up from the content pane and makes each Swing ancestor transparent, stopping at
		// the first container that is not a JComponent.
		for (Container container = dialog.getContentPane(); container instanceof JComponent; container = container.getParent()) {
			((JComponent)container).setOpaque(false);
		}

		dialog.getContentPane().add(footerPanel, BorderLayout.SOUTH);

		// The grid gives the buttons equal widths in one row, with 10-unit gaps between them.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 10, 0));
		buttonPanel.setOpaque(false);
		footerPanel.add(buttonPanel);
		JButton exec = new TButton(RES.get("label.print"));
		exec.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				try {
					// A print error is logged and shown; the dialog closes either way.
					job.print();
				} catch (PrinterException e) {
					e.printStackTrace();
					Main.alert("" + e);
				}
				dialog.dispose();
			}
		});

		buttonPanel.add(exec);
		// Enter in the dialog triggers the Print button.
		dialog.getRootPane().setDefaultButton(exec);

		JButton setting = new TButton(RES.get("label.print.setting"));
		setting.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				// The boolean result of printDialog is ignored, and the preview stays open however
				// the settings dialog is closed.
				job.printDialog();
			}
		});
		buttonPanel.add(setting);

		JButton cancel = new TButton(RES.get("cancel"));
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				dialog.dispose();
			}
		});
		buttonPanel.add(cancel);

		dialog.pack();

		// Give a focus on the Print button.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Queued on the event thread, so focus is requested after this method has finished
				// building the dialog.
				exec.requestFocus();
			}
		});
		// Print preview area
		PageFormat format = getPageFormat(0);
		// The preview uses the full paper size rather than only the imageable area, so the margins
		// that print adds by translating show up as blank space.
		final double width = format.getWidth();
		final double height = format.getHeight();
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = (Graphics2D)graphics;
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(getForeground());
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The panel clears itself to white and then reuses print for page 0, so the
				// preview comes from the same drawing code as the printed page.
				Print.this.print(g, Print.this.getPageFormat(0), 0);
			}
		};
		panel.setPreferredSize(new Dimension((int)width, (int)height));
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setCursor(Cursor.getDefaultCursor());
		// 50 units wider than the page, which leaves room for a vertical scrollbar, and a fixed
		// 400 units tall, so taller pages scroll.
		scrollPane.setPreferredSize(new Dimension((int)width + 50, 400));
		dialog.getContentPane().add(new TLabel(RES.get("label.print.preview")), BorderLayout.NORTH);
		dialog.getContentPane().add(scrollPane);
		dialog.pack();

		// show
		UtilGUI.toCenter(dialog, dialog.getParent());
		dialog.setVisible(true);
	}

	/**
	 * makes font size smaller until string fits to width.
	 *
	 */
	public static void adjustFontSize(Graphics g, String text, int maxWidth) {
		FontMetrics fm;
		for (fm = g.getFontMetrics(); ;	fm = g.getFontMetrics()) {
			if (UtilDraw.canDrawStringCenter(fm, text, maxWidth, 100, 0, false))
				break;
			Font font = g.getFont();
			font = font.deriveFont(font.getSize() - 1f);
			g.setFont(font);
		}
	}

	public static void main(String[] args) {
	    PrinterJob job = PrinterJob.getPrinterJob();
	    Print printable = new Print();

	    // Print directly to the printer.
	    job.setPrintable(printable);
	    job.setPageable(printable);
	    // Printing starts only if the user confirms the system print dialog.
	    if (job.printDialog()) {
	      try {
	        job.print();
	      } catch (PrinterException e) {
	         e.printStackTrace();
	      }
	    }
	  }

}
