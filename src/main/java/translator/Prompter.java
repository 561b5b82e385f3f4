package translator;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Autocompletion in the target pane. It keeps the phrases of machine translation replies for the
 * unit shown; when the word being typed starts one of them, a list offers the phrases, and
 * Enter or a click puts the chosen one in place of the typed start.
 */
public class Prompter {

    private static final int MAX_WORDS = 4;
    private static final int MAX_OFFERS = 10;

    private final JTextPane target;
    /**
     * Case-insensitive: a phrase differing only in case is kept once, as first added, and matches
     * of a prefix lie together.
     */
    private final TreeSet<String> phrases = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    final JList<String> list = new JList<>();
    private final JPopupMenu popup = new JPopupMenu();
    private int prefixStart;

    public Prompter(MainView topui) {
        target = topui.getTargetPane();
        // The list and popup take no focus, so typing stays in the target pane while they show.
        list.setFocusable(false);
        list.setFont(target.getFont());
        popup.setFocusable(false);
        popup.add(new JScrollPane(list));
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                accept();
            }
        });
        target.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Only a typed character prompts; filling the pane inserts whole texts.
                if (e.getLength() == 1 && !phrases.isEmpty()) {
                    // Deferred until this change has been handled, so prompt reads the text and
                    // caret after the insert.
                    SwingUtilities.invokeLater(() -> prompt());
                }
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                // Any deletion, including the one accept makes, hides the offers.
                popup.setVisible(false);
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        target.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (!popup.isVisible()) {
                    return;
                }
                int i = list.getSelectedIndex();
                int n = list.getModel().getSize();
                switch (e.getKeyCode()) {
                    // Selection wraps: with 3 offers, Down from the last goes to the first and Up
                    // from the first to the last.
                    case KeyEvent.VK_DOWN -> list.setSelectedIndex((i + 1) % n);
                    case KeyEvent.VK_UP -> list.setSelectedIndex((i + n - 1) % n);
                    case KeyEvent.VK_ENTER -> accept();
                    case KeyEvent.VK_ESCAPE -> popup.setVisible(false);
                    default -> {
                        // Other keys are not consumed and reach the pane as usual.
                        return;
                    }
                }
                // Consumed so the pane does not also move the caret or break the line.
                e.consume();
            }
        });
    }

    /**
     * Keeps the phrases of a reply: in each clause (split at punctuation), every run of one to
     * four words that starts at a word, when it has at least three characters.
     */
    public void getMTPhrases(String reply) {
        // Splits at punctuation other than apostrophe and hyphen, and at line breaks, so words
        // like don't and well-known stay whole.
        for (String clause : XMLHelper.parseTags(reply).split("[\\p{Punct}&&[^'-]]|\\R")) {
            String[] words = clause.trim().split("\\s+");
            for (int i = 0; i < words.length; i++) {
                StringBuilder sb = new StringBuilder();
                for (int j = i; j < words.length && j < i + MAX_WORDS; j++) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(words[j]);
                    // Runs shorter than three characters are skipped: words a, b, c give a b, a b
                    // c and b c, but not a, b or c.
                    if (sb.length() >= 3) {
                        phrases.add(sb.toString());
                    }
                }
            }
        }
    }

    /** Forgets the phrases of the previous unit. */
    public void clear() {
        phrases.clear();
        popup.setVisible(false);
    }

    /** The kept phrases that start with the prefix (ignoring case) and are longer than it. */
    List<String> complete(String prefix) {
        List<String> offers = new ArrayList<>();
        // In case-insensitive order every phrase starting with the prefix follows it directly, so
        // the first non-match ends the scan.
        for (String p : phrases.tailSet(prefix)) {
            if (offers.size() == MAX_OFFERS || !p.regionMatches(true, 0, prefix, 0, prefix.length())) {
                break;
            }
            // A phrase equal to the typed start is not offered.
            if (p.length() > prefix.length()) {
                offers.add(p);
            }
        }
        return offers;
    }

    /** Offers the completions of the word before the caret (two characters at least). */
    void prompt() {
        int caret = target.getCaretPosition();
        try {
            String text = target.getDocument().getText(0, caret);
            prefixStart = caret;
            // The word runs back to the last whitespace, so punctuation before it belongs to the
            // prefix.
            while (prefixStart > 0 && !Character.isWhitespace(text.charAt(prefixStart - 1))) {
                prefixStart--;
            }
            List<String> offers = caret - prefixStart < 2 ? List.of() : complete(text.substring(prefixStart));
            list.setListData(offers.toArray(new String[0]));
            // The list is emptied even when nothing is offered; no popup is shown while the pane
            // is not showing.
            if (offers.isEmpty() || !target.isShowing()) {
                popup.setVisible(false);
                return;
            }
            list.setSelectedIndex(0);
            list.setVisibleRowCount(Math.min(offers.size(), 6));
            Rectangle r = target.modelToView2D(caret).getBounds();
            popup.pack();
            popup.show(target, r.x, r.y + r.height);
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Replaces the typed start of the word with the chosen phrase. */
    void accept() {
        String chosen = list.getSelectedValue();
        popup.setVisible(false);
        if (chosen == null) {
            return;
        }
        try {
            target.getDocument().remove(prefixStart, target.getCaretPosition() - prefixStart);
            // The phrase is at least three characters, so this insert does not prompt again.
            target.getDocument().insertString(prefixStart, chosen, null);
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
