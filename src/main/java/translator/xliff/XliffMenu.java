package translator.xliff;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.LanguageCodes;
import translator.MainView;

/*
 * The Project menu, and the making of project files from what the project dialog chose
 */
public class XliffMenu extends JMenu {

    private final MainView topui;
    private final JMenuItem addItem;
    private final JMenuItem replaceItem;

    /**
     * Add and Replace both restart the dashboard with its first flag set; only the second flag
     * tells Replace from Add.
     */
    public XliffMenu(MainView topui) {
        super(text("PROJECT"));
        this.topui = topui;
        setName("ProjectMenu");
        addItem = new JMenuItem(text("ADD DOCUMENT"));
        addItem.addActionListener(e -> topui.getTabView().restartDashboard(true, false));
        replaceItem = new JMenuItem(text("REPLACE DOCUMENT"));
        replaceItem.addActionListener(e -> topui.getTabView().restartDashboard(true, true));
        add(addItem);
        add(replaceItem);
        // Both items need a project made by this program to be open.
        addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                XLIFF x = topui.getProjectView().getProject().getXLIFF();
                // This is re-checked each time the menu opens, so the items follow the project
                // that is open at that moment.
                boolean own = x != null && x.isCafeTranXLIFF;
                addItem.setEnabled(own);
                replaceItem.setEnabled(own);
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
    }

    private static String text(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    /**
     * Makes the project the dialog configured and opens it. A document becomes an .xlf file in a
     * project folder beside it (a folder of documents: one .xlf each); adding puts one more .xlf in
     * the open project's folder; an alignment (mode 4) becomes a TMX beside the source document.
     */
    public void createProjectFile(XliffFile file, boolean adding) {
        // Languages set on the dialog's file win; the preferences' pair fills in whichever is
        // missing.
        String sl = file.getAttribute("source-language") != null ? file.getAttribute("source-language") : AppPreferences.fileSLang;
        String tl = file.getAttribute("target-language") != null ? file.getAttribute("target-language") : AppPreferences.fileTLang;
        XLIFF open = topui.getProjectView().getProject().getXLIFF();
        try {
            // The documents are read first: one that cannot be read leaves the open project as it was.
            String path;
            if(file.getMode() == 4) {
                File src = file.getSourceFile();
                List<String> sources = FormatChooser.segment(FormatChooser.readText(src, file.getFormat()), sl);
                List<String> targets = FormatChooser.segment(FormatChooser.readText(file.getTargetFile(), file.getFormat()), tl);
                // This is reached only after both texts were read and segmented, so a read error
                // leaves the running translation alone.
                topui.getWorkflowView().getWorkflowManager().endTranslation();
                // The TMX takes the source name without its last extension: "notes.de.txt" gives
                // "notes.de.tmx".
                File tmx = new File(src.getParentFile(), base(src) + ".tmx");
                XLIFF.createTMX(tmx, sl, tl, sources, targets);
                path = tmx.getPath();
            } else {
                File doc = sourceDocument(file);
                File dir;
                if(adding && open != null) {
                    // The open project may be one .xlf or a folder; either way the new file joins
                    // that folder and takes the project's languages, not the dialog's.
                    dir = open.getFile().isDirectory() ? open.getFile() : open.getFile().getParentFile();
                    sl = open.getSourceLanguage();
                    tl = open.getTargetLanguage();
                } else {
                    dir = new File(doc.getParentFile(), base(doc) + "_project");
                }
                // In a folder, only visible files whose extension maps to a data type are taken;
                // an empty result ends in the NO SUCH FILE error below.
                File[] docs = doc.isDirectory() ? doc.listFiles(f -> f.isFile() && !f.isHidden() && FormatChooser.getDataTypeForExtension(ext(f)) != null) : new File[] { doc };
                // Sorting gives a fixed order, so sources.get(i) matches docs[i] and the last .xlf
                // written is predictable.
                Arrays.sort(docs);
                List<List<String>> sources = new ArrayList<>();
                for(File d : docs) {
                    // Files of a folder each get the format of their own extension; a single
                    // document uses the dialog's format.
                    String format = doc.isDirectory() ? FormatChooser.getFormatType(FormatChooser.getDataTypeForExtension(ext(d))) : file.getFormat();
                    sources.add(FormatChooser.segment(FormatChooser.readText(d, format), sl));
                }
                topui.getWorkflowView().getWorkflowManager().endTranslation();
                if(!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir.getPath());
                }
                File xlf = null;
                for(int i = 0; i < docs.length; i++) {
                    // The full name is kept, so "a.docx" becomes "a.docx.xlf"; replaceProjectFile
                    // finds it again by that name.
                    xlf = new File(dir, docs[i].getName() + ".xlf");
                    importDocument(docs[i], sources.get(i), xlf, sl, tl);
                }
                if(xlf == null) {
                    throw new IOException(text("NO SUCH FILE") + " " + doc.getPath());
                }
                if(adding && open != null) {
                    // The project reopens under its folder path, so the entry under the old path
                    // is taken off the recent list.
                    topui.getResourceLoader().getLastProjects().remove(open.getFile().getPath());
                }
                // Only a single new document opens as its .xlf; adding or a folder opens the whole
                // folder.
                path = (adding || doc.isDirectory()) ? dir.getPath() : xlf.getPath();
            }
            LanguageCodes.getCurrentLangNames().add(LanguageCodes.getName(sl));
            LanguageCodes.getCurrentLangNames().add(LanguageCodes.getName(tl));
            if(open != null) {
                // The project is closed before it is reopened from the path.
                open.close(); // its files may have been rewritten
            }
            topui.getProjectView().prepareProject(path);
        } catch(IOException ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage());
        }
    }

    /**
     * Imports a new version of a document of the open project over its .xlf file (the project's
     * file, or in a folder the .xlf of the same document name); targets of unchanged sources stay.
     */
    public void replaceProjectFile(XliffFile file) {
        XLIFF open = topui.getProjectView().getProject().getXLIFF();
        // With nothing open, a replace acts as a new project.
        if(open == null) {
            createProjectFile(file, false);
            return;
        }
        try {
            File doc = sourceDocument(file);
            List<String> sources = FormatChooser.segment(FormatChooser.readText(doc, file.getFormat()), open.getSourceLanguage());
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            File xlf = open.getFile();
            if(xlf.isDirectory()) {
                // In a folder, the document's name must match an existing .xlf; a renamed document
                // is refused rather than added.
                xlf = new File(xlf, doc.getName() + ".xlf");
                if(!xlf.isFile()) {
                    throw new IOException(text("NO SUCH FILE") + " " + xlf.getPath());
                }
            }
            importDocument(doc, sources, xlf, open.getSourceLanguage(), open.getTargetLanguage());
            open.close();
            topui.getProjectView().prepareProject(open.getFile().getPath());
        } catch(IOException ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage());
        }
    }

    /**
     * Writes a document's sentences into an .xlf file; an existing file there gives its targets to
     * the same sources.
     */
    private static void importDocument(File doc, List<String> sources, File xlf, String sl, String tl) throws IOException {
        // Targets are keyed by the exact source text. The first non-empty target of a repeated
        // source wins, and empty targets are never carried over.
        Map<String, String> targets = new HashMap<>();
        if(xlf.isFile()) {
            for(XLIFFUnit u : XLIFF.load(xlf).getUnits()) {
                if(u.getTarget().length() > 0) {
                    targets.putIfAbsent(u.getSource(), u.getTarget());
                }
            }
        }
        // The old file was read in full above, before this call writes the new one to the same
        // path.
        XLIFF.create(xlf, doc.getName(), FormatChooser.getDataType(doc), sl, tl, sources, targets);
    }

    /**
     * The document to import: the chosen file or folder, or a text file holding copied text (in
     * the source files folder) or the text typed from a paper document (beside its image).
     */
    private static File sourceDocument(XliffFile file) throws IOException {
        // Modes other than 2 and 3 import the chosen file or folder as it is.
        if(file.getMode() != 2 && file.getMode() != 3) {
            return file.getSourceFile();
        }
        File f;
        if(file.getMode() == 2) {
            // The typed text goes beside the image: "scan.png" gives "scan.png.txt", and an
            // earlier file of that name is overwritten.
            f = new File(file.getImageFile().getPath() + ".txt");
        } else {
            // An unset or missing source files folder falls back to the home folder; new File("")
            // is not a directory.
            File dir = new File(AppPreferences.sourceFilesDirectory == null ? "" : AppPreferences.sourceFilesDirectory);
            if(!dir.isDirectory()) {
                dir = new File(System.getProperty("user.home"));
            }
            // The name carries the time to the second, so two imports in the same second write the
            // same file.
            f = new File(dir, "text-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt");
        }
        Files.writeString(f.toPath(), file.getText(), StandardCharsets.UTF_8);
        return f;
    }

    private static String base(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".profile" stays ".profile", while "a.b.txt"
        // gives "a.b".
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private static String ext(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // The extension keeps its dot, as in ".txt"; a name without a dot gives "".
        return dot == -1 ? "" : n.substring(dot);
    }
}
