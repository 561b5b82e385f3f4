/*
 * Checks translation-memory lookup on small TMX files written into a temporary folder. It covers
 * exact and fuzzy scores, the file a match came from, reading a whole folder of TMX files,
 * character-based scoring and failure on broken XML. The static tmx helper builds each file, and
 * the project languages set before each test decide which side of a unit is searched.
 */
package translator.tmx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import translator.AppPreferences;

public class MemoryTest {

    @TempDir Path dir;

    /** A TMX with one unit per pair of texts in languages l1, l2 (l1 is srclang). */
    public static File tmx(Path dir, String name, String l1, String l2, String... texts) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\"><header srclang=\"" + l1 + "\"/><body>\n");
        // Texts are taken in pairs, source then target, and inserted unescaped, so a text may
        // carry TMX markup such as ph. An odd count throws ArrayIndexOutOfBoundsException at
        // texts[i + 1].
        for(int i = 0; i < texts.length; i += 2) {
            sb.append("<tu><tuv xml:lang=\"").append(l1).append("\"><seg>").append(texts[i]).append("</seg></tuv>")
              .append("<tuv xml:lang=\"").append(l2).append("\"><seg>").append(texts[i + 1]).append("</seg></tuv></tu>\n");
        }
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), sb.append("</body></tmx>").toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * AppPreferences fields are static and shared, so both languages are reset before each test.
     * The files say en while the project says en-US, and the matches below still come from them.
     */
    @BeforeEach void languages() {
        AppPreferences.fileSLang = "en-US";
        AppPreferences.fileTLang = "de";
    }

    @Test void tmxFileGivesExactAndFuzzyMatches() throws IOException {
        File f = tmx(dir, "a.tmx", "en", "de", "The cat sits on the mat.", "Die Katze sitzt auf der Matte.",
                "Open the <ph>&lt;b&gt;</ph>file.", "Datei öffnen.", "Good morning", "Guten Morgen");
        Memory m = new Memory();
        m.setPath(f.getPath());
        // With a minimum of 50, a query sharing no words finds nothing at all.
        m.setMinScore(50);

        // Only the first match is checked. In the fuzzy query below, six of the seven tokens
        // agree, and 6/7 ≈ 85.7 is expected as 86.
        List<Memory.Match> r = m.search("The cat sits on the mat.");
        assertEquals(100, r.get(0).score);
        assertEquals("Die Katze sitzt auf der Matte.", r.get(0).target);
        assertEquals("a.tmx", r.get(0).origin);
        // one word of seven tokens differs
        assertEquals(86, m.search("The dog sits on the mat.").get(0).score);
        // inline codes are not part of the segment text
        assertEquals(100, m.search("Open the file.").get(0).score);
        // Below the minimum score, the result is an empty list rather than a list of low matches.
        assertTrue(m.search("Completely unrelated words here").isEmpty());
    }

    @Test void folderMergesItsFilesReadOnly() throws IOException {
        // Each file holds one unit and the folder path loads both, so getUnits counts two. Here
        // load is called explicitly, while the first test searches straight after setPath.
        tmx(dir, "a.tmx", "en", "de", "Good morning", "Guten Morgen");
        // srclang German: the project's source language still picks the English variant
        tmx(dir, "b.tmx", "de", "en", "Gute Nacht", "Good night");
        Memory m = new Memory();
        m.setPath(dir.toString());
        m.load();
        assertEquals(2, m.getUnits().size());
        Memory.Match x = m.search("Good night").get(0);
        assertEquals("Gute Nacht", x.target);
        assertEquals("b.tmx", x.origin);
        // A memory read from a folder is read-only, so save must throw IOException.
        assertThrows(IOException.class, m::save);
    }

    @Test void singleWordsAndTextsWithoutSpacesScoreByCharacters() {
        // 83 fits one edit over six letters (5/6). The Japanese text has no spaces, and two
        // missing characters of six give 4/6 ≈ 67. The same words with different spacing expect
        // 99, just under the 100 of an exact match.
        assertEquals(83, Memory.score("colour", "color"));
        assertEquals(67, Memory.score("猫が好きです", "猫が好き"));
        assertEquals(99, Memory.score("Good morning", "Good  morning"));
    }

    @Test void brokenTmxIsReported() throws IOException {
        File f = dir.resolve("bad.tmx").toFile();
        // The file stops after an open tu, so it is not well-formed XML, and load must report that
        // as IOException.
        Files.writeString(f.toPath(), "<tmx><body><tu>");
        Memory m = new Memory();
        m.setPath(f.getPath());
        assertThrows(IOException.class, m::load);
    }
}
