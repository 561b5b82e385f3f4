package translator;

import java.io.IOException;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Walks the units of the open project in the editor: shows a unit's source and target, stores
 * the typed target back into the unit when moving on, and saves the file when the translation
 * ends.
 */
public class WorkflowManager {

    private final MainView topui;
    private XLIFF xliff;
    private int current = -1;

    public WorkflowManager(MainView topui) {
        this.topui = topui;
    }

    /**
     * Starts translating a project: the editor tab is added when missing and selected, and the
     * unit at index (kept within the units) is shown. A different project open until now is
     * ended first.
     */
    public void start(XLIFF x, int index) {
        // The old project is ended while xliff still points to it, because endTranslation stores
        // and saves through that field.
        if (xliff != null && xliff != x) {
            endTranslation();
        }
        xliff = x;
        // With current at -1, the storeTarget call inside showUnit finds no unit, so the pane text
        // is not written into any unit of x.
        current = -1;
        x.setWorkflow(this);
        TabView tabs = topui.getTabView();
        WorkflowView view = topui.getWorkflowView();
        if (tabIndex(tabs, view) == -1) {
            tabs.addTab(null, "Editor", view);
        }
        // Looked up again after adding, because the tab view may wrap the editor in another
        // component.
        int tab = tabIndex(tabs, view);
        if (tab != -1) {
            tabs.setSelectedIndex(tab);
        }
        // The index is clamped: 7 with 5 units shows unit 4, and -3 shows unit 0. With no units
        // this is showUnit(0), which returns at once.
        showUnit(Math.max(0, Math.min(index, x.getUnits().size() - 1)));
    }

    /** The tab holding the editor (the tab view may wrap it), or -1. */
    private static int tabIndex(TabView tabs, WorkflowView view) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // This is also true when the tab component is the editor itself.
            if (SwingUtilities.isDescendingFrom(view, tabs.getComponentAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the target of the unit shown, then shows unit i: its source and target in the
     * panes (tags styled), an empty match board and prompter, and the matches of every loaded
     * memory and resource for its source. An index outside the units does nothing.
     */
    public void showUnit(int i) {
        if (xliff == null || i < 0 || i >= xliff.getUnits().size()) {
            return;
        }
        // This must run before current changes, because storeTarget writes into the unit at
        // current.
        storeTarget();
        current = i;
        XLIFFUnit unit = xliff.getUnits().get(i);
        SourceView.setPaneText(topui.getSourcePane(), unit.getSource());
        SourceView.setPaneText(topui.getTargetPane(), unit.getTarget());
        // Setting the pane text fired insert and remove events that marked it edited. Clearing the
        // flag keeps a freshly shown unit from counting as edited.
        topui.getTargetView().setEdited(false);
        topui.getSourceView().getPrompter().clear();
        topui.getMatchBoard().clear();
        AppPreferences.currentTUNumber = String.valueOf(i);
        topui.getMemoryView().search(unit.getSource());
        topui.getResourceView().search(unit.getSource());
        topui.getTargetPane().requestFocusInWindow();
    }

    public void previous() {
        showUnit(current - 1);
    }

    public void next() {
        showUnit(current + 1);
    }

    /** The unit shown in the editor, or null when no project is open. */
    public XLIFFUnit getCheckTransUnit() {
        if (xliff == null || current < 0 || current >= xliff.getUnits().size()) {
            return null;
        }
        return xliff.getUnits().get(current);
    }

    /**
     * The target pane's text goes into the unit shown. A target the user edited no longer
     * comes from a match, so the unit's match is dropped (in the file too when this program
     * wrote it).
     */
    private void storeTarget() {
        XLIFFUnit unit = getCheckTransUnit();
        if (unit == null) {
            return;
        }
        String text = topui.getTargetPane().getText();
        // A null target compares as "", so an empty pane leaves a null target unchanged.
        String old = unit.getTarget() == null ? "" : unit.getTarget();
        if (!text.equals(old)) {
            unit.setTarget(text);
        }
        if (topui.getTargetView().isEdited()) {
            unit.removeMatch(xliff.isCafeTranXLIFF);
            topui.getTargetView().setEdited(false);
        }
    }

    /**
     * Stores the target of the unit shown, saves the project file and ends the translation:
     * moving through units does nothing until the next start. Nothing happens without a project.
     */
    public void endTranslation() {
        if (xliff == null) {
            return;
        }
        storeTarget();
        try {
            xliff.save();
        } catch (IOException ex) {
            ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
            JOptionPane.showMessageDialog(topui, bundle.getString("CANNOT SAVE PROJECT") + "\n" + ex.getMessage(),
                    xliff.getFile().getName(), JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs even when saving fails: the project is ended either way, and only the error
            // dialog tells of the failure.
            xliff = null;
            current = -1;
        }
    }
}
