package translator.web;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

import translator.AppPreferences;
import translator.MainView;

/**
 * The TM-Town service: sign-in and the signed-in user's documents, which the dashboard shows
 * as its "TM-Town Resources" tab. GET {base}/api/v1/documents answers
 * {documents:[{name, size, modified}]}.
 */
public class TMTown {

    private final MainView topui;
    final ServiceLogin login;

    private JPanel view;
    private JLabel statusLabel;
    private JButton signInButton;
    /**
     * Cells are never editable; the table only shows the documents.
     */
    final DefaultTableModel documents = new DefaultTableModel(new Object[] {
        ServiceLogin.text("DOCUMENT"), ServiceLogin.text("SIZE"), ServiceLogin.text("MODIFIED")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public TMTown(MainView topui) {
        this.topui = topui;
        // The URL is built at each sign-in, so a changed base URL is used at once.
        login = new ServiceLogin(topui, "TM-Town", () -> AppPreferences.tmtownBaseURL + "/api/v1/login", this::signedIn);
    }

    public void showLoginFrame() {
        login.show();
    }

    /**
     * Loads the documents; an open dashboard that does not show them yet is rebuilt, so that it
     * adds them as a tab.
     */
    private void signedIn() {
        // Built first, so the status label exists before loadDocuments reports into it.
        getTMTownDocumentsView();
        loadDocuments();
        // A panel with no parent is in no dashboard; the dashboard is rebuilt only when one is
        // open.
        if (view.getParent() == null && topui.getTabView().getDashboard() != null) {
            topui.getTabView().restartDashboard();
        }
    }

    /**
     * The documents panel, built once: the sign-in state and a table of the documents.
     */
    public JPanel getTMTownDocumentsView() {
        if (view == null) {
            statusLabel = new JLabel();
            signInButton = new JButton(ServiceLogin.text("SIGN IN"));
            signInButton.addActionListener(e -> showLoginFrame());
            JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 6));
            north.add(statusLabel);
            north.add(signInButton);
            view = new JPanel(new BorderLayout());
            view.add(north, BorderLayout.NORTH);
            view.add(new JScrollPane(new JTable(documents)), BorderLayout.CENTER);
        }
        // Refreshed on every call, also for a panel built earlier.
        showStatus(null);
        return view;
    }

    private void showStatus(String error) {
        String user = login.getUserName();
        if (error != null) {
            statusLabel.setForeground(Color.RED);
            statusLabel.setText(error);
        } else {
            // Null returns the label to the look and feel's default color.
            statusLabel.setForeground(null);
            statusLabel.setText(user == null ? ServiceLogin.text("NOT SIGNED IN")
                    : ServiceLogin.text("SIGNED IN AS") + " " + user);
        }
        // Shown whenever not signed in, also beside an error.
        signInButton.setVisible(user == null);
    }

    private void loadDocuments() {
        // Read on the event thread at the call, so a later sign-out does not change this request.
        String token = login.getToken();
        new SwingWorker<JSONArray, Void>() {
            @Override
            protected JSONArray doInBackground() throws IOException {
                return ServiceLogin.request("GET", AppPreferences.tmtownBaseURL + "/api/v1/documents", token, null)
                        .getJSONArray("documents");
            }

            @Override
            protected void done() {
                try {
                    JSONArray array = get();
                    // Rows are replaced only on success; a failure keeps the old rows and shows
                    // the error as the status.
                    documents.setRowCount(0);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        // Missing fields give "" and a size of 0.
                        documents.addRow(new Object[] {d.optString("name"), d.optLong("size"), d.optString("modified")});
                    }
                    showStatus(null);
                } catch (ExecutionException ex) {
                    showStatus(ex.getCause().getMessage());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Takes the documents panel out of the container holding it (the previous dashboard's tabs).
     */
    public void removeView() {
        if (view != null && view.getParent() != null) {
            // Taking it out lets the next dashboard add it again.
            view.getParent().remove(view);
        }
    }

    /**
     * Removes the documents panel, closes the sign-in window and forgets the token and documents;
     * the program then has no TM-Town service until its box is checked again.
     */
    public void closeResource() {
        // The current instance is only dropped here; the cleanup below runs for an instance that
        // is no longer current.
        if (topui.getResourceView().getTMTownService() == this) {
            // a closed service is dropped, so that no new dashboard shows its documents
            topui.getResourceView().setTMTownService("");
            return;
        }
        removeView();
        login.close();
        documents.setRowCount(0);
        // A panel never built has no labels to update.
        if (view != null) {
            showStatus(null);
        }
    }
}
