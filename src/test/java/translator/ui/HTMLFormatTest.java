/*
 * Checks that HTMLFormat.setStyles rebuilds the shared style sheet from the current Colors values
 * while keeping Swing's default HTML rules.
 */
package translator.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.swing.text.html.StyleSheet;

import org.junit.jupiter.api.Test;

class HTMLFormatTest {

    @Test
    void setStylesFollowsColors() {
        String old = Colors.colorAIHTML;
        try {
            Colors.colorAIHTML = "#123456";
            HTMLFormat.setStyles();
            StyleSheet s = HTMLFormat.getStyleSheet();
            assertEquals(new Color(0x12, 0x34, 0x56), s.getForeground(s.getRule("td.ai")));
            // Swing's default rules stay underneath
            assertNotNull(s.getRule("h1").getAttribute(javax.swing.text.html.CSS.Attribute.FONT_SIZE));
        } finally {
            // Colors and the style sheet are static, so both are restored even when an assertion
            // fails, and later tests see the usual styles.
            Colors.colorAIHTML = old;
            HTMLFormat.setStyles();
        }
    }
}
