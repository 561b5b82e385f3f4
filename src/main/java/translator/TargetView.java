package translator;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The target half of the editor: the pane where the translation of the unit is typed. Any change
 * of its text marks it edited; code that writes a match into it clears the flag afterwards.
 */
public class TargetView {

    private final JTextPane pane;
    private boolean edited;

    public TargetView(MainView topui) {
        pane = SourceView.createPane(topui);
        // Inserts and removes both mark the target edited, including those made when code sets the
        // pane text, so callers that fill the pane clear the flag afterwards.
        pane.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited = true;
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                edited = true;
            }
            // Attribute-only changes, such as the grey styling of tags, are not edits and leave
            // the flag as it is.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public JTextPane getTextPane() {
        return pane;
    }

    /** Inserts the text at the caret, replacing the selection if there is one. */
    public void grabSelection(String text) {
        pane.replaceSelection(text);
        pane.requestFocusInWindow();
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /** True when the target changed since it was filled or a match was written into it. */
    public boolean isEdited() {
        return edited;
    }
}
