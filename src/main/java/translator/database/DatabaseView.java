package translator.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import translator.AppPreferences;
import translator.DashboardView;
import translator.MainView;
import translator.tmx.Memory;

/**
 * The Total Recall storage: an embedded H2 database in AppPreferences.databaseDirectory whose
 * tables each hold translation units (source, target and their languages).
 */
public class DatabaseView {

    /**
     * True when an imported TMX goes into a chosen existing table rather than a new one (set in
     * the Total Recall options).
     */
    public boolean mergeTRMemories = false;
    private final MainView topui;
    private Connection conn;

    /**
     * Opens the database in the background; the dashboard then lists its tables.
     */
    public DatabaseView(MainView topui) {
        this.topui = topui;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws SQLException {
                connect();
                return null;
            }

            @Override protected void done() {
                try {
                    get();
                    refreshDashboard();
                } catch(InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DatabaseView.class.getName()).log(Level.SEVERE, "Total Recall database", ex);
                }
            }
        }.execute();
    }

    /**
     * Opens the database if it is not open yet.
     */
    public synchronized void connect() throws SQLException {
        if(conn == null) {
            File dir = new File(AppPreferences.databaseDirectory);
            dir.mkdirs();
            conn = DriverManager.getConnection("jdbc:h2:" + new File(dir, "memories").getAbsolutePath());
        }
    }

    public synchronized boolean isConnected() {
        return conn != null;
    }

    /**
     * The table names in alphabetical order, or null when the database is not open or cannot be
     * read (the error is logged).
     */
    public synchronized List getTableNames() {
        if(conn == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                names.add(rs.getString(1));
            }
        } catch(SQLException ex) {
            Logger.getLogger(DatabaseView.class.getName()).log(Level.SEVERE, "Total Recall tables", ex);
            return null;
        }
        return names;
    }

    /**
     * A table name as a quoted SQL identifier: a name that is not empty and has no double quote.
     */
    static String quote(String name) {
        if(name == null || name.trim().length() == 0 || name.indexOf('"') != -1) {
            throw new IllegalArgumentException(getString("INVALID TABLE NAME") + ": " + name);
        }
        return "\"" + name + "\"";
    }

    /**
     * Asks a name, creates the table and lists it on the dashboard.
     */
    public void makeTable() {
        String name = JOptionPane.showInputDialog(topui, getString("TABLE NAME:"), getString("NEW MEMORY TABLE"), JOptionPane.QUESTION_MESSAGE);
        if(name == null) {
            return;
        }
        try {
            connect();
            createTable(name.trim());
            refreshDashboard();
        } catch(SQLException | IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage());
        }
    }

    public synchronized void createTable(String name) throws SQLException {
        connect();
        String t = quote(name);
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + t + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, SOURCE VARCHAR NOT NULL, TARGET VARCHAR NOT NULL, SOURCE_LANG VARCHAR(64), TARGET_LANG VARCHAR(64))");
            st.execute("CREATE INDEX ON " + t + " (SOURCE)");
        }
    }

    /**
     * Lists the tables again on the open dashboard, if there is one.
     */
    public void refreshDashboard() {
        DashboardView dashboard = topui.getTabView().getDashboard();
        List names = getTableNames();
        if(dashboard != null && names != null) {
            dashboard.setDatabaseTables(names);
        }
    }

    /**
     * Copies the units of a loaded memory into a table (created first when newTable). A unit whose
     * source and target are already in the table is not added again. Returns the units added.
     */
    public synchronized int importMemory(Memory memory, String table, boolean newTable) throws SQLException {
        if(newTable) {
            createTable(table);
        }
        connect();
        String t = quote(table);
        boolean auto = conn.getAutoCommit();
        conn.setAutoCommit(false);
        int count = 0;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + t + " (SOURCE, TARGET, SOURCE_LANG, TARGET_LANG) SELECT ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM " + t + " WHERE SOURCE = ? AND TARGET = ?)")) {
            for(String[] u : memory.getUnits()) {
                ps.setString(1, u[0]);
                ps.setString(2, u[1]);
                ps.setString(3, memory.getSourceLanguage());
                ps.setString(4, memory.getTargetLanguage());
                ps.setString(5, u[0]);
                ps.setString(6, u[1]);
                count += ps.executeUpdate();
            }
            conn.commit();
        } catch(SQLException ex) {
            conn.rollback();
            throw ex;
        } finally {
            conn.setAutoCommit(auto);
        }
        return count;
    }

    /**
     * The {source, target} units of a table.
     */
    public synchronized List<String[]> findUnits(String table) throws SQLException {
        connect();
        List<String[]> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT SOURCE, TARGET FROM " + quote(table))) {
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                list.add(new String[] {rs.getString(1), rs.getString(2)});
            }
        }
        return list;
    }

    private static String getString(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }
}
