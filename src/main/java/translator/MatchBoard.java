package translator;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import translator.ui.HTMLFormat;

/**
 * The matches for the unit shown in the editor: the memory matches (best score first, each with
 * its origin) and one row per machine translation or AI service that replied.
 */
public class MatchBoard extends JPanel {

    /**
     * Package-private.
     */
    final JEditorPane board = new JEditorPane();
    /** Memory matches: source, target, score, origin. */
    private final List<Object[]> memoryMatches = new ArrayList<>();
    /** Service name to {text, type}. */
    private final LinkedHashMap<String, String[]> mtMatches = new LinkedHashMap<>();

    public MatchBoard(MainView topui) {
        super(new BorderLayout());
        board.setEditable(false);
        // The board's own kit takes the HTMLFormat styles for each new document, leaving the
        // style sheet shared by other HTML panes alone.
        board.setEditorKit(new HTMLEditorKit() {
            @Override
            public StyleSheet getStyleSheet() {
                return HTMLFormat.getStyleSheet();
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
        // Walks past every row scoring at least as much, so an equal score goes after the rows
        // already there. Example: [100, 90, 90] plus 90 inserts at index 3.
        while (i < memoryMatches.size() && (Integer) memoryMatches.get(i)[2] >= score) {
            i++;
        }
        memoryMatches.add(i, new Object[] {source, target, score, origin});
        render();
    }

    /** Shows the reply of a service ("MT" or "AI" type), replacing its earlier one. */
    public void setMTMatch(String text, String name, String type) {
        // Replacing a key in a LinkedHashMap keeps its first position, so a service's row does not
        // move when it replies again.
        mtMatches.put(name, new String[] {text, type});
        render();
    }

    /**
     * Rebuilds the tables after the services or styles changed: the AI rows are dropped when the
     * AI services are turned off, and the board is drawn again with the current styles.
     */
    public void createMatchesTables() {
        // Any value other than 1 counts as AI turned off.
        if (AppPreferences.aiServices != 1) {
            mtMatches.values().removeIf(v -> v[1].equals("AI"));
        }
        // A fresh document is made by the board's own kit, so render draws with the current
        // styles.
        board.setDocument(board.getEditorKit().createDefaultDocument());
        render();
    }

    private void render() {
        StringBuilder sb = new StringBuilder("<html><body>");
        if (!memoryMatches.isEmpty()) {
            sb.append("<table class=\"matches\">");
            for (int i = 0; i < memoryMatches.size(); i++) {
                Object[] m = memoryMatches.get(i);
                int score = (Integer) m[2];
                // Only a score of exactly 100 is styled "exact"; every other score is "fuzzy".
                sb.append("<tr><td class=\"").append(score == 100 ? "exact" : "fuzzy").append("\">").append(score).append("%</td>")
                  .append("<td class=\"source\">").append(escape((String) m[0])).append("</td>")
                  .append("<td class=\"target\">").append(escape((String) m[1])).append("</td>")
                  .append("<td class=\"origin\">").append(escape((String) m[3])).append("</td></tr>");
            }
            sb.append("</table>");
        }
        if (!mtMatches.isEmpty()) {
            sb.append("<table class=\"mt\">");
            for (Map.Entry<String, String[]> e : mtMatches.entrySet()) {
                sb.append("<tr><td class=\"").append(e.getValue()[1].equals("AI") ? "ai" : "mt").append("\">").append(escape(e.getKey())).append("</td>")
                  .append("<td class=\"target\">").append(escape(e.getValue()[0])).append("</td></tr>");
            }
            sb.append("</table>");
        }
        board.setText(sb.append("</body></html>").toString());
        // Puts the caret at the start, so the board shows from the top.
        board.setCaretPosition(0);
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added after it are not escaped again: "a<b"
        // becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
