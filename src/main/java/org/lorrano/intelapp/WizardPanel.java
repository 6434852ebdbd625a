/*
 * Base Swing panel for a step-by-step wizard: subclasses register Phase objects by key with
 * putPhase, and start shows the "welcome" phase. The next and previous buttons move between
 * phases, and a history list records each phase left by going forward so that going back can pop
 * it. Phases whose isNeeded returns false are skipped in both directions, and a next phase of
 * "finish" disposes the enclosing window. DefPhase is a ready-made phase that shows an image named
 * after the current phase and always leads to one fixed next key.
 */
package org.lorrano.intelapp;

import com.sk_jp.NotFoundException;
import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.UtilGUI;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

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
import org.lorrano.api.ui.BasePanel;
import org.lorrano.intelapp.ui.TButton;

public class WizardPanel extends BasePanel {

    protected static final Log log = LogFactory.getLog(WizardPanel.class);
    
    public static final String PHASE_START = "welcome";
    public static final String PHASE_FINISH = "finish";
    
    protected JLabel title = new JLabel(RES.getIcon("logo.png"));
    protected String figureBase;
    protected JLabel figure = new JLabel();
    protected JButton nextButton = new TButton(RES.get("next"), null, "button05_1");
    protected JButton prevButton = new TButton(RES.get("prev"), null, "button05_2");
    protected JButton closeButton = new TButton(RES.get("prev"), null, "button05_2");
    
    public class DefPhase implements Phase {
        String nextPhase;
         
        public DefPhase(String nextPhase) {
            this.nextPhase = nextPhase;
        }
        
        @Override
        public boolean isNeeded() { return true; }
        
        @Override
        public void build() {
            try {
                Icon icon;
                try {
                    // currentPhase already names the new phase here, because setPhase assigns it
                    // before calling build; a .jpg is tried first, then a .png, and if neither is
                    // found the figure keeps its previous icon.
                    icon = RES.getIcon(figureBase + "/" + currentPhase + ".jpg");
                } catch (NotFoundException e) {
                    icon = RES.getIcon(figureBase + "/" + currentPhase + ".png");
                }
                figure.setIcon(icon);
            } catch (NotFoundException e) {}
            // The highest index is painted first in Swing, so the figure is drawn beneath the
            // title and buttons.
            setComponentZOrder(figure, getComponentCount() - 1); // push back
        }
        
        @Override
        public void release() {}
        
        @Override
        public boolean canNext() { return true; }
        
        @Override
        public String getNextPhase() {
            return this.nextPhase;
        }
    }
    
    public static interface Phase {
        public boolean isNeeded();
        public void build();
        public void release();
        public boolean canNext();
        public String getNextPhase();
    }
    
    /**
     * Keys must include PHASE_START and every next-phase name other than null and PHASE_FINISH;
     * reaching a missing key throws a NullPointerException.
     */
    protected Map<String, Phase> phases = new HashMap<String, Phase>();
    protected String currentPhase;
    /**
     * Phases left by going forward, skipped ones included; doPrev pops from the end.
     */
    protected List<String> history = new ArrayList<String>();
    
    protected WizardPanel() {
        figure.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doNext();
            }
        });
        
        prevButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doPrev();
            }
        });
        
        closeButton.setToolTipText(RES.get("tip.back"));
        closeButton.addActionListener(getCloseAction());
        
        add(new XYPanel.P[]{
            
            new XYPanel.P(title, 0, 0, 800, 0),
            
            new XYPanel.P(prevButton, 20,20, AnchorXYLayout.Constraints.HAnchor.WEST, AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61),
            new XYPanel.P(nextButton, 20,20, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61),
            new XYPanel.P(closeButton, 20,20, AnchorXYLayout.Constraints.HAnchor.WEST, AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 61),
            
            new XYPanel.P(figure, -1,100, AnchorXYLayout.Constraints.HAnchor.CENTER, AnchorXYLayout.Constraints.VAnchor.NORTH, 600, 400),
        });
    }
    
    protected void putPhase(String key, Phase p) {
        this.phases.put(key, p);
    }
    
    protected void setFigureBase(String path) {
        this.figureBase  = path;
    }
    
    protected void setFigureConstraints(AnchorXYLayout.Constraints c) {
        // Adding the figure again with constraints c moves it to the new place within this panel.
        add(figure, c);
    }
    
    public void start() {
        setPhase(PHASE_START);
    }
    
    public void setPhase(String phase) {
        // The outgoing phase is released before the new one is built; on the first call
        // currentPhase is null and nothing is released.
        Phase p = phases.get(currentPhase);
        if (p != null) {
            p.release();
        }
        // Callers update history before calling here, doNext by adding and doPrev by removing, so
        // the back button shows exactly when there is somewhere to go back to.
        prevButton.setVisible(!history.isEmpty());
        nextButton.requestFocusInWindow();
        currentPhase = phase;
        phases.get(currentPhase).build();
        // build may change components, so layout and painting are redone.
        revalidate();
        repaint();
    }
    
    public void doNext() {
        doNext(currentPhase);
    }
    void doNext(String phase) {
        
        // A phase keeps the user on its page by returning false from canNext or null from
        // getNextPhase.
        if (! phases.get(phase).canNext()) {
            return;
        }
        
        String nextPhase = phases.get(phase).getNextPhase();
        if (nextPhase == null) {
            return;
        }
        if (WizardPanel.PHASE_FINISH.equals(nextPhase)) {
            getCloseAction().actionPerformed(null);
            return;
        }
        // The phase being left is recorded even when the next one gets skipped, so skipped phases
        // also enter history: going from welcome through a phase a that is not needed to b leaves
        // history [welcome, a] while b is shown.
        history.add(phase);
        if (phases.get(nextPhase).isNeeded()) {
            setPhase(nextPhase);
        } else {
            doNext(nextPhase); // skip the phase to next.
        }
    }
            
    public void doPrev() {
        if (history.isEmpty()) {
            prevButton.setVisible(false);
            return;
        }
        // Popping passes over phases that are not needed: from b with history [welcome, a], a is
        // popped and skipped, then welcome is popped and shown with an empty history, which hides
        // the back button.
        String prevPhase = history.remove(history.size() - 1);
        if (phases.get(prevPhase).isNeeded()) {
            setPhase(prevPhase);
        } else {
            doPrev(); // skip the phase to previous.
        }
    }
    
    @Override
    public void show() {
        super.show();
        nextButton.requestFocusInWindow();
    }
    
    public void setVisibleTitle(boolean v) { this.title.setVisible(v); }
    public void setVisibleFigure(boolean v) { figure.setVisible(v); }
    
    public void setVisibleAll(boolean v) {
        this.title.setVisible(v);
        this.figure.setVisible(v);
        this.nextButton.setVisible(v);
        this.prevButton.setVisible(v);
    }
    
    /**
     * Returns a new listener on each call; it disposes whatever window contains this panel and
     * serves both closeButton and the wizard reaching PHASE_FINISH.
     */
    protected ActionListener getCloseAction() {
        
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                UtilGUI.getParentWindow(WizardPanel.this).dispose();
            }
        };
    }
}
