package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.database.DatabaseView;
import translator.xliff.XliffMenu;

/*
 * Main window
 */
public class MainView extends JFrame {

    /**
     * The main panel (BorderLayout) holds the main tool bars NORTH and the tab view CENTER. The
     * dashboard swaps the tool bars and the menu bar for its own while it is shown.
     */
    private final JPanel mainPanel;
    private final JPanel toolBarsPanel;
    private final JMenuBar mainMenubar;
    private final JMenu helpMenu;
    private final XliffMenu xliffMenu;
    private final TabView tabView;
    private final SourceView sourceView;
    private final TargetView targetView;
    private final MatchBoard matchBoard;
    private final ResourceView resourceView;
    private final ResourceLoader resourceLoader;
    private final MemoryView memoryView;
    private final DatabaseView databaseView;
    private final ProjectView projectView;
    private final WorkflowView workflowView;
    /**
     * The text component that last had the focus (source, target or chat pane).
     */
    private JTextComponent focusedTextComponent;

    /**
     * Built on the Swing event thread: main creates it inside invokeLater, after the look and feel
     * is set.
     */
    public MainView() {
        super("Translator");
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        mainPanel = new JPanel(new BorderLayout());
        // The colour is read from UIManager, so setLookAndFeel must run before this constructor or
        // the panel keeps the old look's colour.
        mainPanel.setBackground(getMainPanelBackgroundColor());
        setContentPane(mainPanel);

        // A view's constructor may use the getters of the views built before it.
        tabView = new TabView(this);
        sourceView = new SourceView(this);
        targetView = new TargetView(this);
        matchBoard = new MatchBoard(this);
        resourceView = new ResourceView(this);
        resourceLoader = new ResourceLoader(this);
        memoryView = new MemoryView(this);
        databaseView = new DatabaseView(this);
        projectView = new ProjectView(this);
        workflowView = new WorkflowView(this);

        // menus: Project and Help
        xliffMenu = new XliffMenu(this);
        helpMenu = new JMenu(bundle.getString("HELP"));
        JMenuItem aboutItem = new JMenuItem(bundle.getString("ABOUT") + "...");
        aboutItem.addActionListener(e -> showAbout());
        helpMenu.add(aboutItem);
        mainMenubar = new JMenuBar();
        mainMenubar.add(xliffMenu);
        mainMenubar.add(helpMenu);
        setJMenuBar(mainMenubar);

        // main tool bars: Dashboard, Previous, Next
        Color fg = new Color(AppPreferences.toolBarsForeground);
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setOpaque(false);
        bar.setBorder(BorderFactory.createEmptyBorder());
        bar.add(toolButton(bundle.getString("DASHBOARD"), MaterialDesign.MDI_VIEW_DASHBOARD, fg, "MainDashboard",
                e -> tabView.restartDashboard()));
        bar.add(toolButton(bundle.getString("PREVIOUS"), MaterialDesign.MDI_CHEVRON_LEFT, fg, "MainPrevious",
                e -> workflowView.getWorkflowManager().previous()));
        bar.add(toolButton(bundle.getString("NEXT"), MaterialDesign.MDI_CHEVRON_RIGHT, fg, "MainNext",
                e -> workflowView.getWorkflowManager().next()));
        // Left-aligned flow with 4 px between tool bars and 2 px above and below them.
        toolBarsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        toolBarsPanel.setBackground(getMainPanelBackgroundColor());
        toolBarsPanel.add(bar);

        mainPanel.add(toolBarsPanel, BorderLayout.NORTH);
        mainPanel.add(tabView, BorderLayout.CENTER);

        // Closing ends the translation (the target is stored and the file saved), then saves the
        // preferences with the session's resources.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // endTranslation runs first so that the saved preferences and resources include
                // what it stores.
                workflowView.getWorkflowManager().endTranslation();
                savePrefs(true);
                dispose();
                // System.exit also stops the JavaFX toolkit, which setImplicitExit(false) keeps
                // running after its windows close.
                System.exit(0);
            }
        });

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Four fifths of the screen; the multiply comes before the integer divide, e.g. 1920x1080
        // gives 1536x864.
        setSize(screen.width * 4 / 5, screen.height * 4 / 5);
        // A null component centres the frame on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * A flat tool bar button whose icon is 4 points larger than the button's font, e.g. a 12 pt
     * font gives a 16 pt icon in fg.
     */
    private static JButton toolButton(String text, MaterialDesign icon, Color fg, String name, ActionListener action) {
        JButton b = new JButton(text);
        b.addActionListener(action);
        b.setIcon(FontIcon.of(icon, b.getFont().getSize() + 4, fg));
        b.setForeground(fg);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setName(name);
        return b;
    }

    private void showAbout() {
        AboutDialog dlg = new AboutDialog(this);
        centerOnWindow(dlg);
        dlg.setVisible(true);
    }

    /**
     * Centres dlg over this frame by its preferred size. The frame must be showing, since
     * getLocationOnScreen throws otherwise. A dialog larger than the frame gets a negative offset
     * and sticks out to the left and above; nothing clamps it. Example: a 1000x800 frame at (100,
     * 50) and a 400x300 dialog give (400, 300).
     */
    private void centerOnWindow(Window dlg) {
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    }

    /**
     * Loads the preferences, starts the JavaFX toolkit (for its choosers and the web view) and
     * shows the window with the dashboard.
     */
    public static void main(String[] args) {
        // Must come first: the locale, the look and feel and the colours are all read from
        // AppPreferences.
        AppPreferences.load();
        try {
            Platform.startup(() -> { });
            // The toolkit must outlive its last window: choosers and web views come and go.
            Platform.setImplicitExit(false);
            // Set only once startup has succeeded; the choosers check this flag to pick JavaFX or
            // Swing.
            AppPreferences.setJavaFXReady(true);
        } catch (RuntimeException ex) {
            // Without JavaFX the Swing choosers are used.
            Logger.getLogger(MainView.class.getName()).log(Level.WARNING, "JavaFX is not available", ex);
        }
        SwingUtilities.invokeLater(() -> {
            setLookAndFeel();
            MainView mv = new MainView();
            mv.setVisible(true);
            // The dashboard is started only after the frame is visible.
            mv.getTabView().restartDashboard();
        });
    }

    /**
     * Installs the look and feel named in AppPreferences.laf when it is installed here, and records
     * whether it is the GTK look.
     */
    private static void setLookAndFeel() {
        // Matched by display name, not class name. With no match the current look stays.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getName().equals(AppPreferences.laf)) {
                try {
                    UIManager.setLookAndFeel(info.getClassName());
                } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.WARNING, "Look and feel " + info.getName(), ex);
                }
                // The first match ends the search even when installing it failed.
                break;
            }
        }
        // Reflects the look actually in force, which is not always the one named in the
        // preferences.
        AppPreferences.linuxGTK = UIManager.getLookAndFeel().getID().equals("GTK");
    }

    /**
     * Saves the preferences; withResources first writes the session's resource, glossary and
     * memory lists back into their preference strings. An open dashboard keeps its dividers.
     */
    public void savePrefs(boolean withResources) {
        DashboardView dashboard = tabView.getDashboard();
        // The dashboard keeps its divider positions, but not while it is adding a file.
        if (dashboard != null && !dashboard.isAddingFile()) {
            dashboard.getDividersLocation();
        }
        if (withResources) {
            // These write the session's lists into AppPreferences and must come before save, or
            // the old lists would be written.
            resourceLoader.setLastResourcesString();
            resourceLoader.setLastGlossariesString();
            resourceLoader.setLastMemoriesString();
        }
        AppPreferences.save();
    }

    /**
     * Shows the preferences dialog at the given tab. owner is the dialog's owner, or null for this
     * window.
     */
    public void showOptions(Window owner, int tab) {
        // The dialog is centred on this frame even when owner is another window.
        Options dlg = new Options(this, owner, tab);
        centerOnWindow(dlg);
        dlg.setVisible(true);
    }

    /**
     * Gives the window back its normal focus order after the dashboard's.
     */
    public void setMainPanelFocusPolicy() {
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
    }

    public void setFocusedTextComponent(JTextComponent c) {
        focusedTextComponent = c;
    }

    /**
     * Paints the image at url behind the text of the viewport.
     */
    public void setBackgroundImage(URL url, ScrollPaneWatermark viewport) {
        // A failure is only logged; the user is not told.
        try {
            viewport.setBackgroundTexture(url);
        } catch (IOException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.WARNING, "Background image " + url, ex);
        }
    }

    /**
     * The same colour with the given alpha (0-255).
     */
    public Color toAlphaColor(Color c, int alpha) {
        // Color rejects an alpha outside 0-255 with IllegalArgumentException. Example: (Color.RED,
        // 128) gives half-transparent red.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /**
     * The tool bar colour: AppPreferences.tbackground2, or the look's panel colour when it is 0.
     */
    public Color getMainPanelBackgroundColor() {
        // The preference is ARGB and its alpha is kept. 0 means none is set, so fully transparent
        // black can never be chosen.
        if (AppPreferences.tbackground2 != 0) {
            return new Color(AppPreferences.tbackground2, true);
        }
        return UIManager.getColor("Panel.background");
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    public JPanel getToolBarsPanel() {
        return toolBarsPanel;
    }

    public JMenuBar getMainMenubar() {
        return mainMenubar;
    }

    public JMenu getHelpMenu() {
        return helpMenu;
    }

    public XliffMenu getXliffMenu() {
        return xliffMenu;
    }

    public TabView getTabView() {
        return tabView;
    }

    public SourceView getSourceView() {
        return sourceView;
    }

    public TargetView getTargetView() {
        return targetView;
    }

    public JTextPane getSourcePane() {
        return sourceView.getTextPane();
    }

    public JTextPane getTargetPane() {
        return targetView.getTextPane();
    }

    public MatchBoard getMatchBoard() {
        return matchBoard;
    }

    public ResourceView getResourceView() {
        return resourceView;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public MemoryView getMemoryView() {
        return memoryView;
    }

    public DatabaseView getDatabaseView() {
        return databaseView;
    }

    public ProjectView getProjectView() {
        return projectView;
    }

    public WorkflowView getWorkflowView() {
        return workflowView;
    }
}
