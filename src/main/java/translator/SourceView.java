package translator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import translator.ui.HighlightCaret;

/**
 * The source half of the editor: a read-only pane with the source of the unit being translated.
 * It records the words the user selects (with the segment they were selected in) and owns the
 * prompter that offers machine translation phrases in the target pane.
 */
public class SourceView {

    private final MainView topui;
    private final JTextPane pane;
    private Prompter prompter;
    /** Recorded words, each with the source segment it was selected in (most recent last). */
    private final LinkedHashMap<String, String> recorded = new LinkedHashMap<>();

    public SourceView(MainView topui) {
        this.topui = topui;
        pane = createPane(topui);
        pane.setEditable(false);
        pane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                String sel = pane.getSelectedText();
                // Nothing is recorded unless both preferences are on. getSelectedText is null when
                // nothing is selected.
                if (sel != null && AppPreferences.selectionRecording && AppPreferences.autoSelectionRecording) {
                    addSelectedWord(sel, true);
                }
            }
        });
    }

    /**
     * A text pane styled from the preferences like the other editor panes, with a "Tags" style
     * for XMLHelper.markTags. Focus makes it the main window's focused text component.
     */
    static JTextPane createPane(MainView topui) {
        JTextPane p = new JTextPane();
        // The preference colours apply only with a nonzero background or a background image.
        // Otherwise the look and feel's colours stay.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            p.setBackground(new Color(AppPreferences.background));
            p.setForeground(foreground);
            p.setCaretColor(foreground);
            p.setSelectionColor(selection);
            p.setSelectedTextColor(foreground);
        }
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            p.setCaret(new HighlightCaret());
        }
        p.setFont(new Font(AppPreferences.tfontname, Font.PLAIN, AppPreferences.tfontsize));
        p.setMargin(new Insets(8, 16, 8, 16));
        // setPaneText replaces only the text, so this style stays on the document.
        p.getStyledDocument().addStyle("Tags", null);
        p.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // The cast holds because the listener is added only to this JTextPane.
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        return p;
    }

    /** Replaces the pane's text and styles its inline tags. */
    static void setPaneText(JTextPane p, String text) {
        p.setText(text == null ? "" : text);
        StyledDocument doc = p.getStyledDocument();
        // A document of zero or one character skips tag styling.
        if (doc.getLength() > 1) {
            XMLHelper.markTags(doc, p.getFont().deriveFont(Font.BOLD, AppPreferences.tagsfontsize));
        }
        // Putting the caret at the start shows the top of the segment, not its end.
        p.setCaretPosition(0);
    }

    public JTextPane getTextPane() {
        return pane;
    }

    /** The prompter for the target pane, made on first use (the target view is built after this view). */
    public Prompter getPrompter() {
        if (prompter == null) {
            prompter = new Prompter(topui);
        }
        return prompter;
    }

    /**
     * Records a selected word. With context, the source segment shown now is kept as the
     * word's context; without, a context recorded earlier for the word stays.
     */
    public void addSelectedWord(String word, boolean context) {
        String w = word.trim();
        if (w.length() == 0) {
            return;
        }
        // Removing and re-putting moves the word to the end, which keeps the order most recent
        // last. Trimming makes " cat " and "cat" one entry. A word new to the map and recorded
        // without context gets a null context.
        String c = recorded.remove(w);
        if (context) {
            c = pane.getText();
        }
        recorded.put(w, c);
    }

    /** The segment in which the latest word recorded with a context was selected, or null. */
    public String getRecordedSelectionContext() {
        String last = null;
        // Every entry is walked and the last one with a non-empty context is kept. Words recorded
        // without context are passed over, and an empty map gives null.
        for (Map.Entry<String, String> e : recorded.entrySet()) {
            if (e.getValue() != null && e.getValue().length() > 0) {
                last = e.getValue();
            }
        }
        return last;
    }
}
