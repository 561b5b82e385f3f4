package translator;

import java.awt.FlowLayout;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import translator.ai.CTLinguist;
import translator.ui.HTMLFormat;
import translator.ui.UITools;

/*
 * Preferences dialog
 */
public class Options extends JDialog {

    /**
     * A table of the plain preferences (name, value) and, while the AI tab is open, a tab that
     * opens the AI options. OK checks every value against its field's type, sets the fields, saves
     * the preferences and rebuilds an open dashboard so that it shows them.
     */
    private final MainView topui;
    /**
     * Row i of the table is field i; apply and the AI button both rely on this order.
     */
    private final Field[] fields = AppPreferences.preferenceFields();
    final DefaultTableModel model;
    private final JTable table;
    final JButton okButton;

    public Options(MainView topui, Window owner, int tab) {
        // The title bundle is read inline, as no statement may come before super; without an owner
        // the dialog belongs to the main view.
        super(owner != null ? owner : topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFERENCES"), ModalityType.APPLICATION_MODAL);
        this.topui = topui;
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());

        model = new DefaultTableModel(new Object[] { bundle.getString("PREFERENCES"), bundle.getString("VALUE") }, 0) {
            // Only the value column takes edits; the name column is never read back.
            @Override public boolean isCellEditable(int row, int column) {
                return column == 1;
            }
        };
        for (Field f : fields) {
            model.addRow(new Object[] { f.getName(), String.valueOf(get(f)) });
        }
        table = new JTable(model);
        table.setName("PreferencesTable");

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(bundle.getString("PREFERENCES"), new JScrollPane(table));
        CTLinguist ctl = topui.getResourceView().getCTLinguist();
        if (ctl != null) {
            JPanel ai = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton aiButton = new JButton(bundle.getString("AI OPTIONS") + "...");
            aiButton.addActionListener(e -> {
                // Snapshot of the fields before the AI options dialog, to tell which values it
                // changed.
                String[] before = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    before[i] = String.valueOf(get(fields[i]));
                }
                ctl.setOptions(this, CTLinguist.selectedOptionsTab);
                // The AI options dialog saved its own values: show those it changed, so that OK
                // keeps them; the other rows keep what the user typed.
                for (int i = 0; i < fields.length; i++) {
                    String now = String.valueOf(get(fields[i]));
                    if (!now.equals(before[i])) {
                        model.setValueAt(now, i, 1);
                    }
                }
            });
            ai.add(aiButton);
            tabs.addTab("AI", ai);
        }
        // An index past the last tab is ignored; the AI tab exists only while getCTLinguist
        // returns one.
        if (tab >= 0 && tab < tabs.getTabCount()) {
            tabs.setSelectedIndex(tab);
        }

        okButton = new JButton(bundle.getString("OK"));
        okButton.addActionListener(e -> {
            if (apply()) {
                dispose();
            }
        });
        UITools.layoutDialog(this, tabs, okButton, new JButton(bundle.getString("CANCEL")));
        setSize(640, 520);
    }

    /**
     * The preference fields are static, so no instance is passed.
     */
    private static Object get(Field f) {
        try {
            return f.get(null);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Parses a value for the field's type: ints as decimal or 0x hex (ARGB colours such as
     * 0xFF333232), booleans as true/false. Throws NumberFormatException for a number that is none.
     */
    static Object parse(Field f, String s) {
        Class<?> t = f.getType();
        s = s.trim();
        if (t == int.class) {
            // Decoded as a long so ARGB colours above Integer.MAX_VALUE are accepted; intValue
            // keeps the low 32 bits, so 0xFF333232 becomes -13422030.
            return Long.decode(s).intValue();
        } else if (t == boolean.class) {
            // Any text but true (in any case) gives false, never an error.
            return Boolean.valueOf(s);
        } else if (t == double.class) {
            return Double.valueOf(s);
        }
        // Other field types keep the trimmed text.
        return s;
    }

    /**
     * Sets and saves every value; false (and a message) when one does not fit its field, and then
     * nothing is changed.
     */
    boolean apply() {
        // Ends an edit in progress so the value still in the cell editor reaches the model.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        // All values are parsed before any field is set, so one bad value leaves every field as it
        // was.
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String s = String.valueOf(model.getValueAt(i, 1));
            try {
                values[i] = parse(fields[i], s);
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVALID VALUE") + " " + fields[i].getName() + ": " + s);
                return false;
            }
        }
        try {
            for (int i = 0; i < fields.length; i++) {
                fields[i].set(null, values[i]);
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        topui.savePrefs(false);
        // The styles and maps are rebuilt only after the new values are set and saved.
        HTMLFormat.setStyles();
        TabView.createJoinResourcesMap();
        TabView.createFloatingFramesMap();
        DashboardView d = topui.getTabView().getDashboard();
        if (d != null) {
            // A dashboard that was open comes back in its adding or replacing state.
            topui.getTabView().restartDashboard(d.isAddingFile(), d.isReplacingFile());
        }
        return true;
    }
}
