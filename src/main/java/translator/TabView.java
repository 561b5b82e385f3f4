package translator;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import translator.ui.CustomTabbedPaneUI;
import translator.xliff.XliffFile;

/*
 * Tabbed pane of the main window
 */
public class TabView extends JTabbedPane {

    /**
     * Holds the dashboard, the editor and the resource tabs. Resources named together in
     * AppPreferences.joinedTabs share one tab (an inner tabbed pane titled with the group's first
     * name); resources named in AppPreferences.floatingTabs open in a frame of their own.
     */
    private final MainView topui;
    private DashboardView dashboard;
    /**
     * Resource name to the title of the tab it shares. Example: joinedTabs "A;B|C;D" maps A and B
     * to "A", C and D to "C".
     */
    private static final Map<String, String> joinResourcesMap = new HashMap<>();
    private static final Set<String> floatingFramesSet = new HashSet<>();
    private final Map<String, JFrame> frames = new HashMap<>();
    private final Map<Component, DefaultResource> resources = new HashMap<>();
    private final MouseAdapter popupListener;

    public TabView(MainView topui) {
        this.topui = topui;
        // The scroll layout keeps many resource tabs on one row.
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        if (AppPreferences.laf.equals("Windows") || AppPreferences.laf.equals("Metal") || AppPreferences.linuxGTK) {
            setUI(new CustomTabbedPaneUI());
        }
        createJoinResourcesMap();
        createFloatingFramesMap();

        popupListener = new MouseAdapter() {
            // Popups are triggered on press on some platforms and on release on others, so both
            // are checked.
            @Override public void mousePressed(MouseEvent evt) {
                showPopup(evt);
            }
            @Override public void mouseReleased(MouseEvent evt) {
                showPopup(evt);
            }
        };
        addMouseListener(popupListener);
    }

    /**
     * Over a resource tab the popup offers zoom in, zoom out and close of that resource.
     */
    private void showPopup(MouseEvent evt) {
        if (!evt.isPopupTrigger()) {
            return;
        }
        // The source may be this pane or a shared tab's inner pane, which uses the same listener.
        JTabbedPane pane = (JTabbedPane) evt.getComponent();
        int k = pane.indexAtLocation(evt.getX(), evt.getY());
        if (k == -1) {
            return;
        }
        final String name = pane.getTitleAt(k);
        // Tabs with no resource get no popup: the editor, the dashboard and a shared tab itself.
        final DefaultResource res = resources.get(pane.getComponentAt(k));
        if (res == null) {
            return;
        }
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        JPopupMenu pop = new JPopupMenu();
        JMenuItem plus = new JMenuItem(bundle.getString("ZOOM IN"));
        plus.addActionListener(e -> res.plusResource());
        JMenuItem minus = new JMenuItem(bundle.getString("ZOOM OUT"));
        minus.addActionListener(e -> res.minusResource());
        JMenuItem close = new JMenuItem(bundle.getString("CLOSE"));
        close.addActionListener(e -> {
            res.closeResource();
            removeTab(name);
        });
        pop.add(plus);
        pop.add(minus);
        pop.addSeparator();
        pop.add(close);
        pop.show(pane, evt.getX() + 2, evt.getY());
    }

    /**
     * Adds a component under the given name, in its own frame, in its group's shared tab, or as a
     * tab of its own. A tab of the same name is replaced in place. res may be null (the editor).
     */
    public void addTab(DefaultResource res, String name, Component c) {
        if (res != null) {
            resources.put(c, res);
        }
        if (floatingFramesSet.contains(name)) {
            JFrame frame = frames.get(name);
            if (frame == null) {
                frame = new JFrame(name);
                // Closing goes through the listener, which closes the resource and lets removeTab
                // dispose the frame.
                frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override public void windowClosing(WindowEvent e) {
                        if (res != null) {
                            res.closeResource();
                        }
                        removeTab(name);
                    }
                });
                frames.put(name, frame);
            }
            frame.getContentPane().removeAll();
            frame.getContentPane().add(c);
            // Size and place are reset every time a component is shown in the frame.
            frame.setSize(640, 480);
            frame.setLocationRelativeTo(topui);
            frame.setVisible(true);
            return;
        }
        String group = joinResourcesMap.get(name);
        if (group != null) {
            JTabbedPane inner;
            int i = indexOfTab(group);
            // A tab with the group title that is not a tabbed pane is not reused.
            if (i != -1 && getComponentAt(i) instanceof JTabbedPane) {
                inner = (JTabbedPane) getComponentAt(i);
            } else {
                inner = new JTabbedPane(JTabbedPane.BOTTOM);
                inner.addMouseListener(popupListener);
                // This is JTabbedPane's two-argument addTab, not this method, so there is no
                // recursion.
                addTab(group, inner);
            }
            int j = inner.indexOfTab(name);
            if (j != -1) {
                inner.removeTabAt(j);
            }
            inner.addTab(name, c);
            inner.setSelectedComponent(c);
            return;
        }
        int i = indexOfTab(name);
        if (i != -1) {
            resources.remove(getComponentAt(i));
            removeTabAt(i);
            // Inserting at i keeps the replaced tab in its place.
            insertTab(name, null, c, null, i);
        } else {
            addTab(name, c);
        }
    }

    /**
     * Removes the tab (or frame, or place in a shared tab) of that name; a shared tab goes when it
     * is empty. Unknown names are ignored.
     */
    public void removeTab(String name) {
        // Frames are checked first, then shared tabs, then plain tabs, in the same order addTab
        // places them.
        JFrame frame = frames.remove(name);
        if (frame != null) {
            // removeTab finds the component at index 0, the only one addTab puts in a frame. An
            // empty frame removes a null key, which does nothing.
            resources.remove(frame.getContentPane().getComponentCount() > 0 ? frame.getContentPane().getComponent(0) : null);
            frame.dispose();
            return;
        }
        String group = joinResourcesMap.get(name);
        if (group != null) {
            int i = indexOfTab(group);
            if (i != -1 && getComponentAt(i) instanceof JTabbedPane) {
                JTabbedPane inner = (JTabbedPane) getComponentAt(i);
                int j = inner.indexOfTab(name);
                if (j != -1) {
                    resources.remove(inner.getComponentAt(j));
                    inner.removeTabAt(j);
                }
                // A shared tab goes with its last resource.
                if (inner.getTabCount() == 0) {
                    removeTabAt(i);
                }
                return;
            }
        }
        int i = indexOfTab(name);
        if (i != -1) {
            resources.remove(getComponentAt(i));
            removeTabAt(i);
        }
    }

    /**
     * Drops the dashboard tab and gives the window back its main tool bars and menu.
     */
    public void removeDashboard() {
        if (dashboard == null) {
            return;
        }
        // The field is cleared before the tab is removed, so a call back into this method does
        // nothing.
        DashboardView d = dashboard;
        dashboard = null;
        remove(d);
        d.resetToolBar();
        topui.getMainPanel().revalidate();
        topui.getMainPanel().repaint();
    }

    public void restartDashboard() {
        restartDashboard(false, false);
    }

    /**
     * Closes any dashboard and shows a new one as the first tab. add builds the dashboard that
     * adds a document to the open project, and replace (with add) the one that replaces it.
     */
    public void restartDashboard(boolean add, boolean replace) {
        // Removing first keeps only one dashboard.
        removeDashboard();
        dashboard = new DashboardView(topui, topui.getXliffMenu(), new XliffFile(), add, replace);
        insertTab("Dashboard", null, dashboard, null, 0);
        setSelectedIndex(0);
        topui.getMainPanel().revalidate();
        topui.getMainPanel().repaint();
    }

    /**
     * The dashboard shown, or null.
     */
    public DashboardView getDashboard() {
        return dashboard;
    }

    /**
     * Rebuilds the shared-tab groups from AppPreferences.joinedTabs: groups separated by '|',
     * names in a group by ';'.
     */
    public static void createJoinResourcesMap() {
        joinResourcesMap.clear();
        // '|' is escaped because split takes a regular expression. Example: "A;B|C" keeps the
        // group A and B and skips C, since a group needs two names. A name in two groups keeps the
        // later title.
        for (String group : AppPreferences.joinedTabs.split("\\|")) {
            String[] names = group.split(";");
            String title = names[0].trim();
            if (names.length < 2 || title.isEmpty()) {
                continue;
            }
            for (String n : names) {
                if (!n.trim().isEmpty()) {
                    joinResourcesMap.put(n.trim(), title);
                }
            }
        }
    }

    /**
     * Rebuilds the set of resources shown in their own frame from AppPreferences.floatingTabs:
     * names separated by '|'.
     */
    public static void createFloatingFramesMap() {
        floatingFramesSet.clear();
        // '|' is escaped here as well because split takes a regular expression.
        for (String n : AppPreferences.floatingTabs.split("\\|")) {
            if (!n.trim().isEmpty()) {
                floatingFramesSet.add(n.trim());
            }
        }
    }
}
