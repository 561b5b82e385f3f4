package translator.xliff;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * The project being configured: its attributes (source-language, target-language) and what the
 * project dialog fills in.
 */
public class XliffFile {

    /**
     * Keys are XLIFF attribute names such as source-language. Values may be null.
     */
    private final Map<String, String> attributes = new HashMap<>();
    /**
     * The dialog's mode number: 0, 2, 3, 4 or 5 as listed in XliffFileEditor.
     */
    private int mode;
    private File sourceFile;  // document or folder of documents
    private File targetFile;  // target document of an alignment
    private File imageFile;   // paper document
    private String text;      // copied text, or text typed from the paper document
    private String format;    // one of FormatChooser.FORMATS

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Sets what the dialog chose; the other fields are cleared.
     */
    public void setContent(int mode, File sourceFile, File targetFile, File imageFile, String text, String format) {
        this.mode = mode;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.imageFile = imageFile;
        this.text = text;
        this.format = format;
    }

    public int getMode() {
        return mode;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public File getImageFile() {
        return imageFile;
    }

    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }
}
