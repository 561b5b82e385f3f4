package translator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Document formats a project can be made from
 */
public class FormatChooser {

    /** Plain text, segmented into sentences. */
    public static final String TEXT = "Text";
    /** Office documents, turned into text by LibreOffice first. */
    public static final String OFFICE = "Office document";
    public static final String[] FORMATS = { TEXT, OFFICE };

    private static final String[] TEXT_EXT = { ".txt", ".text", ".md", ".csv" };
    private static final String[] OFFICE_EXT = { ".doc", ".docx", ".odt", ".rtf", ".ott", ".dot", ".dotx", ".wpd", ".pages", ".htm", ".html", ".xhtml" };

    /**
     * The XLIFF data type for an extension with its dot, e.g. ".docx" gives "x-office". Unknown
     * extensions give null.
     */
    public static String getDataTypeForExtension(String ext) {
        if(ext == null) {
            return null;
        }
        String e = ext.toLowerCase(Locale.ROOT);
        // Text extensions are checked first.
        for(String t : TEXT_EXT) {
            if(t.equals(e)) {
                return "plaintext";
            }
        }
        // These extensions are also in OFFICE_EXT. Checking them first gives them their own data
        // type instead of "x-office".
        if(e.equals(".rtf")) {
            return "rtf";
        }
        if(e.equals(".htm") || e.equals(".html") || e.equals(".xhtml")) {
            return "html";
        }
        for(String t : OFFICE_EXT) {
            if(t.equals(e)) {
                return "x-office";
            }
        }
        return null;
    }

    /**
     * The format (one of FORMATS) that reads a data type; null for an unknown data type.
     */
    public static String getFormatType(String dtype) {
        if(dtype == null) {
            return null;
        }
        // Every data type other than "plaintext", "rtf" and "html" included, maps to OFFICE.
        return dtype.equals("plaintext") ? TEXT : OFFICE;
    }

    /**
     * The data type of a document file, or "plaintext" when its extension is unknown.
     */
    public static String getDataType(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // A name without a dot, such as "README", or with an unknown extension counts as plain
        // text. For ".bashrc" the dot is at 0, so the whole name is taken as the extension.
        String d = dot == -1 ? null : getDataTypeForExtension(n.substring(dot));
        return d == null ? "plaintext" : d;
    }

    /**
     * The text of a document: read as UTF-8 for TEXT, converted by LibreOffice for OFFICE.
     */
    public static String readText(File f, String format) throws IOException {
        // Any format other than OFFICE, null included, is read as UTF-8 text.
        if(!OFFICE.equals(format)) {
            return Files.readString(f.toPath(), StandardCharsets.UTF_8);
        }
        // Each conversion gets a fresh temporary folder, so output names cannot clash.
        File out = Files.createTempDirectory("convert").toFile();
        // soffice must be on the PATH. The filter writes UTF-8 text.
        ProcessBuilder pb = new ProcessBuilder("soffice", "--headless", "--convert-to", "txt:Text (encoded):UTF8", "--outdir", out.getPath(), f.getPath());
        pb.redirectErrorStream(true);
        // stdout and stderr both go to this file rather than a pipe, so soffice cannot block on a
        // full pipe. Its text ends up in the error message below.
        pb.redirectOutput(new File(out, "log"));
        Process p;
        try {
            p = pb.start();
        } catch(IOException ex) {
            throw new IOException("LibreOffice (soffice) is not installed: " + f.getName() + " cannot be converted.", ex);
        }
        try {
            // The exit code is not read; success is judged by whether the output file exists.
            p.waitFor();
        } catch(InterruptedException ex) {
            p.destroy();
            // The interrupt flag is restored before the exception is rethrown.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // LibreOffice names its output after the input's base name: "report.docx" gives
        // "report.txt".
        File txt = new File(out, (dot == -1 ? n : n.substring(0, dot)) + ".txt");
        if(!txt.isFile()) {
            throw new IOException("LibreOffice could not convert " + n + ": " + Files.readString(new File(out, "log").toPath()));
        }
        String s = Files.readString(txt.toPath(), StandardCharsets.UTF_8);
        txt.delete();
        new File(out, "log").delete();
        // A folder is deleted only once it is empty, so the two files go first.
        out.delete();
        // A leading byte order mark is dropped.
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    /**
     * Splits text into sentences: each non-empty line is a paragraph, cut by the sentence rules of
     * the language (a language code such as "en").
     */
    public static List<String> segment(String text, String lang) {
        List<String> list = new ArrayList<>();
        // A null language uses the root locale's sentence rules.
        Locale loc = lang == null ? Locale.ROOT : Locale.forLanguageTag(lang);
        // "\r\n", "\n" and "\r" all end a line, and each line is cut on its own, so a sentence
        // never spans two lines.
        for(String para : text.split("\\r?\\n|\\r")) {
            BreakIterator it = BreakIterator.getSentenceInstance(loc);
            it.setText(para);
            int start = it.first();
            for(int end = it.next(); end != BreakIterator.DONE; start = end, end = it.next()) {
                // The iterator keeps the spaces that follow a sentence, and strip removes them:
                // "Hi. Bye." gives "Hi." and "Bye.".
                String s = para.substring(start, end).strip();
                // Blank lines and whitespace-only pieces add nothing.
                if(s.length() > 0) {
                    list.add(s);
                }
            }
        }
        return list;
    }
}
