package translator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XMLHelperTest {

    @Test
    void parseTagsKeepsTextAndComparisons() {
        assertEquals("Press OK now.", XMLHelper.parseTags("Press <g id=\"1\">OK</g> now.<x id=\"2\"/>"));
        assertEquals("if a < b and 1<2 > 0", XMLHelper.parseTags("if a < b and 1<2 > 0"));
    }
}
