package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

class XMLHelperTest {

    @Test
    void parseTagsKeepsTextAndComparisons() {
        assertEquals("Press OK now.", XMLHelper.parseTags("Press <g id=\"1\">OK</g> now.<x id=\"2\"/>"));
        assertEquals("if a < b and 1<2 > 0", XMLHelper.parseTags("if a < b and 1<2 > 0"));
    }

    @Test
    void markTagsStylesOnlyTags() throws Exception {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        doc.addStyle("Tags", null);
        String text = "a <bpt id=\"1\"/>b</ept> c";
        doc.insertString(0, text, null);
        XMLHelper.markTags(doc, new Font("Dialog", Font.BOLD, 11));
        for (int i = 0; i < text.length(); i++) {
            AttributeSet a = doc.getCharacterElement(i).getAttributes();
            boolean tag = (i >= 2 && i < 15) || (i >= 16 && i < 22);
            assertEquals(tag, StyleConstants.getFontSize(a) == 11 && StyleConstants.isBold(a), "char " + i);
            assertEquals(tag, !StyleConstants.getForeground(a).equals(Color.BLACK), "char " + i);
        }
    }
}
