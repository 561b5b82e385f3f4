package translator;

import translator.xliff.XLIFF;

/*
 * The project open in the editor
 */
public class Project {

    /**
     * Null while no project is open; only setXLIFF changes it.
     */
    private XLIFF xliff;

    /**
     * The open bilingual file or project folder, null while no project is open.
     */
    public XLIFF getXLIFF() {
        return xliff;
    }

    public void setXLIFF(XLIFF xliff) {
        this.xliff = xliff;
    }
}
