/*
 * Runs a step-by-step wizard: subclasses register named phases, and the next, previous and close
 * buttons move between them. setPhase releases the current phase and builds the new one, while
 * doNext and doPrev skip phases whose isNeeded is false. A history list records the phases passed
 * going forward so that going back retraces them. Reaching the finish name closes the enclosing
 * window.
 */
package org.lorrano.api.ui;

import com.sk_jp.NotFoundException;
import com.sk_jp.gui.UtilGUI;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WizardPanel extends BasePanel
{
	protected static final Log log = LogFactory.getLog(WizardPanel.class);

	public static final String PHASE_START = "welcome";
	public static final String PHASE_FINISH = "finish";

	protected JLabel title = new JLabel(RES.getIcon("logo.png"));
	protected String figureBase;
	protected JLabel figure = new JLabel();
	protected JButton nextButton = new CAButton(RES.get("next"));
	protected JButton prevButton = new CAButton(RES.get("prev"));
	protected JButton closeButton = new CAButton(RES.get("close"));

	protected WizardPanel()
	{
		super();
		figure.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		add(
			new XYPanel.P[]{
				new XYPanel.P(title, 0, 0, 800, 0),
				new XYPanel.P(prevButton, 400, 530),
				new XYPanel.P(nextButton, 530, 530),
				new XYPanel.P(closeButton, 660, 530),
				new XYPanel.P(figure, 100, 100, 600, 400)
			});

		nextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {doNext();}
		});
		prevButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {doPrev();}
		});
		closeButton.addActionListener(getCloseAction());
	}

	/**
	 *  順繰りのフェーズサポート
	 */
	public interface Phase
	{
		boolean isNeeded();
		void build();
		void release();
		boolean canNext();
		String getNextPhase();
	}

	protected void putPhase(String name, Phase p)
	{
		phases.put(name, p);
	}

	protected void setFigureBase(String base)
	{
		figureBase = base;
	}

	protected void setFigureRect(Rectangle rect)
	{
		figure.setBounds(rect);
	}

	public class DefPhase implements Phase
	{
		String nextPhase;

		public DefPhase(String nextPhase)
		{
			this.nextPhase = nextPhase;
		}

		public boolean isNeeded()
		{
			return true;
		}

		/**
		 * Loads the figure named after the current phase under figureBase, trying .jpg before
		 * .png. For base "intro" and phase "welcome" it asks for intro/welcome.jpg, then
		 * intro/welcome.png. If both lookups throw, the figure keeps whatever icon it had.
		 */
		public void build()
		{
			try
			{
				Icon icon;
				try
				{
					icon = RES.getIcon(figureBase + "/" + currentPhase + ".jpg");
				}
				catch(NotFoundException e)
				{
					icon = RES.getIcon(figureBase + "/" + currentPhase + ".png");
				}
				figure.setIcon(icon);
			}
			catch(NotFoundException e)
			{
				// nop.
			}

			// Giving the figure the highest index makes Swing paint it first, so the other
			// children appear over it.
			setComponentZOrder(figure, getComponentCount() - 1);
			figure.revalidate();
		}

		public void release()
		{
		}

		public boolean canNext()
		{
			return true;
		}

		public String getNextPhase()
		{
			return nextPhase;
		}
	}

	public void setVisibleTitle(boolean v)
	{
		title.setVisible(v);
	}

	public void setVisibleFigure(boolean v)
	{
		figure.setVisible(v);
	}

	public void setVisibleAll(boolean v)
	{
		title.setVisible(v);
		figure.setVisible(v);
		nextButton.setVisible(v);
		prevButton.setVisible(v);
	}

	protected Map<String, Phase> phases = new HashMap<String, Phase>();
	/**
	 * This is null until the first setPhase, so that call finds no phase to release.
	 */
	protected String currentPhase;
	protected List<String> history = new ArrayList<String>();

	public void start()
	{
		setPhase(PHASE_START);
	}

	public void setPhase(String phase)
	{
		Phase p = phases.get(currentPhase);
		if (p != null)
		{
			p.release();
		}

		// Visibility follows the history at the moment the new phase is entered: doNext has
		// already pushed the old phase, and doPrev has already popped one.
		prevButton.setVisible(!history.isEmpty());
		nextButton.requestFocusInWindow();

		currentPhase = phase;
		// The phase must be registered with putPhase; otherwise the lookup yields null and the
		// build call fails.
		phases.get(currentPhase).build();

		revalidate();
		repaint();
	}

	public void doNext()
	{
		doNext(currentPhase);
	}

	void doNext(String phase)
	{
		if (!phases.get(phase).canNext())
		{
			return;
		}

		String nextPhase = phases.get(phase).getNextPhase();
		if (nextPhase == null)
		{
			return;
		}

		if (PHASE_FINISH.equals(nextPhase))
		{
			UtilGUI.getParentWindow(this).dispose();
			return;
		}

		// Every phase passed on the way goes into the history, including skipped ones, and doPrev
		// skips the unneeded ones again on the way back.
		history.add(phase);
		if (phases.get(nextPhase).isNeeded())
		{
			setPhase(nextPhase);
		}
		else
		{
			doNext(nextPhase);
		}
	}

	public void doPrev()
	{
		if (history.isEmpty())
		{
			prevButton.setVisible(false);
			return;
		}

		// Example: with history [welcome, a, b] where b is not needed, going back from c pops b,
		// skips it, then pops and shows a.
		String prevPhase = history.remove(history.size() - 1);
		if (phases.get(prevPhase).isNeeded())
		{
			setPhase(prevPhase);
		}
		else
		{
			doPrev();
		}
	}

	@Override
	public void show()
	{
		super.show();
		nextButton.requestFocusInWindow();
	}

	protected ActionListener getCloseAction()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				UtilGUI.getParentWindow(WizardPanel.this).dispose();
			}
		};
	}
}
