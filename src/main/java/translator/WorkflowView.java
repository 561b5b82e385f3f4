package translator;

import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * The editor: the source pane over the target pane, and the match board below them. It is shown
 * as the "Editor" tab while a project is translated.
 */
public class WorkflowView extends JPanel {

    private final WorkflowManager manager;

    public WorkflowView(MainView topui) {
        super(new BorderLayout());
        JSplitPane panes = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(topui.getSourcePane()), new JScrollPane(topui.getTargetPane()));
        // Extra height is split evenly between source and target. The outer split gives 60% to the
        // panes and 40% to the match board.
        panes.setResizeWeight(0.5);
        panes.setDividerSize(AppPreferences.dividerSize * 2);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panes, topui.getMatchBoard());
        split.setResizeWeight(0.6);
        split.setDividerSize(AppPreferences.dividerSize * 2);
        split.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(split, BorderLayout.CENTER);
        // Each editor view owns one manager, reached through getWorkflowManager.
        manager = new WorkflowManager(topui);
    }

    public WorkflowManager getWorkflowManager() {
        return manager;
    }
}
