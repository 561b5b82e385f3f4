package translator;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import translator.ai.CTLinguist;
import translator.browser.WebResource;
import translator.web.ProzService;
import translator.web.TMTown;

/**
 * Keeps the open resource tabs (glossaries, web and image resources, the AI tab) and the chosen
 * online services, and searches every open resource with the segment shown in the editor.
 */
public class ResourceView {

    private final MainView topui;
    /**
     * Open resources by their info file path.
     */
    private final Map<String, DefaultResource> resources = new LinkedHashMap<>();
    private CTLinguist ctLinguist;
    private ProzService prozService;
    private TMTown tmTown;
    private Boolean libreOffice;
    // the machine translation providers chosen on the dashboard, null when none
    private String mt, mt2, mt3, mt4, mt5, mt6, mt7, mt8;
    private String amazonTTSService;

    public ResourceView(MainView topui) {
        this.topui = topui;
    }

    /**
     * Opens the resources of the given info files that are not open yet and closes the open
     * ones that are not listed. A file that cannot be read is logged and left out.
     */
    void loadResources(Collection<String> paths) {
        // The loop walks a copy of the entries so that closeResource may remove its own entry
        // through removeResource while the loop runs. This loop never removes an entry itself.
        for (Map.Entry<String, DefaultResource> e : new ArrayList<>(resources.entrySet())) {
            if (!paths.contains(e.getKey())) {
                e.getValue().closeResource();
            }
        }
        for (String path : paths) {
            // An open resource is kept as it is. A path listed twice is opened only once, because
            // the first pass has already put it in the map.
            if (resources.containsKey(path)) {
                continue;
            }
            try {
                DefaultResource res = createResource(path);
                resources.put(path, res);
                res.setMainView(topui);
            } catch (IOException ex) {
                // A failed path is not put in the map, so the next call tries it again.
                Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, path, ex);
            }
        }
    }

    /**
     * An info file with a "url" is a web resource, one of type "glossary" a glossary, any other
     * an image. A path that is not a ".res" file is taken as a glossary file itself. Relative
     * paths are inside the package folder.
     */
    private DefaultResource createResource(String path) throws IOException {
        File file = new File(path);
        if (!path.endsWith(".res")) {
            String n = file.getName();
            int i = n.lastIndexOf('.');
            // The name drops the last extension: "terms.tbx" gives "terms". The i > 0 test keeps a
            // name that only starts with a dot, such as ".terms", whole.
            return new GlossaryResource(i > 0 ? n.substring(0, i) : n, file);
        }
        Map<String, String> info = NewResource.readInfo(file);
        // The default name cuts the four characters of ".res", which the check above guarantees:
        // "medical.res" gives "medical".
        String name = info.getOrDefault("name", file.getName().substring(0, file.getName().length() - 4));
        // A "url" key wins over "type" and "path", so a web resource needs no path.
        if (info.containsKey("url")) {
            return new WebResource(name, info.get("url"));
        }
        String p = info.get("path");
        if (p == null) {
            throw new IOException("No path in " + path);
        }
        // The concatenation relies on packagePath ending with a separator, as the forms path in
        // showResourceDialog also does.
        File target = new File(p).isAbsolute() ? new File(p) : new File(AppPreferences.packagePath + p);
        if ("glossary".equals(info.get("type"))) {
            return new GlossaryResource(name, target);
        }
        return new ImageResource(name, target);
    }

    /**
     * Forgets a resource whose tab was closed.
     */
    public void removeResource(DefaultResource res) {
        // Removing through the values view drops the whole mapping, and only the first entry equal
        // to res. A resource that is not here is ignored.
        resources.values().remove(res);
    }

    /**
     * The open glossary with this name (its tab title) or this info file path; null when none.
     */
    public GlossaryResource getGlossary(String name) {
        // Entries are checked in opening order, so the earliest open glossary that matches wins.
        for (Map.Entry<String, DefaultResource> e : resources.entrySet()) {
            if (e.getValue() instanceof GlossaryResource) {
                GlossaryResource g = (GlossaryResource) e.getValue();
                if (g.getName().equals(name) || e.getKey().equals(name)) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Passes the segment to every open resource, the AI tab included.
     */
    public void search(String source) {
        // The search walks a copy, so the map may change while a resource searches.
        for (DefaultResource res : new ArrayList<>(resources.values())) {
            res.search(source, "");
        }
        if (ctLinguist != null) {
            ctLinguist.search(source, "");
        }
    }

    public String addOnlineResource() {
        // The type number goes with the form: 0 with the web form and 1 with the image form, as in
        // editResourceInfo.
        return showResourceDialog(getString("ADD WEB RESOURCE"), "WebAddResource", 0, null);
    }

    public String addImageResource() {
        return showResourceDialog(getString("ADD IMAGE"), "ImageAddResource", 1, null);
    }

    public void editResourceInfo(String path) {
        try {
            // This is the same rule as createResource: a "url" key marks a web resource, and
            // anything else gets the image form.
            boolean web = NewResource.readInfo(new File(path)).containsKey("url");
            showResourceDialog(getString("EDIT RESOURCE INFO"), web ? "WebAddResource" : "ImageAddResource", web ? 0 : 1, path);
        } catch (IOException ex) {
            Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, path, ex);
            JOptionPane.showMessageDialog(topui, ex.getMessage());
        }
    }

    public void editGlossaryInfo(String path) {
        showResourceDialog(getString("EDIT GLOSSARY INFO"), "GlossaryAddResource", 9, path);
    }

    /**
     * Shows the resource form centred on the main window; returns the info file written, or null
     * when the dialog was cancelled. With an info path the dialog edits that file.
     */
    private String showResourceDialog(String title, String form, int type, String infoPath) {
        NewResource dlg = new NewResource(topui, title, AppPreferences.packagePath + "forms" + AppPreferences.fs + form, type);
        if (infoPath != null) {
            try {
                dlg.setInfo(infoPath);
            } catch (IOException ex) {
                Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, infoPath, ex);
                JOptionPane.showMessageDialog(topui, ex.getMessage());
                // A file that cannot be read opens no dialog.
                return null;
            }
        }
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        // The dialog is centred on the frame. Example: a frame 1000 wide at x 100 and a dialog 400
        // wide give x = 300 + 100 = 400. A dialog larger than the frame gets a negative offset.
        // getLocationOnScreen throws when the main window is not showing.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        return dlg.approve ? dlg.infoPath : null;
    }

    private static String getString(String key) {
        // The bundle is looked up on each call, so a changed user locale takes effect on the next
        // string.
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    /**
     * True when LibreOffice's soffice program is on the PATH or in its usual install folder.
     * Looked up once.
     */
    public boolean isLibreOfficeAvailable() {
        // null means not looked up yet. The result is kept for the life of this view, so a later
        // install goes unseen.
        if (libreOffice == null) {
            ArrayList<File> candidates = new ArrayList<>();
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                candidates.add(new File(dir, "soffice"));
                // Both names are tried in every folder, so one list serves Windows and other
                // systems.
                candidates.add(new File(dir, "soffice.exe"));
            }
            candidates.add(new File("/Applications/LibreOffice.app/Contents/MacOS/soffice"));
            candidates.add(new File("C:\\Program Files\\LibreOffice\\program\\soffice.exe"));
            // A folder or a non-executable file named soffice does not count.
            libreOffice = candidates.stream().anyMatch(f -> f.isFile() && f.canExecute());
        }
        return libreOffice;
    }

    public CTLinguist getCTLinguist() {
        return ctLinguist;
    }

    /**
     * 1 opens the AI tab when it is not open; -1 drops it (its closeResource removes the tab).
     */
    public void setCTLinguist(int k) {
        // Any other value of k does nothing. A repeated 1 keeps the existing tab.
        if (k == 1 && ctLinguist == null) {
            ctLinguist = new CTLinguist();
            ctLinguist.setMainView(topui);
        } else if (k == -1 && ctLinguist != null) {
            ctLinguist.close();
            ctLinguist = null;
        }
    }

    /**
     * Reads the text aloud through the AI tab's speech service.
     */
    public void speak(String text) {
        if (ctLinguist != null) {
            // Nothing is read aloud while the AI tab is closed.
            ctLinguist.talk(text);
        }
    }

    /**
     * "Proz" creates the service and shows its sign-in window; "" closes it.
     */
    public void setProzService(String name) {
        // Any other name, null included, closes the service.
        if ("Proz".equals(name)) {
            if (prozService == null) {
                prozService = new ProzService(topui);
                prozService.showLoginFrame();
            }
        } else if (prozService != null) {
            // The field is cleared before closeResource, so a call back into this setter or the
            // getter during closing sees no service and cannot close it twice.
            ProzService closed = prozService;
            prozService = null;
            closed.closeResource();
        }
    }

    public ProzService getProzService() {
        return prozService;
    }

    /**
     * "TMTown" creates the service and shows its sign-in window; "" closes it.
     */
    public void setTMTownService(String name) {
        if ("TMTown".equals(name)) {
            if (tmTown == null) {
                tmTown = new TMTown(topui);
                tmTown.showLoginFrame();
            }
        } else if (tmTown != null) {
            // The field is cleared before closeResource for the same reason as in setProzService.
            TMTown closed = tmTown;
            tmTown = null;
            closed.closeResource();
        }
    }

    public TMTown getTMTownService() {
        return tmTown;
    }

    private static String provider(String name) {
        // Empty and null both mean no provider, so the getters never return "".
        return name == null || name.isEmpty() ? null : name;
    }

    public String getMT() { return mt; }
    public void setMT(String provider) { mt = provider(provider); }
    public String getMT2() { return mt2; }
    public void setMT2(String provider) { mt2 = provider(provider); }
    public String getMT3() { return mt3; }
    public void setMT3(String provider) { mt3 = provider(provider); }
    public String getMT4() { return mt4; }
    public void setMT4(String provider) { mt4 = provider(provider); }
    public String getMT5() { return mt5; }
    public void setMT5(String provider) { mt5 = provider(provider); }
    public String getMT6() { return mt6; }
    public void setMT6(String provider) { mt6 = provider(provider); }
    public String getMT7() { return mt7; }
    public void setMT7(String provider) { mt7 = provider(provider); }
    public String getMT8() { return mt8; }
    public void setMT8(String provider) { mt8 = provider(provider); }

    public String getAmazonTTSService() {
        return amazonTTSService;
    }

    /**
     * 1 chooses the Amazon speech service, any other value drops it.
     */
    public void setAmazonTTSService(int k) {
        amazonTTSService = k == 1 ? "Amazon Polly" : null;
    }
}
