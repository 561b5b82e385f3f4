/*
 * Loads, edits and saves bilingual files through the XLIFF class alone. The inputs are an
 * SDL-style XLIFF 1.2 file split into mrk segments, a TMX file, a file written by XLIFF.create
 * with a pretranslation and match attributes, and inputs that must fail. Each test writes into its
 * own temporary folder and reloads after save to check what reached the disk.
 */
package translator.xliff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import translator.FormatChooser;

/**
 * Reading and saving bilingual files without the window.
 */
public class XLIFFTest {

    @TempDir
    File dir;

    @Test
    void dialectSegmentsGetTargetsAndSaveInPlace() throws IOException {
        File f = new File(dir, "a.sdlxliff");
        // The seg-source of u1 holds two mrk segments, which become the two units; u2 has
        // translate="no" and is left out. Only mrk 1 has a target, so segment 2 starts empty.
        Files.writeString(f.toPath(), "<?xml version=\"1.0\"?><xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
            + "<file original=\"a.docx\" source-language=\"en-US\" target-language=\"fr-FR\" datatype=\"x-sdlfilterframework2\"><body>"
            + "<trans-unit id=\"u1\"><source>One. Two <g id=\"1\">b</g>.</source>"
            + "<seg-source><mrk mtype=\"seg\" mid=\"1\">One.</mrk> <mrk mtype=\"seg\" mid=\"2\">Two <g id=\"1\">b</g>.</mrk></seg-source>"
            + "<target><mrk mtype=\"seg\" mid=\"1\">Un.</mrk></target></trans-unit>"
            + "<trans-unit id=\"u2\" translate=\"no\"><source>skip</source></trans-unit>"
            + "</body></file></xliff>");
        XLIFF x = XLIFF.load(f);
        assertEquals("en-US", x.getSourceLanguage());
        assertEquals("fr-FR", x.getTargetLanguage());
        assertFalse(x.isCafeTranXLIFF);
        List<XLIFFUnit> u = x.getUnits();
        assertEquals(2, u.size());
        assertEquals("Un.", u.get(0).getTarget());
        assertEquals("Two <g id=\"1\">b</g>.", u.get(1).getSource());
        assertEquals("", u.get(1).getTarget());
        // The ampersand and the inline g element must both survive save and reload unchanged.
        u.get(1).setTarget("Deux <g id=\"1\">b</g> & co.");
        x.save();

        XLIFF y = XLIFF.load(f);
        assertEquals("Deux <g id=\"1\">b</g> & co.", y.getUnits().get(1).getTarget());
        // The folder holds only a.sdlxliff, so loading it gives the same two units.
        assertEquals(2, XLIFF.load(dir).getUnits().size()); // a folder of such files is a project
    }

    @Test
    void tmxLoadsAndAddsMissingTargetTuv() throws IOException {
        File f = new File(dir, "m.tmx");
        // srclang is de, so German becomes the source even though the first tuv is English. The
        // second tu has no English tuv, and saving a target must add one.
        Files.writeString(f.toPath(), "<?xml version=\"1.0\"?><!DOCTYPE tmx SYSTEM \"tmx14.dtd\"><tmx version=\"1.4\">"
            + "<header srclang=\"de\" segtype=\"sentence\" o-tmf=\"x\" adminlang=\"en\" datatype=\"plaintext\" creationtool=\"x\" creationtoolversion=\"1\"/><body>"
            + "<tu><tuv xml:lang=\"en\"><seg>House</seg></tuv><tuv xml:lang=\"de\"><seg>Haus</seg></tuv></tu>"
            + "<tu><tuv xml:lang=\"de\"><seg>Baum</seg></tuv></tu></body></tmx>");
        XLIFF x = XLIFF.load(f);
        assertEquals("de", x.getSourceLanguage());
        assertEquals("en", x.getTargetLanguage());
        assertEquals("Haus", x.getUnits().get(0).getSource());
        assertEquals("House", x.getUnits().get(0).getTarget());
        x.getUnits().get(1).setTarget("Tree");
        x.save();
        assertEquals("Tree", XLIFF.load(f).getUnits().get(1).getTarget());
    }

    @Test
    void matchIsStoredOnlyWhenAsked() throws IOException {
        File f = new File(dir, "p.xlf");
        // Map.of("A.", "Ah.") pretranslates the first sentence, and the file is written in the
        // dialect that isCafeTranXLIFF reports.
        XLIFF.create(f, "p.txt", "plaintext", "en", "de", List.of("A.", "B."), Map.of("A.", "Ah."));
        XLIFF x = XLIFF.load(f);
        assertTrue(x.isCafeTranXLIFF);
        assertEquals("Ah.", x.getUnits().get(0).getTarget());
        // The last argument decides whether the score is written: -1 is stored and 85 is not.
        x.getUnits().get(0).setMatch(-1, 0, true);
        x.getUnits().get(1).setMatch(85, 1, false);
        x.save();
        String saved = Files.readString(f.toPath());
        assertTrue(saved.contains("m:match=\"-1\""), saved);
        assertFalse(saved.contains("m:match=\"85\""), saved);
        XLIFF y = XLIFF.load(f);
        // removeMatch(true) takes the stored attribute out again, leaving no m:match in the file.
        y.getUnits().get(0).removeMatch(true);
        y.save();
        assertFalse(Files.readString(f.toPath()).contains("m:match="));
    }

    @Test
    void otherXmlAndMissingConverterAreErrors() throws IOException {
        File f = new File(dir, "x.xlf");
        Files.writeString(f.toPath(), "<html><body/></html>");
        assertThrows(IOException.class, () -> XLIFF.load(f));
        // The folder's only file is the HTML one above, so loading the folder must fail as well.
        assertThrows(IOException.class, () -> XLIFF.load(dir)); // folder without .xlf files
        boolean soffice = false;
        // The rest needs soffice to be absent from PATH. Where it can run, the test ends early and
        // passes without checking the converter.
        for(String p : System.getenv("PATH").split(File.pathSeparator)) {
            soffice |= new File(p, "soffice").canExecute();
        }
        if(soffice) {
            return;
        }
        File doc = new File(dir, "d.docx");
        Files.writeString(doc.toPath(), "not really a document");
        // Without a converter, reading an office document must fail with IOException rather than
        // return text.
        assertThrows(IOException.class, () -> FormatChooser.readText(doc, FormatChooser.OFFICE));
    }
}
