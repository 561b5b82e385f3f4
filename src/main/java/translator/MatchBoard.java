package translator;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;
import translator.ui.HTMLFormat;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * The matches for the unit shown in the editor: the memory matches (best score first, each with
 * its origin) and one row per machine translation or AI service that replied. Clicking a
 * match's translation puts it into the target pane.
 */
public class MatchBoard extends JPanel {

    private static final String[] MT_NAMES = {"Google", "Bing", "MyMemory", "SlateDesktop", "Yandex", "DeepL", "Watson", "Amazon"};

    private final MainView topui;
    private final JEditorPane board = new JEditorPane();
    /** Memory matches: source, target, score, origin. */
    private final List<Object[]> memoryMatches = new ArrayList<>();
    /** Service name to {text, type}. */
    private final LinkedHashMap<String, String[]> mtMatches = new LinkedHashMap<>();

    public MatchBoard(MainView topui) {
        super(new BorderLayout());
        this.topui = topui;
        board.setEditable(false);
        board.setEditorKit(new HTMLEditorKit());
        board.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                transfer(e.getDescription());
            }
        });
        add(new JScrollPane(board), BorderLayout.CENTER);
        createMatchesTables();
    }

    /** Empties the board for a new unit. */
    public void clear() {
        memoryMatches.clear();
        mtMatches.clear();
        render();
    }

    /** Adds a memory match, kept in order of score (highest first). */
    public void addMemoryMatch(String source, String target, int score, String origin) {
        int i = 0;
        while (i < memoryMatches.size() && (Integer) memoryMatches.get(i)[2] >= score) {
            i++;
        }
        memoryMatches.add(i, new Object[] {source, target, score, origin});
        render();
    }

    /** Shows the reply of a service ("MT" or "AI" type), replacing its earlier one. */
    public void setMTMatch(String text, String name, String type) {
        mtMatches.put(name, new String[] {text, type});
        render();
    }

    /**
     * Rebuilds the tables after the services or styles changed: rows of services turned off
     * (AI when aiServices is not 1, a machine translation service whose mt preference is not 1)
     * are dropped and the board is drawn again with the current styles.
     */
    public void createMatchesTables() {
        int[] mt = {AppPreferences.mt, AppPreferences.mt2, AppPreferences.mt3, AppPreferences.mt4,
            AppPreferences.mt5, AppPreferences.mt6, AppPreferences.mt7, AppPreferences.mt8};
        Iterator<Map.Entry<String, String[]>> it = mtMatches.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String[]> e = it.next();
            int i = List.of(MT_NAMES).indexOf(e.getKey());
            boolean on = e.getValue()[1].equals("AI") ? AppPreferences.aiServices == 1 : i == -1 || mt[i] == 1;
            if (!on) {
                it.remove();
            }
        }
        ((HTMLEditorKit) board.getEditorKit()).setStyleSheet(HTMLFormat.getStyleSheet());
        render();
    }

    private void render() {
        StringBuilder sb = new StringBuilder("<html><body>");
        if (!memoryMatches.isEmpty()) {
            sb.append("<table class=\"matches\">");
            for (int i = 0; i < memoryMatches.size(); i++) {
                Object[] m = memoryMatches.get(i);
                int score = (Integer) m[2];
                sb.append("<tr><td class=\"").append(score == 100 ? "exact" : "fuzzy").append("\">").append(score).append("%</td>")
                  .append("<td class=\"source\">").append(escape((String) m[0])).append("</td>")
                  .append("<td class=\"target\"><a href=\"m").append(i).append("\">").append(escape((String) m[1])).append("</a></td>")
                  .append("<td class=\"origin\">").append(escape((String) m[3])).append("</td></tr>");
            }
            sb.append("</table>");
        }
        if (!mtMatches.isEmpty()) {
            sb.append("<table class=\"mt\">");
            for (Map.Entry<String, String[]> e : mtMatches.entrySet()) {
                sb.append("<tr><td class=\"").append(e.getValue()[1].equals("AI") ? "ai" : "mt").append("\">").append(escape(e.getKey())).append("</td>")
                  .append("<td class=\"target\"><a href=\"t").append(escape(e.getKey())).append("\">").append(escape(e.getValue()[0])).append("</a></td></tr>");
            }
            sb.append("</table>");
        }
        board.setText(sb.append("</body></html>").toString());
        board.setCaretPosition(0);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Puts the clicked translation into the target pane and records on the unit shown where it
     * came from: the memory score, or -1 for a service.
     */
    private void transfer(String link) {
        String text;
        int match;
        if (link.startsWith("m")) {
            Object[] m = memoryMatches.get(Integer.parseInt(link.substring(1)));
            text = (String) m[1];
            match = (Integer) m[2];
        } else {
            text = mtMatches.get(link.substring(1))[0];
            match = -1;
        }
        SourceView.setPaneText(topui.getTargetPane(), text);
        topui.getTargetView().setEdited(false);
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                tu.removeMatch(false);
                tu.setMatch(match, 0, xliff.isCafeTranXLIFF);
            }
        }
    }
}
