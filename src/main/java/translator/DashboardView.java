/*
 * Builds the start-up dashboard of the main window: language-pair combos, buttons to start, open
 * or add a project, and check-box lists of resources, memories, glossaries, online services and
 * database tables, arranged in nested split panes. The constructor replaces the main window's
 * toolbars, menu bar and drop target with its own; resetToolBar and closeDashboard undo those
 * changes. When a project is created or opened, gatherResources, gatherMemories and
 * gatherTotalRecallTables copy the checked boxes into the resource loader, the memory view and
 * AppPreferences before the project view or the xliff menu takes over. Project templates are
 * written from the same check-box state, and loading a template rebuilds the dashboard through
 * restartUI.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.BasicToolBarUI;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.database.DatabaseView;
import translator.tmx.Memory;
import translator.ui.CTFocusTraversalPolicy;
import translator.ui.CustomTabbedPaneUI;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.web.TMTown;
import translator.xliff.XliffFile;
import translator.xliff.XliffFileEditor;
import translator.xliff.XliffMenu;

/*
 * Dashboard panel
 */
public class DashboardView extends GridPanel {

    /**
     * Holds sp0 as tab 0, which other methods retitle with setTitleAt(0, ...), plus an optional
     * tab for the online documents view. It is created only in normal mode, so every use outside
     * the constructor first checks it for null.
     */
    private JTabbedPane jTab;
    /**
     * Strip holding bar and bar2 that the constructor places at the top of the main panel in place
     * of the main toolbars. Because it lives in the main panel and not in this dashboard,
     * removeToolBars has to take it out separately.
     */
    private GridPanel toolbars;
    /**
     * Its client property "memory" holds the Memory that gatherTotalRecallTables fills with the
     * checked table names and that the Options button edits.
     */
    private JPanel databasePanel; // panel for Total Recall tables
    /**
     * One box per web resource or image. Each box's name is the resource path, and that name is
     * the key used when resources are gathered, exported to a template or removed through the
     * context menu.
     */
    private JPanel resourcesPanel;
    /**
     * Memory list. Component 0 is the project-memory box; each later box keeps its Memory under
     * client property "tm". This is why loops over this panel skip index 0 when they collect
     * memory files.
     */
    private JPanel segmentsPanel;
    /**
     * Glossary list. Component 0 is the project-glossary box, and each file glossary carries
     * client property "type" set to "glossary", which gatherResources and exportTemplateNode
     * require before they take its path.
     */
    private JPanel termsPanel;
    /**
     * Service boxes named "API: ..."; the names, not the visible labels, are matched when services
     * are gathered, exported or disabled, so a box renamed here must be renamed in those methods
     * too.
     */
    private JPanel apiServicesPanel;
    /**
     * Stays null when the loader lists no recent projects; the Open button, the Enter action, the
     * focus order and the remove-project menu item all change behaviour on that null.
     */
    private JComboBox recentProjectsCombo; // combo for recent projects
    private JComboBox sourceLanguageCombo; //source language box
    private JComboBox targetLanguageCombo; //target language box
    private JButton langPairButton; // button to reverse languages
    /**
     * Project paths in the same order as the first entries of recentProjectsCombo. A path is added
     * to both or to neither, so combo index i, below the two trailing open entries, selects
     * element i here.
     */
    private List recentProjectsList;
    /**
     * Project file whose source-language and target-language attributes the language combos keep
     * equal to fileSLang and fileTLang; it is handed to the project editor dialogs.
     */
    private XliffFile projectFile;
    /**
     * Main window that owns this dashboard; it supplies the resource loader, the views, and the
     * panels and menus that the dashboard swaps out and restores.
     */
    private MainView topui;
    private JMenuBar menuBar;
    private XliffMenu xliffmenu;
    /**
     * True when the dashboard only adds a document to an open project. The list panels, the
     * recent-projects controls, the Open button and the tab pane are then not built, and the
     * gather methods return at once.
     */
    private boolean addingFile = false;
    /**
     * Together with addingFile, makes a confirmed editor dialog call replaceProjectFile instead of
     * createProjectFile; it also keeps the menu button off the toolbar.
     */
    private boolean replacingFile = false;
    private JToolBar bar;
    private JToolBar bar2;
    private JToolBar barS; // memories
    private JToolBar barR; // resources
    private JToolBar barP; // glossaries
    private JToolBar barD; // Total Recall tables
    private JButton goButton;
    private JButton newButton;
    private JButton menuButton;
    /**
     * Title of tab 0: the current template's name without its extension, otherwise "Dashboard".
     * createPopUpMenu leaves out the template whose base name equals it.
     */
    private String tabTitle = "Dashboard";
    /**
     * True only when alpha is -1, tBackgroundIm is empty and the GTK look is off.
     */
    boolean textColor;
    /**
     * When true, the JavaFX branch of addGlossary asks for a folder of glossaries instead of a
     * single file.
     */
    private boolean mergeGlossaries;
    /**
     * HTML img tag for the icon built in the constructor, or ">" when the icon's URL cannot be
     * formed.
     */
    private String imFilePath;
    /**
     * Outermost split pane, placed in tab 0. Its two children depend on activeMenu7, and its
     * divider position is stored as dashboardDivider3.
     */
    private JSplitPane sp0; 
    /**
     * Holds the glossaries panel together with either the memories panel (traditional layout,
     * below it) or sp3 (grid layout, beside it); its divider is stored as dashboardDivider.
     */
    private JSplitPane sp1;
    /**
     * Vertical split of the memories panel over the database-table panel, placed in sp0 only in
     * the grid layout; its divider is stored as dashboardDivider1.
     */
    private JSplitPane sp2;
    /**
     * Vertical split of the resources panel over the services panel, used in both layouts; its
     * divider is stored as dashboardDivider2.
     */
    private JSplitPane sp3;
    /**
     * White or black, picked from the luminance of barsColor so toolbar text and icons contrast
     * with the bar color.
     */
    private Color barsFontColor;
    /**
     * White or black, picked from the luminance of the dashboard background and used as the text
     * color of every list check box.
     */
    private Color panelsFontColor; 
    /**
     * True when no source language was saved. New-project actions then only show a prompt to
     * choose a language pair, until a combo listener clears the flag.
     */
    private boolean firstRun = false;

    /**
     * Builds every part of the dashboard, and the order of steps matters: the list panels are
     * filled before their toolbars count rows to decide on a select-all box, newButton exists
     * before the titled borders borrow its font, and the focus policy and Enter binding come last,
     * once the buttons and combos they reference exist. add and replace choose adding or replacing
     * mode for an open project.
     */
    public DashboardView(MainView jowner, XliffMenu xliffmenu, XliffFile projFile, boolean add, boolean replace) {    
        projectFile = projFile;
        topui = jowner;
        this.xliffmenu = xliffmenu;
        
        // Icon file under the icons folder for the dashboard icon size; it is used only to build
        // imFilePath.
        File imFile = new File(AppPreferences.iconsPath + AppPreferences.iconsSizeDashboard + AppPreferences.fs +  "document_page_next.png");
       
        try {
            // toURI().toURL().toExternalForm() yields a file: URL string that an HTML img tag can
            // load from disk, with special characters of the path escaped.
            imFilePath = imFile.toURI().toURL().toExternalForm();
            imFilePath = "<img src=\"" + imFilePath + "\">";
        } catch (MalformedURLException ex) {
            Logger.getLogger(DashboardView.class.getName()).log(Level.SEVERE, null, ex);
            // If the URL cannot be built the tag becomes ">", so imFilePath is set on both paths
            // and never left null.
            imFilePath = ">"; 
        }
        
        setLayout(new BorderLayout());
        setName("Dashboard");
        setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        
        textColor = false;
        if(AppPreferences.alpha == -1 && AppPreferences.tBackgroundIm.length() <= 0 && !AppPreferences.linuxGTK) {
            textColor = true;        
        }

        String backgroundIm = null;
        String backgroundImCenter = null;
        Color colorPanels;
        Color colorTitleBorder;
        Border borderPanels;
        Border borderBars;
        Color borderFontColor;
        Color barsColor;
         
        // Any theme name other than "Coffeehouse", the empty string included, takes the light
        // branch; a null theme takes the Coffeehouse branch, which matches the check state of the
        // dark-dashboard menu item.
        if(AppPreferences.themeDashboard != null && !AppPreferences.themeDashboard.equals("Coffeehouse")) {
            colorPanels = new Color(AppPreferences.dashboardBackgroundPanels);
            colorTitleBorder = Color.WHITE;
            // Panels get a one-pixel line on all four sides and bars only a top line, both in the
            // title-border color, which is white here and gray in the Coffeehouse branch.
            borderPanels = BorderFactory.createMatteBorder(1, 1, 1, 1, colorTitleBorder); 
            borderBars = BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder);
            // The light theme uses its texture only when pBackgroundIm is set and background is
            // -1; the Coffeehouse branch below needs only a non-empty pBackgroundIm.
            if(AppPreferences.pBackgroundIm.length() > 0 && AppPreferences.background == -1) {
                backgroundImCenter = AppPreferences.backgroundPath + "texture2.jpg"; 
            }
            borderFontColor = Color.BLACK;
            // Both branches use the same bar color, so barsFontColor comes out the same in either
            // theme.
            barsColor = new Color(40,113,95);
        } else { // Coffeehouse LAF
            colorPanels = new Color(AppPreferences.dashboardBackgroundPanels);
            colorTitleBorder = Color.GRAY;
            borderPanels = BorderFactory.createMatteBorder(1, 1, 1, 1, colorTitleBorder);  
            borderBars = BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder);
            if(AppPreferences.pBackgroundIm.length() > 0) {
                backgroundImCenter = AppPreferences.backgroundPath + "texture.jpg"; 
            }
            borderFontColor = Color.WHITE;
            barsColor = new Color(40,113,95);
        }

// set background image
        if(backgroundImCenter != null) {
            try {
                File imaFile = new File(backgroundImCenter);
                // The image is applied only when the file exists; otherwise the panel keeps the
                // solid color set next. URL and IO errors are logged and the constructor continues
                // without an image.
                if(imaFile.exists()) {
                    setTransparent(true);               
                    setImage(imaFile.toURI().toURL());
                } 
            } catch (MalformedURLException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }           
        } 
        // Set after the optional image so that getBackground() in the next step reads this color
        // when panelsFontColor is computed.
        setBackground(colorPanels); // Start dashboard panels with default color
         
        // Perceived brightness with weights 0.299, 0.587 and 0.114 for red, green and blue,
        // truncated to an int; results under 186 get white text, 186 and above get black.
        int grey = (int)(getBackground().getRed()*0.299 + getBackground().getGreen()*0.587 + getBackground().getBlue()*0.114);
        panelsFontColor = (grey<186) ? Color.WHITE : Color.BLACK;
        
        // Example: barsColor (40,113,95) gives 11.96 + 66.33 + 10.83 = 89.12, truncated to 89,
        // which is below 186, so bar text and icons are white.
        grey = (int)(barsColor.getRed()*0.299 + barsColor.getGreen()*0.587 + barsColor.getBlue()*0.114);
        barsFontColor = (grey<186) ? Color.WHITE : Color.BLACK;
      
        // Layout bars
        Border border2 = BorderFactory.createEmptyBorder(0, 0, 0, 0);
        // bar carries the source combo, the swap button and the target combo, added near the end
        // of the constructor.
        bar = new JToolBar();
        // Under GTK each of the six toolbars gets the basic toolbar UI and a horizontal BoxLayout,
        // so its items lie in one row.
        if(AppPreferences.linuxGTK) {
            bar.setUI(new BasicToolBarUI());
            bar.setLayout(new BoxLayout(bar, BoxLayout.LINE_AXIS));
        }
        bar.setBorder(border2);
        bar.setFloatable(false);
        // bar and bar2 are see-through so the toolbars strip behind them shows; the four panel
        // bars below are opaque and filled with barsColor.
        bar.setOpaque(false);
        bar.setBackground(topui.getMainPanelBackgroundColor());
        
        // bar2 carries the menu button, the New or Add button, the Open button and the
        // recent-projects combo, in that order.
        bar2 = new JToolBar();
        if(AppPreferences.linuxGTK) {
            bar2.setUI(new BasicToolBarUI());
            bar2.setLayout(new BoxLayout(bar2, BoxLayout.LINE_AXIS));
        }
        bar2.setBackground(topui.getMainPanelBackgroundColor());
        bar2.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        bar2.setFloatable(false);
        bar2.setOpaque(false);
        
        // barS, barR, barP and barD become the bottom tool rows of the memories, resources,
        // glossaries and database-table panels.
        barS = new JToolBar();
        if(AppPreferences.linuxGTK) {
            barS.setUI(new BasicToolBarUI());
            barS.setLayout(new BoxLayout(barS, BoxLayout.LINE_AXIS));
        }
        barS.setFloatable(false);
        barS.setOpaque(true);
        barS.setBackground(barsColor);
        barS.setBorder(borderBars);
        
        barR = new JToolBar();
        if(AppPreferences.linuxGTK) {
            barR.setUI(new BasicToolBarUI());
            barR.setLayout(new BoxLayout(barR, BoxLayout.LINE_AXIS));
        }
        barR.setFloatable(false);
        barR.setOpaque(true);
        barR.setBackground(barsColor);
        barR.setBorder(borderBars);
        
        barP = new JToolBar();
        if(AppPreferences.linuxGTK) {
            barP.setUI(new BasicToolBarUI());
            barP.setLayout(new BoxLayout(barP, BoxLayout.LINE_AXIS));
        }
        barP.setFloatable(false);
        barP.setOpaque(true);
        barP.setBackground(barsColor);
        barP.setBorder(borderBars);
        
        barD = new JToolBar();
        if(AppPreferences.linuxGTK) {
            barD.setUI(new BasicToolBarUI());
            barD.setLayout(new BoxLayout(barD, BoxLayout.LINE_AXIS));
        }
        barD.setFloatable(false);
        barD.setOpaque(true);
        barD.setBackground(barsColor);
        barD.setBorder(borderBars);

        // Stored here because the branches below decide from these flags which controls to build
        // and where to place them.
        this.addingFile = add;
        this.replacingFile = replace;
                                 
        // Drop a file into dashboard panel
        topui.setDropTarget(new DropTarget() {
            // The drop target is set on the whole main window, so a drop anywhere on it starts a
            // project from the dropped file; resetToolBar removes it again with
            // setDropTarget(null).
            @Override public synchronized void drop(DropTargetDropEvent dtde) { 
                String fileName = null;
                try {
                    Transferable tr = dtde.getTransferable();
                    DataFlavor[] flavors = tr.getTransferDataFlavors();
                    // When the Transferable reports no flavors, the flavors of the drop event are
                    // used instead.
                    flavors = (flavors.length == 0) ? dtde.getCurrentDataFlavors() : flavors;
                    // selectBestTextFlavor returns null when no text flavor fits, and the first
                    // flavor is then taken; an empty array makes flavors[0] throw the
                    // ArrayIndexOutOfBoundsException caught below.
                    DataFlavor flavor = DataFlavor.selectBestTextFlavor(flavors);
                    flavor = ( flavor == null ) ? flavors[0] : flavor; 
                   
                    // A URI list read as text through a Reader; it is compared with the chosen
                    // flavor to pick the branch below, and the file list flavor is the other
                    // accepted case.
                    DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.io.Reader");
                    DataFlavor fileListFlavor = DataFlavor.javaFileListFlavor;
                    
                    // Only the first line of the list is read, so when several files are dropped
                    // as a URI list only the first one opens.
                    if (flavor.equals( uriListFlavor )) {
                        dtde.acceptDrop( DnDConstants.ACTION_COPY_OR_MOVE);
                        BufferedReader read = new BufferedReader(flavor.getReaderForText(tr));
                        fileName = read.readLine();
                        if(fileName.startsWith("file://")) {
                            fileName = fileName.substring(7);
                        }
                        fileName = fileName.replace("%20", " ");
                        // A literal plus sign is escaped before decoding because URLDecoder turns
                        // '+' into a space: "a+b.txt" becomes "a%2Bb.txt" and decodes back to
                        // "a+b.txt".
                        fileName = fileName.replace("+", "%2B");
                        if(fileName.length() > 9 && fileName.substring(0,9).equals("localhost")) {
                            fileName = fileName.substring(9);
                        }
                        
                        // Decodes the remaining percent escapes, such as UTF-8 byte sequences of
                        // non-ASCII letters in file names, into the final path.
                        fileName = URLDecoder.decode(fileName, "UTF-8");
                        read.close();
                        dtde.dropComplete(true);
                    } else if (flavor.equals( fileListFlavor )) {
                        // A file-list drop opens a file only when exactly one file was dropped;
                        // with several, fileName stays null and nothing happens after the drop
                        // completes.
                        dtde.acceptDrop( DnDConstants.ACTION_COPY_OR_MOVE);
                        @SuppressWarnings("unchecked")
                        List<File> list = (List<File>) tr.getTransferData(flavor);
                        dtde.dropComplete(true);
                        if(list.size() == 1) {
                            File f = list.get(0);
                            fileName = f.getPath();
                        }
                    } else {
                        // Any other flavor is rejected and fileName stays null.
                        System.err.println("DnD Error");
                        dtde.rejectDrop();
                    }                
                } catch( ArrayIndexOutOfBoundsException e ){
                    // Each failure is only printed to standard error; whatever fileName held when
                    // the failure happened is still used below.
                    System.err.println("DnD not initalized properly, please try again.");
                } catch( IOException e ){
                    System.err.println(e.getMessage());
                } catch (UnsupportedFlavorException e) {
                    System.err.println(e.getMessage());
                } catch (ClassNotFoundException e) {
                    System.err.println( e.getMessage());
                }

                // The file is opened in a later event so the drop handler returns first;
                // addSourceDocument may show modal dialogs or even end the program.
                if(fileName != null) {
                    final File file = new File(fileName);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            addSourceDocument(file);
                        }
                    });
                }              
            } // end method
        }); // end inner class

        // Add recent projects button
        if(!addingFile) {
            // The Open button exists only in normal mode; the Enter action and focus order reach
            // it only when recentProjectsCombo exists, which also requires normal mode.
            goButton =  new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN")) {
                @Override public void actionPerformed(ActionEvent a) { 
                    if(recentProjectsCombo != null) {
                         int i = recentProjectsCombo.getSelectedIndex();
                         if(i != -1) {
                            // The combo ends with two action entries. Example: three projects give
                            // five items; index 3 opens the project-file chooser, index 4 the
                            // project-folder chooser, and indexes 0 to 2 load the path at the same
                            // index of recentProjectsList.
                            if(i == recentProjectsCombo.getItemCount()-2) {
                                newProject(4, false);
                            } else if(i == recentProjectsCombo.getItemCount()-1) {
                                newProject(4, true);
                            } else {                            
                               String p = recentProjectsList.get(i).toString();
                               loadProjectFile(p);
                            } 
                         }                        
                    } else {
                        // Without recent projects the button opens the project-file chooser.
                        newProject(4, false);
                    }
                }
            });
            goButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN A RECENT PROJECT"));
            goButton.setOpaque(true);
            goButton.setFocusPainted(false);
            Font bfont = goButton.getFont();
            float bsize = bfont.getSize2D();
            // Fonts under 18 points are raised to 18 and larger fonts are kept; the same rule is
            // applied to the New, menu and swap buttons.
            if(bsize < 18) {
                goButton.setFont(goButton.getFont().deriveFont(18.0f));
            }

            goButton.setBackground(barsColor);
            goButton.setForeground(barsFontColor);
            goButton.setBorder(new EmptyBorder(4, 20, 4, 20));           
            // The icon is four pixels larger than the font size and drawn in the bar text color,
            // so it follows the luminance choice above.
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOK_OPEN_PAGE_VARIANT, goButton.getFont().getSize()+4, barsFontColor);
            goButton.setIcon(ficon);
            goButton.setName("DashboardOpenRecent");
        }
        
        // Add new project button
        String buttonText;
        String buttonName;
        if(!addingFile) {
            // Both branches give the same label; the difference is that a missing saved source
            // language sets firstRun, which blocks new projects until a language pair is chosen.
            if(AppPreferences.fileSLang != null && AppPreferences.fileSLang.length() > 0) {
                buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");
            } else {
                buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");
                firstRun = true;               
            }
            buttonName = "NewProject";
        } else {
            // In adding mode the label says whether the document is added or replaces one, and the
            // button's name is "AddDocument" either way.
            if(!replacingFile) {
                buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD DOCUMENT");
            } else {
                buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE DOCUMENT");
            }
            buttonName = "AddDocument";
        }
        // In normal mode documentsFolder decides between the file and the folder chooser; in
        // adding mode a single-file chooser is requested.
        newButton = new JButton(new AbstractAction(buttonText) {
            @Override public void actionPerformed(ActionEvent a) {
                // While firstRun is set the button only shows the language-pair prompt and moves
                // the focus to the source combo.
                if(!firstRun) {
                    if(!addingFile) {
                        newProject(0, AppPreferences.documentsFolder);
                    } else {
                        newProject(0, false);
                    }
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    sourceLanguageCombo.requestFocusInWindow();
                }
            }
        });
        newButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK OR DROP A FILE HERE TO START A PROJECT."));
        newButton.setFocusPainted(false);
        newButton.setName(buttonName);
        Font bfont = newButton.getFont();
        float bsize = bfont.getSize2D();
        if(bsize < 18) {
            newButton.setFont(newButton.getFont().deriveFont(18.0f));
        }
        newButton.setOpaque(true);
        newButton.setBackground(barsColor);
        newButton.setForeground(barsFontColor);
        newButton.setBorder(new EmptyBorder(4, 20, 4, 20));   
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOK_PLUS, newButton.getFont().getSize()+4, barsFontColor);
        newButton.setIcon(ficon);
        
        // Add popup menu button
        menuButton = new JButton();
        menuButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT OPTIONS AND SETTINGS"));
        menuButton.setOpaque(true);
        menuButton.setBackground(barsColor);
        menuButton.setForeground(barsFontColor);
        menuButton.setName("DashboardPopUpMenu");
        
        // The menu opens on mouse press, 20 pixels left of and 20 pixels below the pressed point,
        // in the button's own coordinates.
        menuButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                JButton button = (JButton)e.getSource();            
                int x = e.getX()-20;
                int y = e.getY()+20;
                showDashboardPopUpMenu(button, x, y);
            }
        });
            
        menuButton.setFocusPainted(false);
        menuButton.setBorder(new EmptyBorder(4, 12, 4, 12));  
        bfont = menuButton.getFont();
        bsize = bfont.getSize2D();
        if(bsize < 18) {
            menuButton.setFont(menuButton.getFont().deriveFont(18.0f));
        }
        ficon = FontIcon.of(MaterialDesign.MDI_MENU, menuButton.getFont().getSize()+4, barsFontColor);
        menuButton.setIcon(ficon);
    
        // Fill panels
        
        if(!addingFile) {
            // Select-all box for the database tables. It reads databasePanel's boxes when the
            // event fires, so tables added later by setDatabaseTables are covered too.
            JCheckBox checkAllBox = new JCheckBox(); // all button
            checkAllBox.setForeground(barsFontColor);
            checkAllBox.setOpaque(false);
            checkAllBox.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL"));
            checkAllBox.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT ALL"));
            checkAllBox.addItemListener(new java.awt.event.ItemListener() {
                @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                    int k =e.getStateChange();
                    Component [] comps = databasePanel.getComponents();
                    for(int i = 0; i < comps.length; i++) {
                        if(comps[i] instanceof JCheckBox) {
                            JCheckBox but = (JCheckBox)comps[i];
                            // Boxes already in the wanted state are left alone; only the ones that
                            // differ are switched.
                            if(k == ItemEvent.SELECTED) {
                                if(!but.isSelected()) {
                                    but.setSelected(true);
                                }
                            } else {
                                if(but.isSelected()) {
                                    but.setSelected(false);
                                }
                            }
                        }
                    }
                }
            });
            barD.add(checkAllBox); 
            
            barD.addSeparator();
            
            // Creates a new memory table through the database view.
            JButton tableNewButton  = new JButton(new AbstractAction() {
                @Override public void actionPerformed(ActionEvent a) { 
                    topui.getDatabaseView().makeTable();
                }
            });
            ficon = FontIcon.of(MaterialDesign.MDI_DATABASE, tableNewButton.getFont().getSize()+4, barsFontColor);
            tableNewButton.setIcon(ficon);
            tableNewButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW"));
            tableNewButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY TABLE"));
            tableNewButton.setForeground(barsFontColor);
            tableNewButton.setOpaque(false);
            tableNewButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            barD.add(tableNewButton);
            
            JButton importTMX = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TMX"));
            ficon = FontIcon.of(MaterialDesign.MDI_PLUS_CIRCLE, importTMX.getFont().getSize()+4, barsFontColor);
            importTMX.setIcon(ficon);
            importTMX.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            importTMX.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TMX MEMORY"));
            importTMX.setForeground(barsFontColor);
            importTMX.setOpaque(false);
            importTMX.setName("MenuTRCATToolsExchangeLoadFromTMXMemory");
            importTMX.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Imports a TMX file through the memory view, passing the database view's
                    // mergeTRMemories flag.
                    topui.getMemoryView().memoryOpen(2, topui.getDatabaseView().mergeTRMemories);
                }
            });
            barD.add(importTMX);
            
            JButton optionsButton =  new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS"));
            ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, optionsButton.getFont().getSize()+4, barsFontColor);
            optionsButton.setIcon(ficon);
            optionsButton.setToolTipText("Total Recall options");
            optionsButton.setForeground(barsFontColor);
            optionsButton.setOpaque(false);
            optionsButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            optionsButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The memory is put on databasePanel further down in this constructor, so it
                    // is normally present by the time the button can be clicked; with none, the
                    // click does nothing.
                    Memory m = (Memory)databasePanel.getClientProperty("memory");
                    if(m != null) { 
                        topui.getMemoryView().setTotalRecallMemoryDefaultOptions(m);
                    }
                }
            });
            // The glue pushes the Options button to the right end of the bar.
            barD.add(Box.createHorizontalGlue());
            barD.add(optionsButton);
            
/// Add recent projects combo
            recentProjectsList = new ArrayList();
            // The combo is built only when the loader lists recent projects; otherwise
            // recentProjectsCombo stays null and Open falls back to the project-file chooser.
            List list = topui.getResourceLoader().getLastProjects();
            if(list.isEmpty() == false) {
                // Add semi-persistent projects combo
                recentProjectsCombo = new JComboBox();
                recentProjectsCombo.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A RECENT PROJECT"));
                recentProjectsCombo.setMaximumRowCount(18);
                recentProjectsCombo.setName("RecentProjectsCombo");

                Font cfont = recentProjectsCombo.getFont();
                float fsize = cfont.getSize2D();
                // Fonts under 16 points are raised to 16, as for the two language combos.
                if(fsize < 16) {
                    recentProjectsCombo.setFont(cfont.deriveFont(16.0f));
                }

                String selectedProject = null;

                // Empty and missing paths are skipped before anything is added, so
                // recentProjectsList and the combo entries stay aligned index for index.
                for(int i = 0; i < list.size(); i++) {
                    String p = list.get(i).toString();           
                    if(p != null && p.length() > 0) {
                        File file = new File(p);
                        if(!file.exists()) {
                            continue;
                        }

                        // A project given as an .xlf file, in any letter case, is shown by its
                        // folder's name: "/w/Book/Book.xlf" is listed as "Book".
                        if(!file.isDirectory()) {
                            String nn = file.getName().toLowerCase();
                            if(nn.endsWith(".xlf")) {
                                file = file.getParentFile(); // multi-file project
                            }
                        }

                        String n = file.getName();

                        // Long names are cut: a 50-character name becomes its first 42 characters
                        // plus "...", 45 characters in all.
                        if(n.length() > 45) {
                            n = n.substring(0, 42) + "...";
                        }
                        recentProjectsList.add(p);
                        recentProjectsCombo.addItem(n);

                        // The entry matching currentProject by full path is remembered by its
                        // display name; setSelectedItem then picks the first entry equal to that
                        // name.
                        if(AppPreferences.currentProject != null && AppPreferences.currentProject.equals(p)) {
                            selectedProject = n;
                        }
                    }
                }
                // These two action entries must stay last: the Open button finds them as the last
                // two indexes, and this combo's listener finds them by their text.
                recentProjectsCombo.addItem("Open project...");
                recentProjectsCombo.addItem("Open project folder...");

                // Without a match the combo keeps its default selection, the first entry added.
                if(selectedProject != null) {
                    recentProjectsCombo.setSelectedItem(selectedProject);
                }

                // Only SELECTED events act. The two action entries are matched by their text; the
                // popup is closed first and the chooser opens in a later event, after the combo's
                // own event has finished.
                recentProjectsCombo.addItemListener(new java.awt.event.ItemListener() {
                    @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                        if(e.getStateChange() == ItemEvent.SELECTED) {
                            String s = e.getItem().toString();
                            if(s.equals("Open project...")) {
                                recentProjectsCombo.setPopupVisible(false);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override public void run() {
                                        newProject(4, false);
                                    }
                                });
                            } else if(s.equals("Open project folder...")) {
                                recentProjectsCombo.setPopupVisible(false);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override public void run() {
                                        newProject(4, true);
                                    }
                                });
                            } else { 
                                int i = recentProjectsCombo.getSelectedIndex();
                                // The bounds check keeps the two action entries and any index past
                                // the end of the path list from reaching recentProjectsList.
                                if(i != -1 && i < recentProjectsList.size() && i < recentProjectsCombo.getItemCount()-2) {
                                 
                                    String p = recentProjectsList.get(i).toString();
                                    // Choosing a project makes it current and loads its template;
                                    // setTemplateForProject returns early when that template is
                                    // already loaded.
                                    AppPreferences.currentProject = p;
                                    setTemplateForProject(p);
                                }
                            }
                        }
                    }
                });
            }

/// Add resources
            resourcesPanel = new JPanel();
            resourcesPanel.setOpaque(false);
            // A vertical BoxLayout stacks one check box per row; the other list panels use the
            // same layout.
            BoxLayout boxLayout = new BoxLayout(resourcesPanel, BoxLayout.PAGE_AXIS);
            resourcesPanel.setLayout(boxLayout);
            setResources(false);

//  resources tools
            if(resourcesPanel.getComponentCount() > 2) {
                JCheckBox checkAllBox2 = new JCheckBox(); // all button
                checkAllBox2.setForeground(barsFontColor);
                checkAllBox2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL"));
                checkAllBox2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT ALL"));
                checkAllBox2.setOpaque(false);
                checkAllBox2.addItemListener(new java.awt.event.ItemListener() {
                    @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                        int k =e.getStateChange();
                        Component [] comps = resourcesPanel.getComponents();
                        for(int i = 0; i < comps.length; i++) {
                            if(comps[i] instanceof JCheckBox) {
                                JCheckBox but = (JCheckBox)comps[i];
                                if(k == ItemEvent.SELECTED) {
                                    if(!but.isSelected()) {
                                        but.setSelected(true);
                                    }
                                } else {
                                    if(but.isSelected()) {
                                        but.setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                });
                barR.add(checkAllBox2);
                
                barR.addSeparator();
            }   
            
            // addResource(1) takes the image branch and asks the resource view for an image
            // resource.
            JButton addImageButton = new JButton(new AbstractAction() {
                @Override public void actionPerformed(ActionEvent a) {
                    addResource(1);
                }
            });
            
            ficon = FontIcon.of(MaterialDesign.MDI_PLUS_CIRCLE, addImageButton.getFont().getSize()+4, barsFontColor);
            addImageButton.setIcon(ficon);
            addImageButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD IMAGE"));
            addImageButton.setForeground(barsFontColor);
            addImageButton.setOpaque(false);
            addImageButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            barR.add(addImageButton);
            
/// other resources (services)
            apiServicesPanel = new JPanel();
            apiServicesPanel.setOpaque(false);
            boxLayout = new BoxLayout(apiServicesPanel, BoxLayout.PAGE_AXIS);
            apiServicesPanel.setLayout(boxLayout);
            setServices(false);
            
/// Add memories
            segmentsPanel = new JPanel();
            segmentsPanel.setOpaque(false);
            boxLayout = new BoxLayout(segmentsPanel, BoxLayout.PAGE_AXIS);
            segmentsPanel.setLayout(boxLayout);
            setMemories(false);
            
// memory tools
            if(segmentsPanel.getComponentCount() > 2) {
                JCheckBox checkAllBox2 = new JCheckBox(); // all button
                checkAllBox2.setForeground(barsFontColor);
                checkAllBox2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL"));
                checkAllBox2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT ALL"));
                checkAllBox2.setOpaque(false);
                checkAllBox2.addItemListener(new java.awt.event.ItemListener() {
                    @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                        int k =e.getStateChange();
                        Component [] comps = segmentsPanel.getComponents();
                        for(int i = 0; i < comps.length; i++) {
                            if(comps[i] instanceof JCheckBox) {
                                JCheckBox but = (JCheckBox)comps[i];
                                if(k == ItemEvent.SELECTED) {
                                    if(!but.isSelected()) {
                                        but.setSelected(true);
                                    }
                                } else {
                                    if(but.isSelected()) {
                                        but.setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                });
                barS.add(checkAllBox2);
                
                barS.addSeparator();
            }
            
            // Asks for a single memory file; the next button asks for a folder. Both hand the
            // choice to setTM.
            JButton memoryButton = new JButton(new AbstractAction() { 
                @Override public void actionPerformed(ActionEvent a) {        
                    showTMFileChooser(false);
                }
            });
            
            ficon = FontIcon.of(MaterialDesign.MDI_PLUS_CIRCLE, memoryButton.getFont().getSize()+4, barsFontColor);
            memoryButton.setIcon(ficon);
            memoryButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD MEMORY"));
            memoryButton.setForeground(barsFontColor);
            memoryButton.setOpaque(false);
            memoryButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            
            JButton memoryFolderButton = new JButton(new AbstractAction() { 
                @Override public void actionPerformed(ActionEvent a) {        
                    showTMFileChooser(true);
                }
            });
           
            ficon = FontIcon.of(MaterialDesign.MDI_FOLDER_PLUS, memoryFolderButton.getFont().getSize()+4, barsFontColor);
            memoryFolderButton.setIcon(ficon);
            memoryFolderButton.setName("MenuMemoryMergeMemories");
            memoryFolderButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD FOLDER"));
            memoryFolderButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD MEMORIES FOLDER"));
            memoryFolderButton.setForeground(barsFontColor);
            memoryFolderButton.setOpaque(false);
            memoryFolderButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            
            
            JButton memoryNewButton = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY")) {
                @Override public void actionPerformed(ActionEvent a) {        
                    // Creates a new memory through the memory view.
                    topui.getMemoryView().newSegmentsMemory(false);
                }
            });
            ficon = FontIcon.of(MaterialDesign.MDI_COFFEE, memoryNewButton.getFont().getSize()+4, barsFontColor);
            memoryNewButton.setIcon(ficon);
            memoryNewButton.setForeground(barsFontColor);
            memoryNewButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW TRANSLATION MEMORY"));
            memoryNewButton.setOpaque(false);
            memoryNewButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize)); 
            barS.add(memoryNewButton);
            
            // Order on the bar: new memory, add memory file, add memory folder, after the optional
            // select-all box.
            barS.add(memoryButton);
            barS.add(memoryFolderButton);
            
// Add glossaries
            termsPanel = new JPanel();
            termsPanel.setOpaque(false);
            boxLayout = new BoxLayout(termsPanel, BoxLayout.PAGE_AXIS);
            termsPanel.setLayout(boxLayout);
            setGlossaries(false);

// glossary tools
            if(termsPanel.getComponentCount() > 2) {
                JCheckBox checkAllBox3 = new JCheckBox(); // all button
                checkAllBox3.setForeground(barsFontColor);
                checkAllBox3.setOpaque(false);
                checkAllBox3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL"));
                checkAllBox3.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT ALL"));
                checkAllBox3.addItemListener(new java.awt.event.ItemListener() {
                    @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                        int k =e.getStateChange();
                        Component [] comps = termsPanel.getComponents();
                        for(int i = 0; i < comps.length; i++) {
                            if(comps[i] instanceof JCheckBox) {
                                JCheckBox but = (JCheckBox)comps[i];
                                if(k == ItemEvent.SELECTED) {
                                    if(!but.isSelected()) {
                                        but.setSelected(true);
                                    }
                                } else {
                                    if(but.isSelected()) {
                                        but.setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                });
                barP.add(checkAllBox3);
                
                barP.addSeparator();
            }        
           
            // addGlossary(true) asks for the name of a new glossary file; the next button calls
            // addGlossary(false) to pick an existing one.
            JButton glossaryButton = new JButton(new AbstractAction() { 
                @Override public void actionPerformed(ActionEvent a) {             
                    addGlossary(true);
                }
            });
            ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, glossaryButton.getFont().getSize()+4, barsFontColor);
            glossaryButton.setIcon(ficon);
            glossaryButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY"));
            glossaryButton.setForeground(barsFontColor);
            glossaryButton.setOpaque(false);
            glossaryButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            
            JButton openGlossaryButton = new JButton(new AbstractAction() { 
                @Override public void actionPerformed(ActionEvent a) {             
                    addGlossary(false);
                }
            });
           
            ficon = FontIcon.of(MaterialDesign.MDI_PLUS_CIRCLE, openGlossaryButton.getFont().getSize()+4, barsFontColor);
            openGlossaryButton.setIcon(ficon);
            openGlossaryButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY"));
            openGlossaryButton.setForeground(barsFontColor);
            openGlossaryButton.setOpaque(false);
            openGlossaryButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            
            barP.add(glossaryButton);
            barP.add(openGlossaryButton);
            
// Add TR tables
            databasePanel = new JPanel();  
            databasePanel.setOpaque(false);
            boxLayout = new BoxLayout(databasePanel, BoxLayout.PAGE_AXIS);
            databasePanel.setLayout(boxLayout);

            // The database memory is created once here and kept on the panel;
            // gatherTotalRecallTables later sets its table names and hands it to the memory view.
            Memory m = topui.getMemoryView().createTotalRecallMemory(null);        
            databasePanel.putClientProperty("memory", m);
        
// if already connected to local database fill table names
            DatabaseView dv = topui.getDatabaseView();
            // If the database view is already connected its tables are listed now; otherwise
            // databasePanel stays empty until setDatabaseTables is called.
            if(dv.isConnected()) {
                List tnames = dv.getTableNames();
                if(tnames != null) {
                    setDatabaseTables(tnames);
                }           
            }
        }

    // Language boxes (working languages are listed first)
        String[] wlangs = null;
        // Working languages are stored as a '|'-separated string; split needs "\\|" because a bare
        // '|' means alternation in a regular expression.
        if(AppPreferences.workingLanguages != null && AppPreferences.workingLanguages.length() > 0) {
            wlangs = AppPreferences.workingLanguages.split("\\|");
            LanguageCodes.updateCurrentLangNames(wlangs);
        }
        
// source language
        String[] langs = LanguageCodes.getNames();
        sourceLanguageCombo = new JComboBox(langs);
        sourceLanguageCombo.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE LANGUAGE"));
            
        // Each working language is inserted at index 0, which reverses their order: "A|B" puts B
        // first, then A. An empty entry after them separates them from the full language list.
        if(wlangs != null && wlangs.length > 0) {
            for(int i = 0; i < wlangs.length; i++) {
                String lang = wlangs[i];
                sourceLanguageCombo.insertItemAt(lang, 0);
            }
            sourceLanguageCombo.insertItemAt("", wlangs.length);
        }
        
        String s;
        // A saved source code preselects its language name when LanguageCodes knows it, and is
        // written to the project file either way.
        if(AppPreferences.fileSLang != null && AppPreferences.fileSLang.length() > 0) {
            s = LanguageCodes.getName(AppPreferences.fileSLang);
            if(s != null) {
                sourceLanguageCombo.setSelectedItem(s);
            }
            projectFile.setAttribute("source-language", AppPreferences.fileSLang);         
        } 
        
        Font f = sourceLanguageCombo.getFont();
        float fs = f.getSize2D();
        if(fs < 16) {
            sourceLanguageCombo.setFont(f.deriveFont(16.0f));
        }
        
// target language
        langs = LanguageCodes.getNames();
        targetLanguageCombo = new JComboBox(langs);
        targetLanguageCombo.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A TARGET LANGUAGE"));
            
        if(wlangs != null && wlangs.length > 0) {
            for(int i = 0; i < wlangs.length; i++) {
                String lang = wlangs[i];
                targetLanguageCombo.insertItemAt(lang, 0);
            }
            targetLanguageCombo.insertItemAt("", wlangs.length);
        }
        
        // The saved target code is applied the same way as the source code above.
        if(AppPreferences.fileTLang != null && AppPreferences.fileTLang.length() > 0) {
            s = LanguageCodes.getName(AppPreferences.fileTLang);
            if(s != null) {
                targetLanguageCombo.setSelectedItem(s);
            }
            projectFile.setAttribute("target-language", AppPreferences.fileTLang);        
        }
       
        // lang reverse button
        langPairButton = new JButton();
        // The swap icon is drawn in white, whatever the bar text color is.
        ficon = FontIcon.of(MaterialDesign.MDI_SWAP_HORIZONTAL, langPairButton.getFont().getSize()+4, Color.WHITE);
        langPairButton.setIcon(ficon);
        langPairButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));          
        langPairButton.setOpaque(false);        
        langPairButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Selecting sourceLanguageCombo fires its listener while targetLanguageCombo still holds the old target.
                // Selecting targetLanguageCombo then fires again with the final pair, so the preferences end
                // with the swapped languages.
                String src = (String) sourceLanguageCombo.getSelectedItem();
                String trg = (String) targetLanguageCombo.getSelectedItem();              
                if(src != null && trg != null) {                 
                    sourceLanguageCombo.setSelectedItem(trg);  
                    targetLanguageCombo.setSelectedItem(src);                    
                }
            }
        });
        langPairButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));
        langPairButton.setFocusPainted(false);
        bfont = langPairButton.getFont();
        bsize = bfont.getSize2D();
        if(bsize < 18) {
            // Unlike the other enlarged buttons, the swap button's font is also made bold.
            langPairButton.setFont(langPairButton.getFont().deriveFont(Font.BOLD, 18.0f));
        }

        langPairButton.setForeground(Color.WHITE);
        
        f = targetLanguageCombo.getFont();
        fs = f.getSize2D();
        if(fs < 16) {
            targetLanguageCombo.setFont(f.deriveFont(16.0f));
        }
        
        // combo listeners
        sourceLanguageCombo.addItemListener(new java.awt.event.ItemListener() {
        // A selection change fires twice: first DESELECTED with the old item, then SELECTED with
        // the new one. Both events write the preferences, so the final values come from the
        // SELECTED event.
        @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                String s = e.getItem().toString();
                String s2 = targetLanguageCombo.getSelectedItem().toString();
                
                // The empty separator entry on either side leaves the preferences, the project
                // file and firstRun unchanged.
                if(s.length() == 0 || s2.length() == 0) {
                    return;
                }
                
                // Names are turned into codes with LanguageCodes.getCode; both codes are written
                // on each accepted event, so afterwards the preferences and both project-file
                // attributes match the two combos.
                AppPreferences.fileSLang = LanguageCodes.getCode(s);
                projectFile.setAttribute("source-language", AppPreferences.fileSLang);
                AppPreferences.fileTLang = LanguageCodes.getCode(s2);
                projectFile.setAttribute("target-language", AppPreferences.fileTLang);
                // In normal mode a valid pair clears firstRun and resets the New label, which
                // unblocks the new-project actions.
                if(!addingFile) {

                    firstRun = false;
                    String buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");
                    newButton.setText(buttonText);          
                }  
            }
        });
        
        // Mirror of the source listener, reading the source combo's current item as the other half
        // of the pair.
        targetLanguageCombo.addItemListener(new java.awt.event.ItemListener() {
        @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                String s = e.getItem().toString();
                String s2 = sourceLanguageCombo.getSelectedItem().toString();
                
                if(s.length() == 0 || s2.length() == 0) {
                    return;
                }
                
                AppPreferences.fileTLang = LanguageCodes.getCode(s);
                projectFile.setAttribute("target-language", AppPreferences.fileTLang); 
                AppPreferences.fileSLang = LanguageCodes.getCode(s2);
                projectFile.setAttribute("source-language", AppPreferences.fileSLang); 
                if(!addingFile) {

                    firstRun = false;
                    String buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");    
                    newButton.setText(buttonText);          
                } 
            }
        });
        
        // Layout bars         
        bar.add(sourceLanguageCombo);
        bar.add(langPairButton);
        bar.add(targetLanguageCombo);
        
        // bar2 holds: a strut and the menu button (not when replacing), the New or Add button, the
        // Open button (normal mode) and, with recent projects, an eight-pixel strut and the combo.
        if(!replacingFile) {
            bar2.add(Box.createHorizontalStrut(2));     
            bar2.add(menuButton);
        }
        
        bar2.add(newButton);
  
        if(!addingFile) {
            bar2.add(goButton);
        }

        if(recentProjectsCombo != null) {
            bar2.add(Box.createHorizontalStrut(8));
            bar2.add(recentProjectsCombo);
        }
 
/// Add panels and create dashboard
        sp0 = new JSplitPane();
        // A resize weight of 0.5 shares extra width equally between the two sides when the window
        // is resized.
        sp0.setResizeWeight(0.5);
        BasicSplitPaneUI ui = new BasicSplitPaneUI();
        sp0.setUI(ui);
        // Each split pane gets the basic UI so its divider border can be removed, and a divider
        // twice the preferred dividerSize.
        ui.getDivider().setBorder(null);
        sp0.setOpaque(false);
      
        sp0.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        sp0.setDividerSize(AppPreferences.dividerSize*2);
        
        sp0.addComponentListener(new ComponentAdapter( ) {
            @Override public void componentResized(ComponentEvent e) {
            }
        });
        
        sp1 = new JSplitPane();
        ui = new BasicSplitPaneUI();
        sp1.setUI(ui);
        ui.getDivider().setBorder(null);
        sp1.setOpaque(false);
        sp1.setBorder(BorderFactory.createEmptyBorder());
        sp1.setDividerSize(AppPreferences.dividerSize*2);       
        sp1.addComponentListener(new ComponentAdapter( ) {
            @Override public void componentResized(ComponentEvent e) {
            }
        });

        sp2 = new JSplitPane();
        ui = new BasicSplitPaneUI();
        sp2.setUI(ui);
        ui.getDivider().setBorder(null);
        sp2.setOpaque(false);
        sp2.setBorder(BorderFactory.createEmptyBorder());
        sp2.setDividerSize(AppPreferences.dividerSize*2); 

        sp3 = new JSplitPane();
        ui = new BasicSplitPaneUI();
        sp3.setUI(ui);
        ui.getDivider().setBorder(null);
        sp3.setOpaque(false);
        sp3.setBorder(BorderFactory.createEmptyBorder());
        sp3.setDividerSize(AppPreferences.dividerSize*2);
        
        // Layout: with activeMenu7 (grid), sp0 holds sp2 (memories over tables) on the left and
        // sp1 (glossaries beside sp3) on the right; otherwise sp0 holds sp1 (glossaries over
        // memories) on the left and sp3 on the right. sp3 is resources over services in both.
        if(!addingFile) {
            GridPanel panel2 = new GridPanel(); 
            // The title border is a top line with the title right-aligned above it, in a bold
            // version of newButton's font; it sits inside the panel's four-sided line.
            Border border = BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder),  
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES") + " (TMX)", TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);
            panel2.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));
            panel2.setBackground(colorPanels);
            panel2.setLayout(new BorderLayout());
            panel2.setOpaque(false);
        
            panel2.add(barS, BorderLayout.SOUTH);
            
            JScrollPane scroll  = new JScrollPane(segmentsPanel);
            scroll.setOpaque(false);
            scroll.setBorder(new EmptyBorder(0,0,0,0));
            scroll.setViewportBorder(new EmptyBorder(0,0,0,0)); 
            scroll.getViewport().setOpaque(false);
            panel2.add(scroll, BorderLayout.CENTER);
            // Where the memories panel goes depends on the layout described above.
            if(AppPreferences.activeMenu7) { // grid layout
                sp2.setLeftComponent(panel2);
            } else {
                sp1.setRightComponent(panel2);
            }
        }
        
        if(!addingFile) {
            GridPanel panel3 = new GridPanel();
            Border border = BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder),  
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES") + " (TXT)", TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);
            panel3.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));
            panel3.setBackground(colorPanels);
            panel3.setLayout(new BorderLayout());
            panel3.setOpaque(false);
     
            panel3.add(barP, BorderLayout.SOUTH);

            JScrollPane scroll  = new JScrollPane(termsPanel);
            scroll.setOpaque(false);
            scroll.setBorder(new EmptyBorder(0,0,0,0));
            scroll.setViewportBorder(new EmptyBorder(0,0,0,0)); 
            scroll.getViewport().setOpaque(false);
            panel3.add(scroll, BorderLayout.CENTER);
            // Glossaries are the left or top side of sp1 in both layouts.
            sp1.setLeftComponent(panel3);
        } 
        if(!addingFile) {
            
            GridPanel panel1 = new GridPanel();
            
            Border border = BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder),  
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FREE WEB RESOURCES AND IMAGES"), TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);
            panel1.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));
                       
            panel1.setBackground(colorPanels);
            panel1.setLayout(new BorderLayout());
            panel1.setOpaque(false);
            panel1.add(barR, BorderLayout.SOUTH);
            
            JScrollPane scroll  = new JScrollPane(resourcesPanel);
            scroll.setOpaque(false);
            scroll.setBorder(new EmptyBorder(0,0,0,0));
            scroll.setViewportBorder(new EmptyBorder(0,0,0,0));      
            scroll.getViewport().setOpaque(false);
            panel1.add(scroll, BorderLayout.CENTER); 
            sp3.setLeftComponent(panel1);
            
            GridPanel panel2 = new GridPanel();           
            border = BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder),  
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OTHER RESOURCES AND SERVICES"), TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);
            
            panel2.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));
                     
            panel2.setBackground(colorPanels);
            panel2.setLayout(new BorderLayout());
            panel2.setOpaque(false);
            
            JScrollPane scroll2  = new JScrollPane(apiServicesPanel);
            scroll2.setOpaque(false);
            scroll2.setBorder(new EmptyBorder(0,0,0,0));
            scroll2.setViewportBorder(new EmptyBorder(0,0,0,0));     
            scroll2.getViewport().setOpaque(false);
            panel2.add(scroll2, BorderLayout.CENTER);
            
            // move the second tab view component into the dashboard
            int cc = topui.getTabView().getComponentCount();
            // When the tab view has exactly two components, its second one is moved to the bottom
            // of the services panel; adding a component to a new container removes it from its old
            // one.
            if(cc == 2) {
                panel2.add(topui.getTabView().getComponent(1), BorderLayout.SOUTH);
            }
            
            sp3.setRightComponent(panel2);
        }
    
        // The database panel is shown only in the grid layout; in the traditional layout barD and
        // databasePanel are built but not placed anywhere.
        if(!addingFile && AppPreferences.activeMenu7) {
            GridPanel panel3 = new GridPanel();
           
            Border border = BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder),  
                "Total Recall (MEMORY STORAGE)", TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);
            panel3.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));
            
            panel3.setBackground(colorPanels);
            panel3.setLayout(new BorderLayout());
            panel3.setOpaque(false);
          
            panel3.add(barD, BorderLayout.SOUTH);
            
            JScrollPane scroll  = new JScrollPane(databasePanel);
            scroll.setOpaque(false);
            scroll.setBorder(new EmptyBorder(0,0,0,0));
            scroll.setViewportBorder(new EmptyBorder(0,0,0,0));   
            scroll.getViewport().setOpaque(false);
            panel3.add(scroll, BorderLayout.CENTER);
            sp2.setRightComponent(panel3);
        }
        
// set top dashboard menu
        menuBar = new JMenuBar();
        // The dashboard menu bar carries only the help menu; resetToolBar adds that menu back to
        // the main menu bar.
        menuBar.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        
        menuBar.add(topui.getHelpMenu());

        topui.setJMenuBar(menuBar);
        
// add layouts to dashboard   

    /// remove main bars
        JPanel mainBars = topui.getToolBarsPanel();
        // The main toolbars are removed only when they are currently displayable; resetToolBar
        // puts them back at NORTH.
        if(mainBars.isDisplayable()) {
            topui.getMainPanel().remove(mainBars);
        }
        
    /// add background to main bars
        toolbars = new GridPanel();
        toolbars.setOpaque(true);
        // Leaves a 50-pixel empty gap below the two bars.
        Border border = BorderFactory.createEmptyBorder(0,0,50,0);
        toolbars.setBorder(border);
        
        if(backgroundIm != null) {
            try {
                File imaFile = new File(backgroundIm);
                if(imaFile.exists()) {
                    toolbars.setImage(imaFile.toURI().toURL());            
                } else {
                    toolbars.setGrid(true);
                }
            } catch (MalformedURLException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }         
        }      
        
    // set background toolbars color
        toolbars.setBackground(GridPanel.darker(colorPanels, 0.8));
        
        // FlowLayout places bar and bar2 side by side with 8-pixel gaps and wraps bar2 onto a new
        // row when the window is too narrow.
        toolbars.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 8));

        toolbars.add(bar);
        toolbars.add(bar2);

        // The strip goes into the main panel rather than this dashboard, which is why
        // removeToolBars must take it out separately.
        topui.getMainPanel().add(toolbars, BorderLayout.NORTH);
           
    /// split grid panels vertically

        sp2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // sp2 and sp3 are vertical in both layouts; sp1's orientation is set below.
        sp3.setOrientation(JSplitPane.VERTICAL_SPLIT);
        
   /// orientate divisions
        if(AppPreferences.activeMenu7) { // => grid layout
            // Grid layout: sp1 becomes glossaries beside sp3, and sp0 puts sp2 to its left.
            sp1.setRightComponent(sp3); // main grid
            sp0.setLeftComponent(sp2);
            sp0.setRightComponent(sp1);
        } else { // traditional layout
            // Traditional layout: sp1 turns vertical, glossaries over memories, and sits to the
            // left of sp3.
            sp1.setOrientation(JSplitPane.VERTICAL_SPLIT);
            sp0.setLeftComponent(sp1);
            sp0.setRightComponent(sp3);
        }
      
        if(!addingFile) {
                   
            // set tabTitle
            ProjectTemplate pt = topui.getResourceLoader().getCurrentProjectTemplate();
            // Example: a template named "Legal.xml" gives the tab title "Legal"; a name without a
            // dot is used as it is.
            if(pt != null) {
                String n = pt.getName();
                if(n != null) {
                    int i = n.lastIndexOf(".");
                    if(i != -1) {
                        n = n.substring(0, i);   
                    }
                  
                    tabTitle = n;
                }
            } 
            
        // create multiple views in a tabbed pane       
            jTab = new JTabbedPane();
            jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            jTab.setTabPlacement(JTabbedPane.TOP);
            
            // The custom tab UI is used for the Windows and Metal looks and under GTK; other looks
            // keep their own tab UI.
            if(AppPreferences.laf.equals("Windows") || AppPreferences.laf.equals("Metal")) {      
                jTab.setUI(new CustomTabbedPaneUI());
            } else {
                if(AppPreferences.linuxGTK) {
                    jTab.setUI(new CustomTabbedPaneUI());
                }
            }
 
            jTab.setBorder(new EmptyBorder(0,0,0,0));
            
            // The dashboard is tab 0; newDashboard, exportTemplateNode and setTemplateForProject
            // retitle it by that index.
            jTab.add(tabTitle, sp0);

// add other views (like TMTown resources)
            TMTown tmtown = topui.getResourceView().getTMTownService();
            // An existing TMTown service has its view taken from where it was shown and placed in
            // a second tab here.
            if(tmtown != null) {
                tmtown.removeView();
                jTab.add("TM-Town Resources", tmtown.getTMTownDocumentsView());
            } 
            
            if(AppPreferences.laf.equals("Mac OS")) {
                jTab.setForeground(Color.BLACK);
            }
                       
            // The popup is checked on both press and release because isPopupTrigger is true on
            // press on some platforms and on release on others; it opens only over a tab.
            jTab.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent evt) {
                    if (evt.isPopupTrigger()) {
                        int x = evt.getX();
                        int y = evt.getY();
                        int k = jTab.indexAtLocation(x, y);
                        if(k != -1) {
                            
                            JPopupMenu pop = createPopUpMenu();
                            pop.show(evt.getComponent(), x + 2, y);
                        }
                    }
                }
                @Override public void mouseReleased(MouseEvent evt) {
                    if (evt.isPopupTrigger()) {
                        int x = evt.getX();
                        int y = evt.getY();
                        int k = jTab.indexAtLocation(x, y);
                        if(k != -1) {
                            
                            JPopupMenu pop = createPopUpMenu();
                            pop.show(evt.getComponent(), x + 2, y);
                        }
                    }
                }
            });  
            
            // Only in normal mode does this panel get content; in adding mode the dashboard shows
            // only the toolbar strip on the main panel.
            add(jTab, BorderLayout.CENTER);            
        }

        // Dividers are set and the focus order installed only now, when all components exist.
        setDividersLocation();           
        setDashboardFocusPolicy();
    
        // Dashboard ENTER
        getActionMap().put("ENTER", new AbstractAction("ENTER") {
           // Enter with recent projects clicks New when it has focus and Open otherwise; without
           // recent projects it clicks New. It is bound WHEN_IN_FOCUSED_WINDOW, so it also fires
           // while other components of the window hold the focus.
           public void actionPerformed(ActionEvent evt) {
               if(recentProjectsCombo != null) {
                    if(newButton.hasFocus()) {
                         newButton.doClick();
                    } else {    
                        goButton.doClick();
                    }
               } else {
                   newButton.doClick();      
               }            
           }
        });
        
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    } 

    /**
     * Rebuilds the table list from the given names. A name is checked when it appears in the
     * '|'-separated recallTables preference: with "a|b" and names [a, c], only a is checked.
     */
    public void setDatabaseTables(List list) {             
        HashSet lastTables = new HashSet();
        if(AppPreferences.recallTables != null && AppPreferences.recallTables.length() > 0) {
            String [] s = AppPreferences.recallTables.split("\\|");
            for(int i = 0; i < s.length; i++) {
                String string = s[i];
                if(string != null && string.length() > 0) {
                    lastTables.add(string);
                }
            }
        } 
    
        // Clearing first lets repeated calls replace the list instead of adding duplicate boxes.
        databasePanel.removeAll();
        
        for(Iterator it = list.iterator(); it.hasNext();) {
            
            Object object = it.next();
           
            String name = object.toString();    
  
            JCheckBox jBut = new JCheckBox(name);
            if(lastTables.contains(name)) {
                jBut.setSelected(true);
            }
            jBut.setForeground(panelsFontColor);
            jBut.setOpaque(false);
            // The box name is the table name; gatherTotalRecallTables and exportTemplateNode read
            // the label text, which is the same string.
            jBut.setName(name); // for searching            
            databasePanel.add(jBut);           
        } 

        // The panel is revalidated and repainted only when names were given.
        if(!list.isEmpty()) {
            databasePanel.revalidate();
            databasePanel.repaint();
        } // to refresh dashboard panel
    }
    
    /**
     * Fills the memory list: the project-memory box first, then one box per recent memory path in
     * file-name order. With refresh the old boxes are cleared first and the panel is redrawn at
     * the end.
     */
    private void setMemories(boolean refresh) {
        if(refresh) {
            segmentsPanel.removeAll();
        }
        
        JCheckBox mBut = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT MEMORY"));
        mBut.setForeground(panelsFontColor);
        mBut.setSelected(AppPreferences.projectTMX);
        mBut.setOpaque(false);
        mBut.setName("ProjectTM"); // for searching            
        // The project-memory box writes projectTMX directly on each change.
        mBut.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.projectTMX = true;
                } else {
                    AppPreferences.projectTMX = false;
                }
            }
        });
        
        List slist = topui.getResourceLoader().getLastSegmentMemories();
        
        // PRIMARY strength compares base letters only, so case and accents do not change the
        // order.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(slist, new Comparator() {
            @Override public int compare(Object o1, Object o2) {
                String s1 = o1.toString();
                String s2 = o2.toString();
                
                // Only the file name is compared when both paths contain the separator:
                // "/z/alpha.tmx" sorts before "/a/beta.tmx". If either lacks it, the full strings
                // are compared.
                int i1 = s1.lastIndexOf(AppPreferences.fs);
                int i2 = s2.lastIndexOf(AppPreferences.fs);
                if(i1 != -1 && i2 != -1) {
                    s1 = s1.substring(i1+1);
                    s2 = s2.substring(i2+1);
                }
                return collator.compare(s1, s2);
            }
        });
        
        segmentsPanel.add(mBut);
  
        // Missing files are removed from the list the loader returned, through the iterator so the
        // loop can go on.
        for(Iterator it = slist.iterator(); it.hasNext();) {
            String infoPath = it.next().toString();
                  
            if(infoPath != null && infoPath.length() > 0) {
                
                File rfile = new File(infoPath);
                if(!rfile.exists()) {
                    it.remove();
                    continue;                    
                }

                // Falls back to '/' when the platform separator is absent; a path with neither
                // separator gets no box.
                int i = infoPath.lastIndexOf(AppPreferences.fs); 
                if(i == -1) i = infoPath.lastIndexOf('/');

                String text = null;

                if(i != -1 && infoPath.length() > i) {

                    // Example: "/m/Legal.tmx" is shown as "Legal". The four characters of ".res",
                    // ".tmx" or ".txt" are cut, and any other name, such as a folder, is shown
                    // whole.
                    if(infoPath.endsWith(".res") || infoPath.endsWith(".tmx") || infoPath.endsWith(".txt")) {
                        text = infoPath.substring(i+1, infoPath.length()-4);
                    }  else {
                        text = infoPath.substring(i+1, infoPath.length());
                    }

                    JCheckBox jBut = new JCheckBox(text);
                    jBut.setForeground(panelsFontColor);
                    // Each box carries its own Memory with the path; gatherMemories and
                    // exportTemplateNode read it from the "tm" property.
                    Memory memory = topui.getMemoryView().createSegmentsMemory(false);
                    memory.setPath(infoPath);
                    jBut.putClientProperty("tm", memory);
                    jBut.setOpaque(false);
                    jBut.setName(infoPath); // for searching
                    jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + infoPath);

                    // Boxes for resources loaded in the last session start checked.
                    if(topui.getResourceLoader().isLastSessionResource(infoPath)) {
                        jBut.setSelected(true);
                    }

                    // The context menu opens on press or release, whichever is the platform's
                    // popup trigger, with type 1 for memories.
                    jBut.addMouseListener(new java.awt.event.MouseAdapter() {
                        @Override public void mousePressed(java.awt.event.MouseEvent e) {
                          
                            if (e.isPopupTrigger()) {
                                JCheckBox button = (JCheckBox)e.getSource();
                                showResourceContextMenu(button, e.getX(), e.getY(), 1);
                            }
                        }

                        @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                            
                            if (e.isPopupTrigger()) {
                                JCheckBox button = (JCheckBox)e.getSource();
                                showResourceContextMenu(button, e.getX(), e.getY(), 1);
                            }
                        }
                    });
                    
                    segmentsPanel.add(jBut);                
                }
            }
        }     
        if(refresh) {
            segmentsPanel.revalidate();
            segmentsPanel.repaint(); 
        }
    }
    
    /**
     * Fills the glossary list like setMemories: paths sorted by file name, the project-glossary
     * box first, then one box per existing path, marked with type "glossary".
     */
    private void setGlossaries(boolean refresh) {
        if(refresh) {
            termsPanel.removeAll();
        }
        
        List glist = topui.getResourceLoader().getLastGlossaries();       
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        // Same file-name ordering as in setMemories.
        Collections.sort(glist, new Comparator() {
            @Override public int compare(Object o1, Object o2) {
                String s1 = o1.toString();
                String s2 = o2.toString();
                
                int i1 = s1.lastIndexOf(AppPreferences.fs);
                int i2 = s2.lastIndexOf(AppPreferences.fs);
                if(i1 != -1 && i2 != -1) {
                    s1 = s1.substring(i1+1);
                    s2 = s2.substring(i2+1);
                }
                return collator.compare(s1, s2);
            }
        });
        
        JCheckBox mBut = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT GLOSSARY"));
        mBut.setForeground(panelsFontColor);
        mBut.setSelected(AppPreferences.projectGlossary);
        mBut.setOpaque(false);
        mBut.setName("ProjectTerms"); // for searching
  
        // The project-glossary box writes projectGlossary directly on each change.
        mBut.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.projectGlossary = true;
                } else {
                    AppPreferences.projectGlossary = false;
                }
            }
        });
        
        termsPanel.add(mBut);

        for(Iterator it = glist.iterator(); it.hasNext();) {
            String infoPath = it.next().toString();

            if(infoPath != null && infoPath.length() > 0) {
                
                File rfile = new File(infoPath);
                if(!rfile.exists()) {
                    it.remove();
                    continue;                    
                }

                int i = infoPath.lastIndexOf(AppPreferences.fs); 
                if(i == -1) i = infoPath.lastIndexOf('/');

                if(i != -1 && infoPath.length() > i) {
                    String text = null;

                    // Only ".res" is cut here: "/g/terms.txt" is shown as "terms.txt" and
                    // "/g/terms.res" as "terms".
                    if(infoPath.endsWith(".res")) {
                        text = infoPath.substring(i+1, infoPath.length()-4);
                    } else {
                        text = infoPath.substring(i+1, infoPath.length());
                    }

                    JCheckBox jBut = new JCheckBox(text);
                    jBut.setForeground(panelsFontColor);
                    jBut.putClientProperty("type", "glossary");
                    jBut.setOpaque(false);
                    jBut.setName(infoPath); // for searching
                    // Unlike memories, the tooltip shows the label and not the full path.
                    jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + text);
                    
                    if(topui.getResourceLoader().isLastSessionResource(infoPath)) {
                        jBut.setSelected(true);
                    }
                    
                    jBut.addMouseListener(new java.awt.event.MouseAdapter() {
                        @Override public void mousePressed(java.awt.event.MouseEvent e) {
                          
                            if (e.isPopupTrigger()) {
                                JCheckBox button = (JCheckBox)e.getSource();
                                // Type 3 gives the glossary context menu, which includes the
                                // edit-glossary-info item.
                                showResourceContextMenu(button, e.getX(), e.getY(), 3);
                            }
                        }

                        @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                            
                            if (e.isPopupTrigger()) {
                                JCheckBox button = (JCheckBox)e.getSource();
                                showResourceContextMenu(button, e.getX(), e.getY(), 3);
                            }
                        }
                    });

                    termsPanel.add(jBut);
                }
            }
        }

        if(refresh) {
            termsPanel.revalidate();
            termsPanel.repaint(); 
        }
    }
    
    /**
     * Fills the resource list: when the loader has no recent resources, the .res files of the
     * bundled Internet folder are used; then paths are sorted by file name, missing files and
     * repeated file names are dropped, and one box is added per remaining path.
     */
    private void setResources(boolean refresh) {
        if(refresh) {
            resourcesPanel.removeAll();
        }

        List rlist = topui.getResourceLoader().getLastResources();
        
        // An empty list is seeded with every non-directory .res file in packagePath +
        // "infos/resources/Internet".
        if(rlist.isEmpty()) { // first run
            
            String webResPath = AppPreferences.packagePath + "infos/resources/Internet";
            File file = new File(webResPath);
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file1 = files[i];
                if(file1.isDirectory() == false) {
                    String p = file1.getPath();
                    if(p.endsWith(".res")) {
                        rlist.add(p);
                    }
                }            
            }
        } 

        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(rlist, new Comparator() {
            @Override public int compare(Object o1, Object o2) {
                String s1 = o1.toString();
                String s2 = o2.toString();
                
                int i1 = s1.lastIndexOf(AppPreferences.fs);
                int i2 = s2.lastIndexOf(AppPreferences.fs);
                if(i1 != -1 && i2 != -1) {
                    s1 = s1.substring(i1+1);
                    s2 = s2.substring(i2+1);
                }
                return collator.compare(s1, s2);
            }
        });
        // Tracks file names already listed, so paths ending in the same file name show once: of
        // "/a/x.res" and "/b/x.res" only the first in list order stays, and the other is removed
        // from the list.
        HashSet<String> uniqueFileNames = new HashSet();
        for(Iterator it = rlist.iterator(); it.hasNext();) {
            
            String infoPath = it.next().toString();
            if(infoPath != null && infoPath.length() > 0) {
                
                File rfile = new File(infoPath);
               
                if(!rfile.exists()) {
                    it.remove();
                    continue;                    
                }
                
                String fname = rfile.getName();              
                if(uniqueFileNames.contains(fname)) {                    
                    it.remove();
                    continue;                
                } 
                
                int i = infoPath.lastIndexOf(AppPreferences.fs); 
                if(i == -1) i = infoPath.lastIndexOf('/');

                if(i != -1 && infoPath.length() > i) {
                    String text = null;

                    // ".res" and ".tmx" are cut from the label; other names are shown whole.
                    if(infoPath.endsWith(".res") || infoPath.endsWith(".tmx")) {
                        text = infoPath.substring(i+1, infoPath.length()-4);
                    } else {
                        text = infoPath.substring(i+1, infoPath.length());
                    }                    

                    uniqueFileNames.add(fname);
                    JCheckBox jBut = new JCheckBox(text);
                    jBut.setForeground(panelsFontColor);
                    jBut.setOpaque(false);
                    jBut.setName(infoPath); // for searching
                    jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + text);

                    if(topui.getResourceLoader().isLastSessionResource(infoPath)) {
                        jBut.setSelected(true);
                    }

                    jBut.addMouseListener(new java.awt.event.MouseAdapter() {
                        @Override public void mousePressed(java.awt.event.MouseEvent e) {
                          
                            if (e.isPopupTrigger()) {
                                JCheckBox button = (JCheckBox)e.getSource();
                                // Type 0 gives the resource context menu, which includes the
                                // edit-resource-info item.
                                showResourceContextMenu(button, e.getX(), e.getY(), 0);
                            }
                        }

                        @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                            
                            if (e.isPopupTrigger()) {
                                JCheckBox button = (JCheckBox)e.getSource();
                                showResourceContextMenu(button, e.getX(), e.getY(), 0);
                            }
                        }
                    });

                    resourcesPanel.add(jBut);
                }
            }
        }

        if(refresh) {
            resourcesPanel.revalidate(); // to refresh dashboard panel
            resourcesPanel.repaint();    // to refresh dashboard panel
        
        }
    }
    
    /**
     * Fills the services panel. The two login services always get a box; each other service gets
     * one only when its preference is not -1, checked when it is 1. Their names, not their labels,
     * identify them elsewhere.
     */
    void setServices(boolean refresh) {
        if(refresh) {
            apiServicesPanel.removeAll();
        }   

        JCheckBox prozBut = new JCheckBox("ProZ.com services (term search, KudoZ, etc)");
        prozBut.setForeground(panelsFontColor);
        prozBut.setOpaque(false);
        prozBut.setName("API: ProZ.com"); // for searching
        // Checked when the stored service value is "Proz".
        if(AppPreferences.webServiceProz != null && AppPreferences.webServiceProz.equals("Proz")) {
            prozBut.setSelected(true);
        }
        
        prozBut.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                // Checking the box clears prozUIClosed and shows the login frame, creating the
                // service first when none exists.
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.prozUIClosed = false;
                    // On first use the preference is set before the service is created from it.
                    if(topui.getResourceView().getProzService() == null) { // first run
                            AppPreferences.webServiceProz = "Proz";
                        topui.getResourceView().setProzService(AppPreferences.webServiceProz); 
                        topui.getResourceView().getProzService().showLoginFrame();
                    } else {
                        topui.getResourceView().getProzService().showLoginFrame();
                    }
                } else {
                    // Unchecking acts only when prozUIClosed is set: it clears the flag and
                    // rebuilds the service's view.
                    if(AppPreferences.prozUIClosed) {
                        AppPreferences.prozUIClosed = false;
                        if(topui.getResourceView().getProzService() != null) {
                            topui.getResourceView().getProzService().createView();
                        }
                    }
                }
            }
        });
        
        JCheckBox tmTownBut = new JCheckBox("TM-Town services (segment search, term search, etc.)");
        tmTownBut.setForeground(panelsFontColor);
        tmTownBut.setOpaque(false);
        tmTownBut.setName("API: TM-Town"); // for searching
        if(AppPreferences.webServiceTMTown != null && AppPreferences.webServiceTMTown.equals("TMTown")) {
            tmTownBut.setSelected(true);
        }
        
        // Checking creates the service on first use and shows its login; unchecking does nothing
        // here, and gatherResources closes the service when a project starts.
        tmTownBut.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {    
                   
                    if(topui.getResourceView().getTMTownService() == null) { // first run
                            AppPreferences.webServiceTMTown = "TMTown";
                        topui.getResourceView().setTMTownService(AppPreferences.webServiceTMTown); 
                            topui.getResourceView().getTMTownService().showLoginFrame();
                    } else {
                            topui.getResourceView().getTMTownService().showLoginFrame();
                    }
                }
            }
        });
        
        apiServicesPanel.add(prozBut);
        apiServicesPanel.add(tmTownBut);
        
        // The remaining boxes have no listeners; their state is read only when services are
        // gathered or exported.
        if(AppPreferences.aiServices != -1) {
            JCheckBox serviceBut = new JCheckBox("AI services (ChatGPT, Claude, Gemini)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            // Named "API: ChatGPT"; gatherResources maps this name to aiServices.
            serviceBut.setName("API: ChatGPT"); // for searching
            if(AppPreferences.aiServices == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
        
         if(AppPreferences.webServiceAmazonPolly != -1) {
            JCheckBox serviceBut = new JCheckBox("Amazon Polly (Text To Speech web service)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: Amazon Polly"); // for searching
            if(AppPreferences.webServiceAmazonPolly == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
        
         if(AppPreferences.mt3 != -1) {
            JCheckBox serviceBut = new JCheckBox("MyMemory (Online Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: MyMemory"); // for searching
            if(AppPreferences.mt3 == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
        
        if(AppPreferences.mt2 != -1) {
            JCheckBox serviceBut = new JCheckBox("Microsoft Translator (Online Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: Microsoft Translator"); // for searching
            if(AppPreferences.mt2 == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
        
        if(AppPreferences.mt != -1) {
            JCheckBox serviceBut = new JCheckBox("Google Translate (Online Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: Google Translate"); // for searching
            if(AppPreferences.mt == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
        
         if(AppPreferences.mt6 != -1) {
            JCheckBox serviceBut = new JCheckBox("DeepL (Online Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: DeepL"); // for searching
            if(AppPreferences.mt6 == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
         
         if(AppPreferences.mt7 != -1) {
            JCheckBox serviceBut = new JCheckBox("IBM Watson (Online Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: Watson"); // for searching
            if(AppPreferences.mt7 == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
         
         if(AppPreferences.mt8 != -1) {
            JCheckBox serviceBut = new JCheckBox("Amazon Translate (Online Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: Amazon Translate"); // for searching
            if(AppPreferences.mt8 == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
        
         if(AppPreferences.mt5 != -1) {
            JCheckBox serviceBut = new JCheckBox("Yandex Translate (Online Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: Yandex Translate"); // for searching
            if(AppPreferences.mt5 == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
        
         if(AppPreferences.mt4 != -1) {
            JCheckBox serviceBut = new JCheckBox("Slate Desktop (Local Machine Translation)");
            serviceBut.setForeground(panelsFontColor);
            serviceBut.setOpaque(false);
            serviceBut.setName("API: Slate Desktop"); // for searching
            if(AppPreferences.mt4 == 1) {
                serviceBut.setSelected(true);
            }
            apiServicesPanel.add(serviceBut);
        }
      
        if(refresh) {
            apiServicesPanel.revalidate(); // to refresh dashboard panel
            apiServicesPanel.repaint();    // to refresh dashboard panel
        }
    }
    
    /**
     * Restores the four dividers. Saved pixel positions are used when dashboardDivider1, 2 and 3
     * are all different from -1; otherwise proportional defaults are set in a later event.
     */
    private void setDividersLocation() {
        if(AppPreferences.dashboardDivider1 != -1 && AppPreferences.dashboardDivider2 != -1 && AppPreferences.dashboardDivider3 != -1) {
            sp0.setDividerLocation(AppPreferences.dashboardDivider3);
            sp1.setDividerLocation(AppPreferences.dashboardDivider);
            sp2.setDividerLocation(AppPreferences.dashboardDivider1);
            sp3.setDividerLocation(AppPreferences.dashboardDivider2);
        } else {
            // setDividerLocation(double) uses the pane's current size, so it runs in a later event
            // rather than during construction. The grid layout gives sp0 a third (0.33) on the
            // left; every other pane is split in half.
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    if(AppPreferences.activeMenu7) {
                        sp0.setDividerLocation(0.33);
                    } else {
                        sp0.setDividerLocation(0.5);
                    }
                    sp1.setDividerLocation(0.5);
                    sp2.setDividerLocation(0.5);
                    sp3.setDividerLocation(0.5);
                }
            });
        }
    }
  
    /**
     * Takes the dashboard toolbar strip out of the main panel.
     */
    public void removeToolBars() {
        topui.getMainPanel().remove(toolbars);
    }
    
    /**
     * Undoes the constructor's changes to the window: the help menu goes back on the main menu
     * bar, which is installed again, the drop target is cleared, the dashboard strip is removed
     * and the main toolbars return at NORTH.
     */
    public void resetToolBar() {
    // restore production bars  
        JMenuBar mainMenuBar = topui.getMainMenubar();        
        // A menu has only one parent, so adding it here also takes it off the dashboard's menu
        // bar.
        mainMenuBar.add(topui.getHelpMenu());
        topui.setJMenuBar(mainMenuBar);
        topui.setDropTarget(null);
        
        removeToolBars();
        
        JPanel mainBars = topui.getToolBarsPanel();
        topui.getMainPanel().add(mainBars, BorderLayout.NORTH);
    }
    
    /**
     * Saves the dividers in the pairing setDividersLocation reads: sp1 to dashboardDivider, sp2 to
     * 1, sp3 to 2 and sp0 to 3.
     */
    void getDividersLocation() {
        AppPreferences.dashboardDivider = sp1.getDividerLocation();
        AppPreferences.dashboardDivider1 = sp2.getDividerLocation();
        AppPreferences.dashboardDivider2 = sp3.getDividerLocation();
        AppPreferences.dashboardDivider3 = sp0.getDividerLocation();	
    }
        
    /**
     * Clears the checks of memories, glossaries and database tables while keeping the
     * project-memory and project-glossary boxes at index 0, closes the current template and
     * retitles tab 0 "Dashboard". Resource and service boxes keep their state.
     */
    public void newDashboard() {
// unselect memories, glossaries and Total Recall tables
        Component [] comps = listBoxes(segmentsPanel);
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }
        
        comps = listBoxes(termsPanel);
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }
        
        // Every table box is cleared; this panel has no project box to keep.
        comps = listBoxes(databasePanel);
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }
       
        ResourceLoader rl = topui.getResourceLoader();
        rl.closeProjectTemplate();
        
        if(jTab != null) {
            jTab.setTitleAt(0, "Dashboard");
        }
    }
    
    /**
     * The boxes of a list panel. In add mode the list panels are not built, so there are none.
     */
    private Component[] listBoxes(JPanel panel) {
        return addingFile ? new Component[0] : panel.getComponents();
    }
    
    /**
     * Closes the dashboard: dividers are saved first, while the panes still exist; then the tabs
     * are removed, the tab view drops the dashboard and the main panel's focus order returns.
     */
    public void closeDashboard() {
        getDividersLocation();
        
        if(jTab != null) {
            jTab.removeAll();
        }
        topui.getTabView().removeDashboard();
        topui.setMainPanelFocusPolicy(); 
    }

    /**
     * Starts a project of kind i. directory goes to the chooser for kind 0 and to openProject for
     * kinds 2 and 4; kinds 1, 3, 5 and 6 open the editor dialog in its modes 3, 2, 4 and 5.
     */
    private void newProject(int i, boolean directory) {  
        if(i == 0) { // project: translation from document 
            addDocument(directory);
        } else if(i == 1) { // project: translate text from clipboard 
            showProjectFile(projectFile, 3, true);
        } else if(i == 4) { // project: edit tmx files
            // Selections are copied into the loader and memory view before openProject, so they
            // are in place when the project opens.
            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();
            ProjectView prview = topui.getProjectView();
            prview.openProject(2, directory);
        } else if(i == 2) { // project: translate xliff resources
            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();            
            
            ProjectView prview = topui.getProjectView();
            prview.openProject(1, directory);
        } else if(i == 3) { // project: paper document (image)
            showProjectFile(projectFile, 2, true);
        } else if(i == 5) { //project: align two documents to make TM
            showProjectFile(projectFile, 4, true);
        } else if(i == 6) { //project: work directly on LibreOffice open file
            showProjectFile(projectFile, 5, true);
        }
    }
    
 /// gather resources for search (clear list before setting it)   
    private void gatherResources() { 
        
        // Copies the resource, glossary and service selections into the loader and preferences
        // before a project opens; in adding mode, whose list panels are not built, it returns at
        // once.
        if(addingFile) {
            return;
        }
        
        ResourceLoader loader = topui.getResourceLoader();   
        // The last-session set is cleared first, so only what is checked now counts.
        loader.clearLastSessionResources();
        
        // One set gathers checked resource paths and glossary paths; a path present in both is
        // stored once.
        HashSet set = new HashSet();
        
        
        // gather resources
        Component [] comps = resourcesPanel.getComponents();
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    String name = but.getName();
                    if(name != null) {               
                        set.add(name);
                    }
                }
            }
        }
        
        boolean chatGPTService = false;
        boolean amazonTranslateService = false;
        boolean amazonPollyService = false;
        boolean watsonService = false;
        boolean deepLService = false;
        boolean microsoftTranslatorService = false;
        boolean googleTranslateService = false;
        boolean myMemoryService = false;
        boolean yandexService = false;
        boolean slateDesktopService = false;
        boolean tmTownService = false;
        boolean prozService = false;
        //gather MT and other services
        comps = apiServicesPanel.getComponents();
        // Each checked box sets its flag by box name; unchecked boxes and services without a box
        // leave their flag false.
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    String name = but.getName();
                    if(name != null) {  
                        if(name.equals("API: TM-Town")) {
                            tmTownService = true; 
                        } else if(name.equals("API: ProZ.com")) {
                            prozService = true; 
                        } else if(name.equals("API: MyMemory")) {
                            myMemoryService = true; 
                        } else if(name.equals("API: Google Translate")) {
                            googleTranslateService = true; 
                        } else if(name.equals("API: DeepL")) {
                            deepLService = true;
                        } else if(name.equals("API: Microsoft Translator")) {
                            microsoftTranslatorService = true;
                        } else if(name.equals("API: Watson")) {
                            watsonService = true;
                        } else if(name.equals("API: Amazon Translate")) {
                            amazonTranslateService = true;
                        } else if(name.equals("API: Amazon Polly")) {
                            amazonPollyService = true;
                        } else if(name.equals("API: Yandex Translate")) {
                            yandexService = true;
                        } else if(name.equals("API: Slate Desktop")) {
                            slateDesktopService = true;
                        } else if(name.equals("API: ChatGPT")) {
                            chatGPTService = true;
                        }
                    }
                }
            }
        }
        
        // gather glossaries
        comps = termsPanel.getComponents();
        for(int i = 0; i < comps.length; i++) {
            // Index 0, the project-glossary box, is skipped; only boxes marked as glossaries are
            // collected, by name, which is their path.
            if(comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    String type = (String)but.getClientProperty("type");
                    if(type != null && type.equals("glossary")) {
                        set.add(but.getName());
                    }
                }
            }
        }
        
        // The loader is given the set only when it is not empty.
        if(set.size() > 0) {
            loader.prepareLoaderResources(set);
        }
        
        // Pattern for each numbered service: checked sets its preference to 1 and creates the
        // service if none exists; unchecked sets 0, but -1 (no box shown) stays -1. Example: mt3 =
        // -1 with no box stays -1; mt3 = 1 with the box cleared becomes 0.
        if(myMemoryService) {
            AppPreferences.mt3 = 1;
            if(topui.getResourceView().getMT3() == null) {
                topui.getResourceView().setMT3("MyMemory"); 
            }
        } else {
             if(AppPreferences.mt3 != -1) {
                AppPreferences.mt3 = 0;
            }
        }

        if(microsoftTranslatorService) {
            AppPreferences.mt2 = 1;
            if(topui.getResourceView().getMT2() == null) {
                topui.getResourceView().setMT2("Bing"); 
            }
        } else {
             if(AppPreferences.mt2 != -1) {
                AppPreferences.mt2 = 0;
            }
        }
        
        if(googleTranslateService) {
            AppPreferences.mt = 1;
            if(topui.getResourceView().getMT() == null) {
                topui.getResourceView().setMT("Google"); 
            }
        } else {
             if(AppPreferences.mt != -1) {
                AppPreferences.mt = 0;
            }
        }
        
        if(deepLService) {
            AppPreferences.mt6 = 1;
            if(topui.getResourceView().getMT6() == null) {
                topui.getResourceView().setMT6("DeepL"); 
            }
        } else {
             if(AppPreferences.mt6 != -1) {
                AppPreferences.mt6 = 0;
            }
        }
        
        if(watsonService) {
            AppPreferences.mt7 = 1;
            if(topui.getResourceView().getMT7() == null) {
                topui.getResourceView().setMT7("Watson"); 
            }
        } else {
             if(AppPreferences.mt7 != -1) {
                AppPreferences.mt7 = 0;
            }
        }
        
        if(amazonTranslateService) {
            AppPreferences.mt8 = 1;
            if(topui.getResourceView().getMT8() == null) {
                topui.getResourceView().setMT8("Amazon"); 
            }
        } else {
             if(AppPreferences.mt8 != -1) {
                AppPreferences.mt8 = 0;
            }
        }
        
        if(yandexService) {
            AppPreferences.mt5 = 1;
            if(topui.getResourceView().getMT5() == null) {
                topui.getResourceView().setMT5("Yandex"); 
            }
        } else {
             if(AppPreferences.mt5 != -1) {
                AppPreferences.mt5 = 0;
            }
        }
 
        if(slateDesktopService) {
            AppPreferences.mt4 = 1;
            if(topui.getResourceView().getMT4() == null) {
                topui.getResourceView().setMT4("SlateDesktop"); 
            }
        } else {
             if(AppPreferences.mt4 != -1) {
                AppPreferences.mt4 = 0;
            }
        }
        
        // The AI and text-to-speech services follow the same 1/0/-1 rule with aiServices and
        // webServiceAmazonPolly.
        if(chatGPTService) {
            AppPreferences.aiServices = 1;
            if(topui.getResourceView().getCTLinguist() == null) {
                topui.getResourceView().setCTLinguist(1);
            }
        } else {
            if(AppPreferences.aiServices != -1) {
                AppPreferences.aiServices = 0;
            }
        }
        if(amazonPollyService) {
            AppPreferences.webServiceAmazonPolly = 1;
            if(topui.getResourceView().getAmazonTTSService() == null) {
                topui.getResourceView().setAmazonTTSService(1);
            }
        } else {
            if(AppPreferences.webServiceAmazonPolly != -1) {
                AppPreferences.webServiceAmazonPolly = 0;
            }
        }
        // The two login services work differently: checked creates the service when missing;
        // unchecked empties its preference and closes an existing service.
        if(tmTownService) {
            if(topui.getResourceView().getTMTownService() == null) {
               AppPreferences.webServiceTMTown = "TMTown";
                topui.getResourceView().setTMTownService(AppPreferences.webServiceTMTown);  
            } 
        } else {
            AppPreferences.webServiceTMTown = "";
            if(topui.getResourceView().getTMTownService() != null) {
                topui.getResourceView().getTMTownService().closeResource();
            } 
        }
        if(prozService) {
            if(topui.getResourceView().getProzService() == null) {
               AppPreferences.webServiceProz = "Proz";
                topui.getResourceView().setProzService(AppPreferences.webServiceProz);  
            } 
            // With prozWiwoAutoPopup on, an existing or newly created service is activated at
            // once.
            if(AppPreferences.prozWiwoAutoPopup && topui.getResourceView().getProzService() != null) {  
                topui.getResourceView().getProzService().activateWiwo();
            }
        } else {
           AppPreferences.webServiceProz = "";
           if(topui.getResourceView().getProzService() != null) {
                topui.getResourceView().getProzService().closeResource();
           } 
        }
                
        // Recreate matches tables
        MatchBoard mb = topui.getMatchBoard();
        if(mb != null) {
            mb.createMatchesTables();
        }
    }
    
    /**
     * Collects the checked memory boxes, skipping the project box at index 0, into a set of Memory
     * objects for the loader; in adding mode it returns at once.
     */
    private void gatherMemories() {
        if(addingFile) {
            return;
        }
        HashSet set = new HashSet();
        Component [] comps = segmentsPanel.getComponents();
        
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    Memory memory = (Memory)but.getClientProperty("tm");
                    if(memory != null) {
                        String path = memory.getPath();
                        if(path != null && path.length() > 0) {           
                            // Each memory is bound to the main window and its path set again
                            // before it is handed over.
                            memory.setMainView(topui);
                            memory.setPath(path);
                            File file = new File(path);
                            // A memory path that is a folder stands for merged memories and is
                            // made read-only.
                            if(file.isDirectory()) {
                                memory.setReadOnly(true); // merged memory
                            }
                            set.add(memory);
                        }
                    }
                 
                }
            }
        }
        
        // The loader gets the set only when at least one memory is checked.
        if(set.size() > 0) {
            topui.getResourceLoader().prepareLoaderMemories(set);
        }
    }
      
    /**
     * Hands the checked database tables to the memory view and stores their names in recallTables;
     * in adding mode it returns at once.
     */
    private void gatherTotalRecallTables() {
        if(addingFile) {
            return;
        }
        ArrayList list = new ArrayList();
        StringBuilder sb = new StringBuilder();
        
        Component [] comps = databasePanel.getComponents();
        
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    String n = but.getText();
                    if(n != null && n.length() > 0) {
                        list.add(n); 
                        // The joined string stays below Preferences.MAX_VALUE_LENGTH (8192): a
                        // name that would reach it is left out of the string but still kept in
                        // list. Example: "a" and "b" give "a|b".
                        if(sb.length() + n.length() < Preferences.MAX_VALUE_LENGTH) { 
                            if(sb.length() > 0) {
                                sb.append('|');
                            }
                            sb.append(n);
                        }
                    }
                }
            }
        }
        // Written even when empty, so unchecking every table clears the saved list.
        AppPreferences.recallTables = sb.toString();
        // With no table checked, the database memory is removed from the memory view.
        if(list.size() > 0) {
           Memory m = (Memory)databasePanel.getClientProperty("memory");
           m.setDatabaseTableNames(list);
           topui.getMemoryView().setTotalRecallMemory(m);
        } else {
            topui.getMemoryView().setTotalRecallMemory(null);
        }
    }

    /**
     * Opens an existing project or memory path: the running translation ends and the dashboard
     * closes before the selections are gathered, then projectDirectory is set and the project view
     * prepares the path.
     */
    private void loadProjectFile(String p) {
        WorkflowView wview = topui.getWorkflowView();
        WorkflowManager manager = wview.getWorkflowManager();
        manager.endTranslation(); // close current translation
        closeDashboard();

        gatherResources();    
        gatherMemories();
        gatherTotalRecallTables();
        ProjectView prview = topui.getProjectView();
        File file = new File(p);
        // Example: "/w/Book/Book.xlf" sets projectDirectory to "/w/Book"; a folder path is used as
        // it is.
        if(!file.isDirectory()) {
            AppPreferences.projectDirectory = file.getParent();
        } else {
            AppPreferences.projectDirectory = file.getPath();
        }
        
        prview.prepareProject(p);
    }
    
    /**
     * Shows the project editor in the given mode and, unless it is cancelled, closes the
     * dashboard, gathers the selections and creates or replaces the project file through the xliff
     * menu.
     */
    public void showProjectFile(XliffFile file, int mode, boolean isNew) {

        XliffFileEditor dlg = new XliffFileEditor(topui, file, mode, isNew, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT CONFIGURATION"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centered on the screen: a 600x400 dialog on a 1920x1080 screen goes to (660, 340).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.setVisible(true);

        // cancelled is read as soon as setVisible returns.
        if(!dlg.cancelled) {
            closeDashboard();
            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();
            if(!replacingFile) {
                xliffmenu.createProjectFile(file, addingFile);
            } else {
                xliffmenu.replaceProjectFile(file);
            }
        } 
    }
    
    /**
     * Asks for a source document or folder and passes it to addSourceDocument. The JavaFX choosers
     * run on the JavaFX thread and their result returns to the Swing event thread through
     * invokeLater; an exception's message is shown in a dialog there.
     */
    private void addDocument(boolean folder) {
        if(AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override public void run() {                
                    try {
                        File file;
                        
                        if(!folder) {
                            FileChooser fileChooser = new FileChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
                            File f = new File(AppPreferences.sourceFilesDirectory);
                            // The last source folder is the start folder only when it is a
                            // readable directory.
                            if(f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);  
                            }                    
                            // showOpenDialog(null) opens without an owner window and returns null
                            // when the user cancels.
                            file = fileChooser.showOpenDialog(null);
                        } else { // multiple files folder
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE SOURCE DOCUMENTS FOLDER"));
                            File f = new File(AppPreferences.sourceFilesDirectory);
                            if(f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);  
                            }
                            file = fileChooser.showDialog(null);
                        }
                        
                        if(file != null) { 
                            SwingUtilities.invokeLater(new Runnable()   {
                                @Override public void run() {
                                     addSourceDocument(file);                       
                                }
                            });
                       }
                    } catch(Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {
            // Without JavaFX a Swing chooser is used; it offers files only, whatever folder says.
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));

            File f = new File(AppPreferences.sourceFilesDirectory);
            if(f.isDirectory()) {
                jFileChooser.setCurrentDirectory(f);  
            }
            if(JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                final File file = jFileChooser.getSelectedFile();
                SwingUtilities.invokeLater(new Runnable()   {
                    @Override public void run() {
                        addSourceDocument(file);                       
                    }
                });
            }
        }
    }
    
    /**
     * Routes a chosen or dropped file: bilingual formats and .tmx files open directly, update
     * archives and .jar files are installed and end the program, and other documents or folders go
     * to the project editor with a matching format.
     */
    private void addSourceDocument(File file) {
        String fileName = file.getPath();
        if(fileName != null) {
            String n;
            
            boolean bilingual = false;
            // A folder counts as bilingual when any file in it has one of the bilingual
            // extensions; one match is enough.
            if(file.isDirectory()) {
                String [] files = file.list();
                for(int i = 0; i < files.length; i++) {
                    n = files[i].toLowerCase();
                    if(n.endsWith(".xlf") || n.endsWith(".sdlxliff") || n.endsWith(".tmx") || n.endsWith(".ttx") || n.endsWith(".xliff") || n.endsWith(".ctp") || n.endsWith(".sdlppx") || n.endsWith(".mqxlz") || n.endsWith(".mqxliff") || n.endsWith(".mxliff") || n.endsWith(".txml") || n.endsWith(".txlf")) {
                        bilingual = true;
                        break;
                    }
                }
            }  
            n = fileName.toLowerCase();
            // Extensions are compared in lower case, so "Job.XLF" counts as an .xlf file.
            if(bilingual || n.endsWith(".xlf") || n.endsWith(".sdlxliff") || n.endsWith(".tmx") || n.endsWith(".ttx") || n.endsWith(".xliff") || n.endsWith(".ctp") || n.endsWith(".sdlppx") || n.endsWith(".mqxlz") || n.endsWith(".mqxliff") || n.endsWith(".mxliff") || n.endsWith(".txml") || n.endsWith(".txlf")) {
                             
                // In normal mode a .tmx file asks whether to edit it (option 0, loaded as a
                // project) or use it as a memory (option 1, added by setTM); closing the dialog
                // returns -1 and does nothing. In adding mode it opens as a project.
                if(n.endsWith(".tmx") && !addingFile) {
                    String[] options =  { ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TRANSLATION MEMORY"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN TRANSLATION MEMORY")}; 
                    int i = JOptionPane.showOptionDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE MEMORY WORKING MODE"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TMX MEMORY"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,  null, options, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORY"));
                    if(i == 0) { // translation memory edit
                        loadProjectFile(fileName);
                    } else if (i == 1) {
                        setTM(file);
                    }
                } else {
                    loadProjectFile(fileName);
                }               
            } else {     
                if(file.isDirectory()) {
                    // A folder without bilingual files goes to the editor in mode 0 with the
                    // preferred format.
                    showProjectFileDnD(projectFile, 0, true, file, AppPreferences.format);
                } else {
                    // The "update.zip"/"update.jar" test comes before the general ".jar" test, so
                    // an update jar takes the installZip route. Both routes install through the
                    // about dialog and then end the JVM with status 0.
                    if(n.endsWith("update.zip") || n.endsWith("update.jar")) {
                        AboutDialog about =  new AboutDialog(topui);
                        about.installZip(file);
                        System.exit(0);
                            
                    } else if(n.endsWith(".jar")) {
                        AboutDialog about =  new AboutDialog(topui);
                        about.installJar(file);
                        System.exit(0); 
                    } else {
                        int doc = 0;
                        // Example: "report.docx" gives ".docx", which is mapped to a data type and
                        // then to a format for the editor; a name without a dot does nothing.
                        int dot = n.lastIndexOf('.');
                        if(dot != -1) {
                            String ext = n.substring(dot);
                            String dtype = FormatChooser.getDataTypeForExtension(ext);
                            String format = FormatChooser.getFormatType(dtype);
                            showProjectFileDnD(projectFile, doc, true, file, format);
                        }
                    }
                }
            } 
        }
    }
    
    /**
     * Like showProjectFile, but the dialog is given the source file and format filter before it is
     * shown.
     */
    public void showProjectFileDnD(XliffFile file, int mode, boolean isNew, File sourceFile, String filter) {

        XliffFileEditor dlg = new XliffFileEditor(topui, file, mode, isNew, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT CONFIGURATION"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.selectSourceFile(sourceFile, filter);
        dlg.setVisible(true);

        if(!dlg.cancelled) {
            closeDashboard();
            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();
            if(!replacingFile) {
                xliffmenu.createProjectFile(file, addingFile);
            } else {
                xliffmenu.replaceProjectFile(file);
            }
        } 
    }
         
    /**
     * Asks for a memory file or folder; only .tmx or .txt files, in any case, and folders reach
     * setTM, and other picks are ignored.
     */
    private void showTMFileChooser(boolean directory) {
        if(AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override public void run() {                 
                    try {
                        File file;
                        
                        if(!directory) {
                            FileChooser fileChooser = new FileChooser();  
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
                            // The start folder is the memory folder when it is set and readable.
                            if(AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
                                File f = new File(AppPreferences.memoryDirectory);
                                if(f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showOpenDialog(null);
                        } else {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
                            if(AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
                                File f = new File(AppPreferences.memoryDirectory);
                                if(f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showDialog(null);
                        }
                        
                        if(file != null) {
                            SwingUtilities.invokeLater(new Runnable()   {
                                @Override public void run() {  
                                    
                                    String name = file.getName().toLowerCase();
                                    if(name.endsWith(".tmx") || name.endsWith(".txt") || file.isDirectory()) { 
                                        setTM(file);
                                    }                            
                                }
                            });
                        }
                    } catch(Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {    
            File file;
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); // allow also to select a folder
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A MEMORY FILE OR FOLDER"));
            jFileChooser.setCurrentDirectory(new File(AppPreferences.memoryDirectory)); 
            jFileChooser.repaint();
            if(JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                file = jFileChooser.getSelectedFile();
                String name = file.getName().toLowerCase();
                if(name.endsWith(".tmx") || name.endsWith(".txt") || file.isDirectory()) { 
                    setTM(file);
                }
            }
        }
    } 
    
    /**
     * Adds a checked memory box for a file or folder and records the path among the loader's
     * recent memories; the label is the name up to its first dot, so "Legal.v2.tmx" shows "Legal".
     */
    private void setTM(File file) {
        String path = file.getPath(); 
        String s = file.getName();
        int i = s.indexOf('.');             
        if(i != -1) { 
            s = s.substring(0, i);
        }
        JCheckBox jBut = new JCheckBox(s);
        jBut.setForeground(panelsFontColor);
        jBut.setOpaque(false);
        jBut.setName(path); // for searching
        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + path);
        jBut.setSelected(true);
        // The memory view supplies the options; when it returns no memory, nothing is added or
        // recorded.
        Memory memory = topui.getMemoryView().setMemoryDefaultOptions();   
        
        if(memory != null) {
            memory.setPath(path);
            topui.getResourceLoader().addSegmentMemory(path); // add to last tm list
            jBut.putClientProperty("tm", memory);
            segmentsPanel.add(jBut);
            segmentsPanel.revalidate();
            segmentsPanel.repaint();

            jBut.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mousePressed(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        JCheckBox button = (JCheckBox)e.getSource();
                        showResourceContextMenu(button, e.getX(), e.getY(), 1);
                    }
                }

                @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        JCheckBox button = (JCheckBox)e.getSource();
                        showResourceContextMenu(button, e.getX(), e.getY(), 1);
                    }
                }
            });        
        }
    }
    
    /**
     * Adds a checked box for a memory created elsewhere and records its path; only ".tmx" is cut
     * from the label, and a path without a separator is shown whole.
     */
    public void addNewMemory(Memory memory) {
        String path = memory.getPath();
        topui.getResourceLoader().addSegmentMemory(path);
        int i = path.lastIndexOf(AppPreferences.fs); 
        if(i == -1) i = path.lastIndexOf('/');

        String text = null;

        if(i != -1 && path.length() > i) {

            if(path.endsWith(".tmx")) {
                // Example: "/m/New.tmx" is labelled "New".
                text = path.substring(i+1, path.length()-4);
            }  else {
                text = path.substring(i+1, path.length());
            }

        } else {
            text = path;
        }

        JCheckBox jBut = new JCheckBox(text);
        jBut.putClientProperty("tm", memory);
        jBut.setOpaque(false);
        jBut.setForeground(panelsFontColor);
        jBut.setSelected(true);

        jBut.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox)e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 1);
                }
            }

            @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox)e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 1);
                }
            }
        });

        segmentsPanel.add(jBut);
        segmentsPanel.revalidate();
        segmentsPanel.repaint();
    }
   
    /**
     * Lets the user name a new glossary or pick an existing one, then opens the glossary dialog.
     * Start folder: glossaryDir when set; otherwise the home folder, or its Documents subfolder
     * when operatingSystem is 0 and that folder exists.
     */
    private void addGlossary(final boolean isNew) { 
        final String loc;
        if(AppPreferences.glossaryDir.length() > 0) {
            loc = AppPreferences.glossaryDir;    
        } else {
            if(AppPreferences.operatingSystem == 0) {
                String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                File f = new File(wloc);
                if(!f.exists()) {
                    loc = System.getProperty("user.home"); 
                } else {
                    loc = wloc;
                }
                    
            } else {
                loc = System.getProperty("user.home"); 
            }
        }
        
        if(AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override public void run() {                
                    try {
                        File file = null;
                        
                        // mergeGlossaries switches the JavaFX branch to a folder chooser.
                        if(!mergeGlossaries) {
                            FileChooser fileChooser = new FileChooser();
                            if(loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if(f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f); 
                                }
                            }
                            
                            if(isNew) {
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY NAME"));
                                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("TEXT files (*.txt)", "*.txt");
                                fileChooser.getExtensionFilters().add(extFilter);
                                file = fileChooser.showSaveDialog(null);
                                if(file != null) {
                                    String n = file.getName();
                                    // A new name without any dot gets ".txt": "terms" becomes
                                    // "terms.txt", while "terms.csv" is kept.
                                    int dot = n.indexOf('.');
                                    if(dot == -1) {
                                        file = new File(file.getPath() + ".txt");
                                    }
                                }
                            } else {
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                                file = fileChooser.showOpenDialog(null);
                            }                           
                        } else { // merge glossaries folder
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                            if(loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if(f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);  
                                }
                            }
                            file = fileChooser.showDialog(null);
                        }
                        
                        // The dialog step runs on the Swing event thread.
                        if(file != null) { 
                             final File f = file;
                             SwingUtilities.invokeLater(new Runnable()   {
                                @Override public void run() {                
                                    showGlossaryInfoPanel(f, isNew);
                                }
                            });
                       }
                    } catch(Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {
            // The Swing fallback starts in loc; for an existing glossary it also accepts folders.
            JFileChooser jch = new JFileChooser(loc);
            int option;
            File file;
            if(isNew) {
               jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY NAME"));
               option = jch.showSaveDialog(topui);
            } else {
               jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
               jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); // allow also to select a folder
               option = jch.showOpenDialog(topui);
            }
            if (option == JFileChooser.APPROVE_OPTION) {	
                file = jch.getSelectedFile();
                showGlossaryInfoPanel (file, isNew);
            }
        }
    }
    
    /**
     * Prepares the path for the glossary dialog and, if the dialog is approved, adds a box for the
     * path it returns.
     */
    private void showGlossaryInfoPanel(File file, boolean isNew) {
       
        // A name picked in a save dialog may not exist yet, so the file is created; a failure is
        // shown and logged, and the method goes on.
        if(!file.exists()) { //for save as -> create new file
            try {
                file.createNewFile();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(topui, ex.getMessage());
                Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        String parent = file.getParent();               
        if(parent != null) {  
           // The glossary's folder becomes the next start folder.
           AppPreferences.glossaryDir = parent;
        }
        String resourcePath = null;
        try {
            resourcePath = file.toURI().toURL().getPath();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        
        // A glossary inside the installed resources folder is given relative to packagePath, with
        // %20 turned back into spaces. Example: packagePath "/app/" and "/app/resources/g/x.txt"
        // give "resources/g/x.txt".
        if(resourcePath != null && resourcePath.startsWith(AppPreferences.packagePath + "resources")) {
            resourcePath = resourcePath.substring(AppPreferences.packagePath.length());
            resourcePath = resourcePath.replaceAll("%20", " ");
        } else {
            
            // Elsewhere the plain path is used; folders get a trailing separator, and a file still
            // missing at this point without a dot gets ".txt".
            resourcePath = file.getPath();
            if(file.isDirectory()) {
                resourcePath = resourcePath + AppPreferences.fs;
            } else if(!file.exists() && resourcePath.indexOf('.') == -1) {
                resourcePath = resourcePath + ".txt";
            }
        }

        String title;
        if(isNew) {
            title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY");
        } else {
            title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY");
        }

        String rp = AppPreferences.packagePath + "forms/GlossaryAddResource";

        // Centered on the main window: a window at (100, 50) sized 1200x800 and a 400x300 dialog
        // give (500, 300).
        NewResource dlg = new NewResource(topui, title, rp, 9);
        dlg.chooseGlossary(resourcePath);                
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point ploc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + ploc.x, (frmSize.height - dlgSize.height) / 2 + ploc.y);
        dlg.setVisible(true);

        // The approve flag and infoPath are read after setVisible returns; infoPath, not the
        // chosen file, becomes the box's path.
        boolean approve = dlg.approve;
        String s = dlg.infoPath;    

        if(approve) { 
            addGlossaryCheckBox(s);
        }
    }
    
    /**
     * Adds a checked glossary box for path and records it in the loader; the label is the name
     * before its first dot, and the box is marked as a glossary so gathering and export pick it
     * up.
     */
    private void addGlossaryCheckBox(String path) {
        
        File file = new File(path);
        path = file.getPath(); 
        String s = file.getName();
        int i = s.indexOf('.');             
        if(i != -1) { 
            s = s.substring(0, i);
        }
        topui.getResourceLoader().addGlossary(path); // for last session resources
        
        JCheckBox jBut = new JCheckBox(s);
        jBut.setForeground(panelsFontColor);
        jBut.setOpaque(false);
        jBut.setName(path); // for searching
        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + path);
        jBut.setSelected(true);
        jBut.putClientProperty("type", "glossary");

        termsPanel.add(jBut);
        termsPanel.revalidate();
        termsPanel.repaint();

        jBut.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox)e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 3);
                }
            }

            @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox)e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 3);
                }
            }
        });
    }
    
    /**
     * Adds a resource through the resource view: j 0 asks for an online resource, any other value
     * for an image. A null path means nothing was added.
     */
    private void addResource(int j) {
        String path;
        if(j == 0) {
            path = topui.getResourceView().addOnlineResource();
        } else {
            path = topui.getResourceView().addImageResource();
        }
        if(path == null) {
            return;
        }
        topui.getResourceLoader().addResource(path); // for searching in last session
        
        File file = new File(path);
        
        String name = file.getName();
        path = file.getPath(); 
        String s = file.getName();
        int i = s.indexOf('.');             
        if(i != -1) { 
            s = s.substring(0, i);
        }
        JCheckBox jBut = new JCheckBox(s);
        jBut.setForeground(panelsFontColor);
        jBut.setOpaque(false);
        jBut.setName(path); // for searching
        // The tooltip shows the file name with its extension; the label drops everything from the
        // first dot.
        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + name);
        jBut.setSelected(true);
        resourcesPanel.add(jBut);
        resourcesPanel.revalidate();
        resourcesPanel.repaint();

        jBut.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox)e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 0);
                }
            }

            @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox)e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 0);
                }
            }
        });
    }
     
    // type: 0 = resource, 1 = memory, 3 = glossary
    private void showResourceContextMenu(final JCheckBox box, int x, int y, final int type) {
        
        // Builds the context menu for one list box: an edit-info item for resources and
        // glossaries, then Remove and Remove all selected. type picks which loader list and panel
        // are edited.
        JPopupMenu pop = new JPopupMenu(); 
        
        JMenuItem item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE"));
        
        // Remove takes the box's path out of the loader's list and last-session set, removes the
        // box and re-saves the current template so the template stays in step with the list.
        item.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                List list = null;
                if(type == 0) {
                    list = topui.getResourceLoader().getLastResources();
                } else if(type == 1) {
                    list = topui.getResourceLoader().getLastSegmentMemories();
                } else if(type == 3) {
                    list = topui.getResourceLoader().getLastGlossaries();
                }
                
                // A type other than 0, 1 or 3 leaves the loader lists alone but still removes the
                // box.
                if(list != null) {
                    String path = box.getName();
                    list.remove(path); // for searching in last session
                    topui.getResourceLoader().removeLastSessionResource(path);    
                }
                Container component = box.getParent();
                component.remove(box);
                component.revalidate();
                component.repaint(); 
                exportCurrentTemplate();
            }
        });
        
        JMenuItem item2 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE ALL SELECTED"));
        
        item2.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                            
                List list = null;
                Component [] comps;
                if(type == 0) {
                    list = topui.getResourceLoader().getLastResources();
                    comps = resourcesPanel.getComponents();
                } else if(type == 1) {
                    list = topui.getResourceLoader().getLastSegmentMemories();
                    comps = segmentsPanel.getComponents();
                } else if(type == 3) {
                    list = topui.getResourceLoader().getLastGlossaries();
                    comps = termsPanel.getComponents();
                } else {
                    return;
                }
                
                // getComponents returns a fresh array, so removing boxes from the panel during the
                // loop does not disturb it.
                for(int i = 0; i < comps.length; i++) {
                    if(comps[i] instanceof JCheckBox) {
                        JCheckBox but = (JCheckBox)comps[i];
                        if(but.isSelected()) {
                            String path = but.getName();
                            if(path != null) {               
                                // The project-memory and project-glossary boxes are skipped, so
                                // they stay even when checked.
                                if(path.equals("ProjectTerms") || path.equals("ProjectTM")) {
                                    continue;
                                }
                                if(list != null) {
                                    list.remove(path);  
                                }
                            }                       
                            // A checked box with no name leaves the loader list alone but is still
                            // removed from the panel.
                            Container component = but.getParent();
                            component.remove(but);
                            component.revalidate();
                            component.repaint(); 
                        }
                    }
                }
                exportCurrentTemplate();
            }
        });
        
        // Edit-info items appear only for resources (type 0) and glossaries (type 3), above the
        // remove items.
        if(type == 0) { 
            String ipath = box.getName();
            if(ipath != null) {
                JMenuItem jminfo =  new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT RESOURCE INFO")) { 
                    @Override public void actionPerformed(ActionEvent a) {
                        topui.getResourceView().editResourceInfo(ipath);
                    }
                });
                jminfo.setToolTipText(ipath);
                jminfo.setName("MenuToolsEditResourceInfo");
                pop.add(jminfo);
            }
        } else if(type == 3) { 
            String ipath = box.getName();
            if(ipath != null) {
                JMenuItem jminfo =  new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT GLOSSARY INFO")) { 
                    @Override public void actionPerformed(ActionEvent a) {
                        topui.getResourceView().editGlossaryInfo(ipath);
                    }
                });
                jminfo.setToolTipText(ipath);
                jminfo.setName("MenuGlossaryEditGlossaryInfo");
                pop.add(jminfo);
            }
        }
        
        pop.add(item);
        pop.add(item2);
      
        pop.show(box, x, y);
        
    }
    
    /**
     * Builds the menu button's options menu anew on each press, so check items reflect the current
     * preferences. Every project-type item is blocked by firstRun with the same prompt and passes
     * documentsFolder as the folder flag.
     */
    private void showDashboardPopUpMenu(Component comp, int x, int y)  {
        final JPopupMenu pop = new JPopupMenu(); 
        
    // set project menu
        JMenu projectMenu =  new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT TYPE"));
        pop.add(projectMenu);
        
        JMenuItem projectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE DOCUMENT"));
        projectItem.setToolTipText("Translate imported documents in CafeTran project.");
        projectItem.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if(!firstRun) {
                    newProject(0, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    sourceLanguageCombo.requestFocusInWindow();
                }
            }
        });
    
        JMenuItem projectItem2 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE FROM ANOTHER APPLICATION"));
        projectItem2.setToolTipText("Translate copied text from another application in CafeTran project.");
        projectItem2.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if(!firstRun) {
                    newProject(1, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    sourceLanguageCombo.requestFocusInWindow();
                }
            }
        });
    
        JMenuItem projectItem3 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE EXTERNAL PROJECT"));
        projectItem3.setToolTipText("Translate xliff, sdlxliff, sdlppx, txml, ttx projects created in other CAT tools.");
        projectItem3.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if(!firstRun) {
                    newProject(2, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    sourceLanguageCombo.requestFocusInWindow();
                }
            }
        });
        
        JMenuItem projectItem4 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE PAPER DOCUMENT"));
        projectItem4.setToolTipText("Translate a paper or scanned document in CafeTran project.");
        projectItem4.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if(!firstRun) {
                    newProject(3, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    sourceLanguageCombo.requestFocusInWindow();
                }
            }
        });
        
        JMenuItem projectItem5 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TRANSLATION MEMORY"));
        projectItem5.setToolTipText("Edit TMX translation memories created in CafeTran or other translation tools.");
        projectItem5.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if(!firstRun) {
                    newProject(4, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    sourceLanguageCombo.requestFocusInWindow();
                }
            }
        });
        
        JMenuItem projectItem6 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALIGN TWO DOCUMENTS"));
        projectItem6.setToolTipText("Align source and target language documents to create a translation memory.");
        projectItem6.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if(!firstRun) {
                    newProject(5, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    sourceLanguageCombo.requestFocusInWindow();
                }
            }
        });
        
        
        projectMenu.add(projectItem);
        projectMenu.add(projectItem2);
        projectMenu.add(projectItem3);
        projectMenu.add(projectItem4);
        projectMenu.addSeparator();
        projectMenu.add(projectItem5);
        projectMenu.add(projectItem6);
        
        // This item is added only when editorAPI is 1.
        if(AppPreferences.editorAPI == 1) {
            JMenuItem projectItem7 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE VIA LIBREOFFICE"));
            projectItem7.setToolTipText("Translate a document directly from LibreOffice suite.");
            projectItem7.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    if(!firstRun) {
                        newProject(6, AppPreferences.documentsFolder);
                    } else {
                        JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                        sourceLanguageCombo.requestFocusInWindow();
                    }
                }
            });
            projectMenu.add(projectItem7);
        }
        
        // Toggles documentsFolder, which the New button and project-type items use to choose a
        // folder instead of a file.
        JCheckBoxMenuItem multiProjectItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MULTIPLE DOCUMENT PROJECT"));
        if(AppPreferences.documentsFolder) {
            multiProjectItem.setSelected(true);
        }
        multiProjectItem.setToolTipText("Translate multiple documents in a folder instead of a single document.");
        multiProjectItem.addItemListener(new java.awt.event.ItemListener() {
            @Override  public void itemStateChanged(java.awt.event.ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.documentsFolder = true;
                } else {
                    AppPreferences.documentsFolder = false;
                }
            }
        });
        pop.add(multiProjectItem);
        
        // The preview item is offered only when isLibreOfficeAvailable reports true.
        if(topui.getResourceView().isLibreOfficeAvailable()) {
            
            JCheckBoxMenuItem previewWithLibreOfficeItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW WITH LIBREOFFICE"));
            if(AppPreferences.previewWithLibreOffice) {
                previewWithLibreOfficeItem.setSelected(true);
            }

            previewWithLibreOfficeItem.addItemListener(new java.awt.event.ItemListener() {
                @Override  public void itemStateChanged(java.awt.event.ItemEvent e) {
                    if(e.getStateChange() == ItemEvent.SELECTED) {
                        AppPreferences.previewWithLibreOffice = true;
                    } else {
                        AppPreferences.previewWithLibreOffice = false;
                    }
                }
            });
            pop.add(previewWithLibreOfficeItem);
        }
        
    // list last projects templates
        pop.addSeparator();
        // Recent templates whose files are gone are removed from the loader's list while the menu
        // is built; each remaining one imports its template when chosen.
        List pts = topui.getResourceLoader().getLastProjectTemplates();
        if(!pts.isEmpty()) {
            JMenu templatesMenu =  new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RECENT PROJECT TEMPLATES"));
            pop.add(templatesMenu);
            
            for(Iterator iterator = pts.iterator(); iterator.hasNext();) {
                String next = (String) iterator.next();
                final File tempFile = new File(next);
                if(tempFile.exists()) {
                    String name = tempFile.getName();
                    // Labels drop the extension: "Legal.xml" shows "Legal".
                    int ext = name.lastIndexOf('.');
                    if(ext != -1) {
                        name = name.substring(0, ext);
                    }
                    JMenuItem templateItem = new JMenuItem(name);
                    templateItem.addActionListener(new java.awt.event.ActionListener() {
                        @Override  public void actionPerformed(java.awt.event.ActionEvent e) {
                            importTemplateNode(tempFile);
                        }
                    });
                    templatesMenu.add(templateItem);
                } else {
                    iterator.remove();
                }
            }
        }
        
        JMenuItem openProjectTemplateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN PROJECT TEMPLATE") + "...");
        openProjectTemplateItem.addActionListener(new java.awt.event.ActionListener() {
            @Override  public void actionPerformed(java.awt.event.ActionEvent e) {
                openProjectTemplate();
            }
        });
        
        JMenuItem saveProjectTemplateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE IN PROJECT TEMPLATE") + "...");
        saveProjectTemplateItem.setToolTipText("Save project options and settings in a template");
        saveProjectTemplateItem.addActionListener(new java.awt.event.ActionListener() {
            @Override  public void actionPerformed(java.awt.event.ActionEvent e) {
                saveProjectTemplate();
            }
        });
        
        JMenuItem removeProjectTemplateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE CURRENT PROJECT TEMPLATE"));
        removeProjectTemplateItem.addActionListener(new java.awt.event.ActionListener() {
            @Override  public void actionPerformed(java.awt.event.ActionEvent e) {
                removeProjectTemplate();
            }
        });
        
        JMenuItem chooseRateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR RATE") + "...");
        chooseRateItem.addActionListener(new ActionListener() {
            @Override  public void actionPerformed(ActionEvent e) {
                chooseRate();
            }
        }); 
        
        JMenuItem removeLanguagePairItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE WORKING LANGUAGE PAIR"));
        removeLanguagePairItem.addActionListener(new ActionListener() {
            @Override  public void actionPerformed(ActionEvent e) {
                
                // Removes the current source and target names from the working-language set, and
                // from both combos only when they were in that set; the full language list stays
                // in the combos.
                Set set = LanguageCodes.getCurrentLangNames();
                String s = (String)sourceLanguageCombo.getSelectedItem();
                String s2 = (String)targetLanguageCombo.getSelectedItem();
                
                boolean b = set.remove(s);
                if(b) {
                    sourceLanguageCombo.removeItem(s);
                    targetLanguageCombo.removeItem(s);
                }
               
                boolean b2 = set.remove(s2);
                if(b2) {
                    sourceLanguageCombo.removeItem(s2);
                    targetLanguageCombo.removeItem(s2);
                }
            }
        }); 
        
        // Checked when the theme is null or "Coffeehouse", matching the constructor's dark branch.
        final JCheckBoxMenuItem chooseTheme = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DARK DASHBOARD"));
        if(AppPreferences.themeDashboard == null || AppPreferences.themeDashboard.equals("Coffeehouse")) {
            chooseTheme.setSelected(true);
        }
        
        chooseTheme.addItemListener(new java.awt.event.ItemListener() {
            @Override  public void itemStateChanged(java.awt.event.ItemEvent e) {
                // Switching sets the theme name and the panel color preference, then rebuilds the
                // dashboard in a later event so this menu's event finishes first.
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    
                    AppPreferences.themeDashboard = "Coffeehouse";
                    AppPreferences.dashboardBackgroundPanels = 0xFF333232;
                    
                } else {
                    
                    AppPreferences.themeDashboard = "";
                    AppPreferences.dashboardBackgroundPanels = 0xFFCFC8C0;
                
                }
            
                SwingUtilities.invokeLater(new Runnable()   {
                    @Override public void run() {
                        topui.getTabView().restartDashboard();
                    }
                });
            }
        });
        
        JMenuItem prefItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFERENCES") + "...");
        prefItem.setName("MenuEditOptions");
        prefItem.addActionListener(new ActionListener() {
            @Override  public void actionPerformed(ActionEvent e) {
                topui.showOptions(null, 0);
            }
        });
        
        JMenuItem closeItem = new JMenuItem(new AbstractAction() {
             @Override public void actionPerformed(ActionEvent a) {  
                 closeDashboard();
                 // Closing the dashboard here also lets the loader finish loading resources.
                 topui.getResourceLoader().finishLoadingResources();
             }
        });
        closeItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE DASHBOARD"));
        closeItem.setName("CloseProjectDashboard");
        
        JMenuItem newDashboardMenuItem = new JMenuItem(new AbstractAction() {
            @Override public void actionPerformed(ActionEvent a) {  
                newDashboard();
            }
        });
        newDashboardMenuItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DASHBOARD"));
        newDashboardMenuItem.setName("NewProjectDashboard");
        
        // Removes the selected recent project from the combo, recentProjectsList and the loader's
        // list, then saves the remaining paths to the "projects" preference.
        JMenuItem removeCurrentProjectMenuItem = new JMenuItem(new AbstractAction() {
            @Override public void actionPerformed(ActionEvent a) {  
                if(recentProjectsCombo == null) {
                    return;
                }
                int i = recentProjectsCombo.getSelectedIndex();
                int len = recentProjectsList.size();
                // i < len keeps the two action entries from being removed.
                if(i != -1 && i < len) {
                    List lastProjects = topui.getResourceLoader().getLastProjects();
                    recentProjectsCombo.removeItemAt(i);

                    Object o = recentProjectsList.remove(i);
                    if(o != null) {
                        lastProjects.remove(o);
                        String infos = "";
                        // Each path is followed by '|' while the string stays under
                        // MAX_VALUE_LENGTH: paths "/a" and "/b" give "/a|/b|".
                        for(Iterator it = lastProjects.iterator(); it.hasNext();) {
                            String info = it.next().toString();
                            if(info != null && info.length() > 0) {
                                if(infos.length() + info.length() < Preferences.MAX_VALUE_LENGTH) {
                                   infos += info + '|';
                                }
                            }
                        }
                        AppPreferences.projects = infos;
                        Preferences prefs = AppPreferences.getPreferences();
                        prefs.put("projects", AppPreferences.projects);
                        try {
                            // flush writes the preference to the backing store at once; a failure
                            // is only logged.
                            prefs.flush();
                        } catch (BackingStoreException ex) {
                            Logger.getLogger(DashboardView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        });
        removeCurrentProjectMenuItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE CURRENT PROJECT"));
        removeCurrentProjectMenuItem.setName("RemoveCurrentProjectDashboard");
        
        pop.add(openProjectTemplateItem);
        pop.add(saveProjectTemplateItem);
        pop.add(removeProjectTemplateItem);
        pop.addSeparator();   
        pop.add(chooseRateItem);
        pop.add(removeLanguagePairItem);
        pop.add(removeCurrentProjectMenuItem);
        pop.add(chooseTheme);
        pop.addSeparator();
        pop.add(newDashboardMenuItem);
        pop.add(closeItem);
        pop.add(prefItem);
        
        pop.show(comp, x, y);
        
    }
  
    /**
     * Tab order: recent-projects combo, Open, New when recent projects exist; otherwise source
     * combo, target combo, New.
     */
    private void setDashboardFocusPolicy() {
        Vector order = new Vector(2);
        if(recentProjectsCombo != null) {
            order.add(recentProjectsCombo);
            order.add(goButton); 
            order.add(newButton);
        } else {
            order.add(sourceLanguageCombo);
            order.add(targetLanguageCombo);
            order.add(newButton);
        }

        CTFocusTraversalPolicy newPolicy = new CTFocusTraversalPolicy(order);
        topui.setFocusTraversalPolicy(newPolicy);
    }
    
    /**
     * Removes the current template through the loader and rebuilds the dashboard only when that
     * succeeds.
     */
    private void removeProjectTemplate() {
        ResourceLoader rl = topui.getResourceLoader();
        boolean success = rl.removeCurrentProjectTemplate();
        if(success) {
             restartUI();
        }
    }
    
    /**
     * Saves the dashboard into a template file; the suggested name is the current template's name,
     * else "MyTemplate".
     */
    private void saveProjectTemplate() {
        String fileName;
        ProjectTemplate pt = topui.getResourceLoader().getCurrentProjectTemplate();
        if(pt != null) {
            String n = pt.getName();
            if(n != null) {
                fileName = n;
            } else {
                fileName = "MyTemplate";
            }
        } else {
            fileName = "MyTemplate";
        }
        
        if(AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override public void run() {                
                    try {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("XML", "*.xml"));
                        
                        // Start folder: templatesDirectory when it exists and is a folder, else
                        // the home folder.
                        if(AppPreferences.templatesDirectory != null && AppPreferences.templatesDirectory.length() > 0) {
                            File dir = new File(AppPreferences.templatesDirectory);
                            if(dir.exists() && dir.isDirectory()) {
                                fileChooser.setInitialDirectory(dir);
                            } else {
                                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                            }
                        } else {
                            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        }

                        fileChooser.setInitialFileName(fileName);
                        final File f = fileChooser.showSaveDialog(null);

                        if(f != null) {
                            final File file;
                            String n = f.getName();
                            // A name not ending in ".xml" gets it: "Legal" becomes "Legal.xml".
                            if(!n.endsWith(".xml")) {
                                file = new File(f.getPath() + ".xml");
                            } else {
                                file = f;
                            }
                            // The export runs on the Swing event thread, because it reads the
                            // dashboard's components.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    exportTemplateNode(file);
                                }
                            });
                        }
                    } catch(Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if(AppPreferences.templatesDirectory != null && AppPreferences.templatesDirectory.length() > 0) {
                File dir = new File(AppPreferences.templatesDirectory);
                if(dir.exists() && dir.isDirectory()) {
                    jFileChooser.setCurrentDirectory(dir);
                } else {
                    jFileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
                }
            } else {
                jFileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            }
        
            jFileChooser.setSelectedFile(new File(fileName));
            if(JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                final File f = jFileChooser.getSelectedFile();
                if(f != null) {
                    final File file;
                    String n = f.getName();
                    if(!n.endsWith(".xml")) {
                        file = new File(f.getPath() + ".xml");
                    } else {
                        file = f;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            exportTemplateNode(file);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Re-saves the dashboard into the current template's file; without a current template or file
     * nothing is written.
     */
    private void exportCurrentTemplate() {
        ResourceLoader rl = topui.getResourceLoader();
        ProjectTemplate pt = rl.getCurrentProjectTemplate();
        if(pt != null) {
            File file = pt.getTemplateFile();
            if(file != null) {
                exportTemplateNode(file);
            }
        }
    }
    
    /**
     * Writes the dashboard state into a template: preferences are saved first, then service flags,
     * table names, resource strings and checked paths go into the template's preferences node,
     * which is saved and registered with the loader before the tab is renamed.
     */
    private void exportTemplateNode(File file) {
       
        topui.savePrefs(false); // save prefs without saving resources
        
        // The template's folder becomes the next start folder only when it exists.
        File dir = file.getParentFile();
        if(dir != null && dir.exists()) {
            AppPreferences.templatesDirectory = file.getParent();
        }
        
        ProjectTemplate projectTemplate = new ProjectTemplate(file);
        Preferences node = projectTemplate.createTemplateNode();
       
        // gather mt services; in add mode, where the list panels are not built, setCTPreferences
        // takes the session's services, tables and resources instead
        Component [] comps = listBoxes(apiServicesPanel);
        // Each numbered-service box writes 1 when checked and 0 when not under its preference key;
        // services without a box, and the login, AI and speech services, write nothing here.
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                int k = 0;
                if(but.isSelected()) {
                    k = 1;
                } 
                String name = but.getName();
                if(name != null) {  
                    if(name.equals("API: MyMemory")) {
                        node.putInt("mt3", k);
                    } else if(name.equals("API: Google Translate")) {
                        node.putInt("mt", k);
                    } else if(name.equals("API: DeepL")) {
                        node.putInt("mt6", k);
                    } else if(name.equals("API: Watson")) {
                        node.putInt("mt7", k);
                    } else if(name.equals("API: Microsoft Translator")) {
                        node.putInt("mt2", k);
                    } else if(name.equals("API: Yandex Translate")) {
                        node.putInt("mt5", k);
                    } else if(name.equals("API: Slate Desktop")) {
                        node.putInt("mt4", k);
                    } else if(name.equals("API: Amazon Translate")) {
                        node.putInt("mt8", k);
                    }
                }
            }
        }
        

    // total recall tables
    
        StringBuilder sb = new StringBuilder();        
        comps = listBoxes(databasePanel);
        
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    String n = but.getText();
                    if(n != null && n.length() > 0) {
                        if(sb.length() + n.length() < Preferences.MAX_VALUE_LENGTH) { 
                            if(sb.length() > 0) {
                                sb.append('|');
                            }
                            sb.append(n);
                        }
                    }
                }
            }
        }

        // Table names and last-session paths are written only in normal mode.
        if(!addingFile) {
            node.put("recallTables", sb.toString());
        }
        
        
        // gather resources       
        ResourceLoader loader = topui.getResourceLoader();   
        // The loader rebuilds its preference strings before they are copied into the node.
        loader.setLastResourcesString();
        loader.setLastGlossariesString();
        loader.setLastMemoriesString();
        
        node.put("glossaries", AppPreferences.glossaries);
        node.put("glossaries2", AppPreferences.glossaries2);
        node.put("resources", AppPreferences.resources);
        node.put("segmentMemories", AppPreferences.segmentMemories);
        node.put("segmentMemories2", AppPreferences.segmentMemories2);
        node.putBoolean("projectGlossary", AppPreferences.projectGlossary);
        node.putBoolean("projectTMX", AppPreferences.projectTMX);
        
        // gather memories
        comps = listBoxes(segmentsPanel);
        sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        
        for(int i = 0; i < comps.length; i++) {
            // Checked memories, glossaries and resources share one pair of strings. A path that
            // would take the first to MAX_VALUE_LENGTH goes into the second, and is left out if
            // that is full too. Example: 8000 characters plus a 300-character path give 8300, not
            // under 8192, so it goes to the second.
            if(comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    Memory memory = (Memory)but.getClientProperty("tm");
                    if(memory != null) {
                        String path = memory.getPath();
                        if(path != null && path.length() > 0) {          
                            if(sb.length() + path.length() < Preferences.MAX_VALUE_LENGTH) {
                                if(sb.length() > 0) {
                                    sb.append('|');
                                }
                                sb.append(path);
                            } else {
                               if(sb2.length() + path.length() < Preferences.MAX_VALUE_LENGTH) {
                                    if(sb2.length() > 0) {
                                        sb2.append('|');
                                    }
                                    sb2.append(path);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // gather glossaries
        comps = listBoxes(termsPanel);
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    String type = (String)but.getClientProperty("type");
                    if(type != null && type.equals("glossary")) {
                        String path = but.getName();
                        if(path != null && path.length() > 0) {
                           if(sb.length() + path.length() < Preferences.MAX_VALUE_LENGTH) {
                               if(sb.length() > 0) {
                                    sb.append('|');
                                }
                                sb.append(path);
                            }  else {
                                if(sb2.length() + path.length() < Preferences.MAX_VALUE_LENGTH) {
                                    if(sb2.length() > 0) {
                                        sb2.append('|');
                                    }
                                    sb2.append(path);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // gather resources
        comps = listBoxes(resourcesPanel);
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    String path = but.getName();
                    if(path != null && path.length() > 0) {
                        if(sb.length() + path.length() < Preferences.MAX_VALUE_LENGTH) {
                            if(sb.length() > 0) {
                                sb.append('|');
                            }
                            sb.append(path);
                        } else {
                            if(sb2.length() + path.length() < Preferences.MAX_VALUE_LENGTH) {
                                if(sb2.length() > 0) {
                                    sb2.append('|');
                                }
                                sb2.append(path);
                            }
                        }
                    }
                }
            }
        }
        
        if(!addingFile) {
            node.put("resourcesLastSession", sb.toString());
            node.put("resourcesLastSession2", sb2.toString());
        }
      
        // save template preferences
        node.put("currentTUNumber", AppPreferences.currentTUNumber);
        
        // setCTPreferences runs after the node is filled and before the file is written.
        projectTemplate.setCTPreferences();
        projectTemplate.saveTemplate();         
        loader.addProjectTemplate(projectTemplate);
        
        String n = projectTemplate.getName();
        if(n != null) {
            int i = n.lastIndexOf(".");
            if(i != -1) {
                n = n.substring(0, i);
            }
            // The tab shows the name followed by a space, while tabTitle keeps it without.
            tabTitle = n;
            n += " ";
            if(jTab != null) {
                jTab.setTitleAt(0, n);
            }
        }
    }
    
    /**
     * Asks for a template .xml file and imports it on the Swing event thread.
     */
    private void openProjectTemplate() {
        if(AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override public void run() {                
                    try {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("XML", "*.xml"));
                        File f = new File(AppPreferences.templatesDirectory);
                        if(f.isDirectory() && f.canRead()) {
                            fileChooser.setInitialDirectory(f); 
                        }
                        
                        final File file = fileChooser.showOpenDialog(null);
                        
                        if(file != null) {           
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    importTemplateNode(file);
                                }
                            });
                        }
                    } catch(Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            File f = new File(AppPreferences.templatesDirectory);
            if(f.isDirectory()) {
                jFileChooser.setCurrentDirectory(f);  
            }
            if(JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                final File file = jFileChooser.getSelectedFile();           
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run() {
                        importTemplateNode(file);
                    }
                });
            }
        }
    }

    /**
     * Loads the template tied to a project path unless it is already current; on failure the
     * current template is closed and tab 0 is retitled "Dashboard".
     */
    private void setTemplateForProject(String projectPath) {
        ResourceLoader rl = topui.getResourceLoader();
        if(rl.isCurrentTemplate(projectPath)) {
            // don't reload templates
            return;
        }

        boolean success = rl.loadProjectTemplate(projectPath);
        if(success) {
            restartUI();
        } else {
            rl.closeProjectTemplate();
            if(jTab != null) {
                jTab.setTitleAt(0, "Dashboard");
            }
        }
    }

    /**
     * Switches to another template: the current one is saved first so its state is kept, then the
     * new file is loaded and, on success, registered, the TabView maps rebuilt and the dashboard
     * restarted.
     */
    private void importTemplateNode(File file) {
        
        exportCurrentTemplate(); // save current preferences and file path
        
        File dir = file.getParentFile();
        if(dir != null && dir.exists()) {
            AppPreferences.templatesDirectory = file.getParent();
        }
        
        ProjectTemplate projectTemplate = new ProjectTemplate(file);
        boolean success = projectTemplate.loadTemplate();
        if(success) {
            topui.getResourceLoader().addProjectTemplate(projectTemplate);
            TabView.createJoinResourcesMap();
            TabView.createFloatingFramesMap();
            restartUI();
        }       
    }
    
    /**
     * Rebuilds the dashboard after a template change: dividers are saved so the new dashboard
     * keeps them, the loader's lists and HTML styles are rebuilt, and the tab view restarts the
     * dashboard in a later event so the current handler finishes first.
     */
    private void restartUI() {
        getDividersLocation();
        topui.getResourceLoader().createLastSessionResourcesList();
        topui.getResourceLoader().createMemoriesList();
        topui.getResourceLoader().createGlossariesList();
        topui.getResourceLoader().createResourcesList();

        HTMLFormat.setStyles();
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                topui.getTabView().restartDashboard();
            }
        });
    }
    
    /**
     * Gives other classes the services panel, whose boxes are named "API: ...".
     */
    public JPanel getAPIServicesPanel() {
        return apiServicesPanel;
    }
    
    /**
     * Shows the rate dialog centered on the main window, placed the same way as the glossary
     * dialog.
     */
    public void chooseRate() {
        BillingChooser dlg = new BillingChooser(topui, null, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR RATE"), true);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();   
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x , (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);        
    }
    
    /**
     * Turns off the numbered online services: their preferences become -1, so gatherResources
     * keeps them off and setServices shows no box for them. Every service box except the two login
     * ones, and every resource box, is unchecked.
     */
    public void disableOnlineServices() {
        AppPreferences.mt = -1;
        AppPreferences.mt2 = -1; 
        AppPreferences.mt3 = -1;
        AppPreferences.mt4 = -1;
        AppPreferences.mt5 = -1;
        AppPreferences.mt6 = -1;
        AppPreferences.mt7 = -1;
        AppPreferences.mt8 = -1;
     
        Component [] comps = apiServicesPanel.getComponents();
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                String name = but.getName();
                // The two login services keep their check state.
                if(name != null && (name.equals("API: ProZ.com") || name.equals("API: TM-Town"))) {
                    continue; 
                }
                if(but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }
        
        comps = resourcesPanel.getComponents();
        for(int i = 0; i < comps.length; i++) {
            if(comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox)comps[i];
                if(but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }      
        apiServicesPanel.revalidate(); // to refresh dashboard panel
        apiServicesPanel.repaint();    // to refresh dashboard panel
        resourcesPanel.revalidate(); // to refresh dashboard panel
        resourcesPanel.repaint();    // to refresh dashboard panel       
    }
    
    /**
     * True in adding mode, when only a document is added to an open project.
     */
    public boolean isAddingFile() {
        return addingFile;
    }
    
    public boolean isReplacingFile() {
        return replacingFile;
    }
    
    public XliffMenu getXliffMenu() {
        return xliffmenu;
    }
    
    public XliffFile getProjectFile() {
        return projectFile;
    }
    
    /**
     * Builds the tab's context menu: one item per recent template file, leaving out the one whose
     * base name equals tabTitle; missing files are removed from the loader's list.
     */
    public JPopupMenu createPopUpMenu() {
        JPopupMenu pop = new JPopupMenu();
  
        // list last projects templates
        List pts = topui.getResourceLoader().getLastProjectTemplates();
        if(!pts.isEmpty()) {

            for(Iterator iterator = pts.iterator(); iterator.hasNext();) {
                String next = (String) iterator.next();
                final File tempFile = new File(next);
                if(tempFile.exists()) {
                    String name = tempFile.getName();
                    int ext = name.lastIndexOf('.');
                    if(ext != -1) {
                        name = name.substring(0, ext);
                        // Only names with an extension are compared with tabTitle, so the current
                        // template is not offered again.
                        if(name.equals(tabTitle)) {
                            continue;
                        }
                    }
                    JMenuItem templateItem = new JMenuItem(name);
                    templateItem.addActionListener(new java.awt.event.ActionListener() {
                        @Override  public void actionPerformed(java.awt.event.ActionEvent e) {
                            importTemplateNode(tempFile);
                        }
                    });
                    pop.add(templateItem);
                } else {
                    iterator.remove();
                }
            }
        }
        return pop;
    }
    
}
