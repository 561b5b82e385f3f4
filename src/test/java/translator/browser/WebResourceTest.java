package translator.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The search address of a web resource; no page is loaded.
 */
class WebResourceTest {

    @Test
    void segmentReplacesThePlaceholderEncoded() {
        WebResource res = new WebResource("Dict", "https://dict.example/search?q={query}&lang=de");
        assertEquals("https://dict.example/search?q=big+cat+%26+dog&lang=de", res.getSearchURL(" big cat & dog "));
    }
}
