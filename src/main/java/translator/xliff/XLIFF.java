/*
 * Parses bilingual XML files into DOM documents, exposes their translatable parts as XLIFFUnit
 * objects that point into those documents, and writes the same documents back on save. load parses
 * each file with builder() and picks readXLIFF or readTMX by the root element; both fill the
 * shared units list and the language fields. The files and docs lists stay parallel so that save
 * can pair each document with the file it came from. Units call createTarget the first time they
 * get a target, so edits change the DOM and reach disk only through save, which close turns into a
 * no-op. The static create and createTMX build new documents and write them indented.
 */
package translator.xliff;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import translator.WorkflowManager;

/*
 * A bilingual file open for translation: XLIFF 1.2 and its dialects (.xlf .xliff .sdlxliff
 * .mqxliff .mxliff .txlf), a TMX memory, or a project folder of .xlf files. Saved back in place.
 */
public class XLIFF {

    /**
     * Namespace of every element that create makes; reading matches elements by local name in any
     * namespace, so files in another namespace still load.
     */
    public static final String XLIFF_NS = "urn:oasis:names:tc:xliff:document:1.2";
    /** tool-id written on the files this program makes. */
    public static final String TOOL_ID = "translator";
    /**
     * Compared case-insensitively against file names in load; ".tmx" is left out when a folder is
     * listed.
     */
    public static final String[] EXTENSIONS = { ".xlf", ".xliff", ".sdlxliff", ".mqxliff", ".mxliff", ".txlf", ".tmx" };

    /** True when this program wrote the file, so matches may be stored in it. */
    public boolean isCafeTranXLIFF;
    /**
     * The path given to load, a folder kept as given; the files actually written are those in
     * files.
     */
    private final File file;
    /**
     * Parallel to docs: entry i is the file that docs entry i was parsed from and that save writes
     * it back to.
     */
    private final List<File> files = new ArrayList<>();
    private final List<Document> docs = new ArrayList<>();
    /**
     * Units of all loaded files, file by file in document order; each holds live elements of one
     * of the docs.
     */
    private final List<XLIFFUnit> units = new ArrayList<>();
    /**
     * Set by the first file or tu that supplies it; once non-null, later files of a folder do not
     * change it.
     */
    private String sourceLanguage;
    private String targetLanguage;
    /**
     * True once any loaded file has a tmx root; createTarget then builds a tuv with a seg instead
     * of an XLIFF target.
     */
    private boolean tmx;
    private boolean closed;
    private WorkflowManager workflow;

    /**
     * Only load creates instances, so every instance has gone through parsing.
     */
    private XLIFF(File file) {
        this.file = file;
    }

    /**
     * Reads a bilingual file, a TMX file, or every XLIFF-family file of a project folder (in name
     * order).
     */
    public static XLIFF load(File f) throws IOException {
        XLIFF x = new XLIFF(f);
        File[] list;
        if(f.isDirectory()) {
            // the XLIFF-family files of the folder (a TMX opens on its own)
            list = f.listFiles((d, n) -> !n.toLowerCase().endsWith(".tmx") && Arrays.stream(EXTENSIONS).anyMatch(n.toLowerCase()::endsWith));
            // listFiles gives null when the folder cannot be read; that and an empty folder both
            // end the load with an IOException.
            if(list == null || list.length == 0) {
                throw new IOException("No XLIFF file in " + f.getPath());
            }
            // File order compares paths, which share the folder here, so this is name order; it
            // fixes the order of units and of the files and docs lists.
            Arrays.sort(list);
        } else {
            list = new File[] { f };
        }
        for(File one : list) {
            Document doc;
            try {
                // A new builder per file; with its error handler, any parse error surfaces as
                // SAXException.
                doc = builder().parse(one);
            } catch(SAXException ex) {
                // The file name is added so that a failure inside a folder says which file broke;
                // the whole load stops at the first bad file.
                throw new IOException(one.getName() + ": " + ex.getMessage(), ex);
            }
            // Local name because the builder is namespace-aware: both "xliff" and "x:xliff" give
            // "xliff" whatever namespace is bound.
            String root = doc.getDocumentElement().getLocalName();
            if("tmx".equals(root)) {
                x.tmx = true;
                x.readTMX(doc);
            } else if("xliff".equals(root)) {
                x.readXLIFF(doc);
            } else {
                throw new IOException(one.getName() + " is neither an XLIFF nor a TMX file.");
            }
            // Added only after the file has been read, so files and docs always have the same
            // length.
            x.files.add(one);
            x.docs.add(doc);
        }
        return x;
    }

    /**
     * Takes languages and the tool-id flag from the first file element only while sourceLanguage
     * is still null, then makes units: one per seg mrk of a segmented trans-unit, otherwise one
     * per trans-unit.
     */
    private void readXLIFF(Document doc) {
        NodeList fl = doc.getElementsByTagNameNS("*", "file");
        // Only the first document of a folder sets the languages; a missing attribute gives "",
        // which also stops later files from setting them.
        if(fl.getLength() > 0 && sourceLanguage == null) {
            Element fe = (Element)fl.item(0);
            sourceLanguage = fe.getAttribute("source-language");
            targetLanguage = fe.getAttribute("target-language");
            isCafeTranXLIFF = TOOL_ID.equals(fe.getAttribute("tool-id"));
        }
        NodeList tl = doc.getElementsByTagNameNS("*", "trans-unit");
        for(int i = 0; i < tl.getLength(); i++) {
            Element tu = (Element)tl.item(i);
            // Units marked translate="no" produce no unit at all.
            if("no".equals(tu.getAttribute("translate"))) {
                continue;
            }
            Element segSource = child(tu, "seg-source");
            Element target = child(tu, "target");
            List<Element> segs = segSource == null ? List.of() : mrks(segSource);
            // A seg-source without seg mrks falls back to the whole source, like an unsegmented
            // trans-unit.
            if(segs.isEmpty()) {
                Element src = child(tu, "source");
                // A trans-unit without a source element gives no unit.
                if(src != null) {
                    units.add(new XLIFFUnit(this, tu, src, target, null));
                }
            } else {
                for(Element m : segs) {
                    String mid = m.getAttribute("mid");
                    Element tm = null;
                    if(target != null) {
                        // No break: if two target mrks share a mid, the last one wins; with none,
                        // tm stays null and createTarget adds one later.
                        for(Element t : mrks(target)) {
                            if(mid.equals(t.getAttribute("mid"))) {
                                tm = t;
                            }
                        }
                    }
                    units.add(new XLIFFUnit(this, tu, m, tm, mid));
                }
            }
        }
    }

    /**
     * Chooses as source the tuv whose language matches the header's srclang, or the first tuv when
     * none does; the target is the first other tuv in targetLanguage once that is known.
     */
    private void readTMX(Document doc) {
        NodeList hl = doc.getElementsByTagName("header");
        // Without a header src is "", so normally no language matches and the first tuv is the
        // source.
        String src = hl.getLength() > 0 ? ((Element)hl.item(0)).getAttribute("srclang") : "";
        NodeList tus = doc.getElementsByTagName("tu");
        for(int i = 0; i < tus.getLength(); i++) {
            Element tu = (Element)tus.item(i);
            List<Element> tuvs = children(tu, "tuv");
            if(tuvs.isEmpty()) {
                continue;
            }
            Element s = tuvs.get(0);
            for(Element v : tuvs) {
                // Case-insensitive, so "EN-US" in a tuv matches "en-US" in the header.
                if(lang(v).equalsIgnoreCase(src)) {
                    s = v;
                    break;
                }
            }
            if(sourceLanguage == null) {
                sourceLanguage = lang(s);
            }
            Element t = null;
            for(Element v : tuvs) {
                // Example: with no targetLanguage yet, tuvs en, de, fr give s=en, t=de and
                // targetLanguage "de"; a later tu with en and fr then gets t=null and setTarget
                // adds a de tuv.
                if(v != s && (targetLanguage == null || lang(v).equalsIgnoreCase(targetLanguage))) {
                    t = v;
                    break;
                }
            }
            if(t != null && targetLanguage == null) {
                targetLanguage = lang(t);
            }
            // A tu whose source tuv has no seg gives no unit; a target tuv without a seg gives a
            // unit with a null target.
            Element seg = child(s, "seg");
            if(seg != null) {
                units.add(new XLIFFUnit(this, tu, seg, t == null ? null : child(t, "seg"), null));
            }
        }
    }

    /**
     * getAttributeNS returns "" when absent, so xml:lang is preferred and a plain lang attribute
     * is the fallback.
     */
    private static String lang(Element tuv) {
        String l = tuv.getAttributeNS(XMLConstants.XML_NS_URI, "lang");
        return l.length() > 0 ? l : tuv.getAttribute("lang");
    }

    /**
     * Makes the missing target of a unit: a target element after the source, a segment mrk in
     * the target of a segmented trans-unit, or a tuv with a seg in TMX.
     */
    Element createTarget(Element unit, Element source, String mid) {
        // Each branch attaches the new element to the unit's own document so that save writes it.
        Document doc = unit.getOwnerDocument();
        if(tmx) {
            Element tuv = doc.createElement("tuv");
            // The new tuv gets targetLanguage, or "" when no file gave one, and is appended after
            // the other tuvs.
            tuv.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", targetLanguage == null ? "" : targetLanguage);
            Element seg = doc.createElement("seg");
            tuv.appendChild(seg);
            unit.appendChild(tuv);
            return seg;
        }
        String ns = unit.getNamespaceURI();
        // An existing target is reused: the segments of one trans-unit share a single target, each
        // adding its own mrk.
        Element target = child(unit, "target");
        if(target == null) {
            // Same namespace and prefix as the trans-unit, so the target stays in the file's own
            // XLIFF namespace.
            target = doc.createElementNS(ns, unit.getPrefix() == null ? "target" : unit.getPrefix() + ":target");
            Element after = child(unit, "seg-source");
            if(after == null) {
                after = child(unit, "source");
            }
            // Placed right after seg-source, or after source; a null next sibling makes
            // insertBefore append at the end.
            unit.insertBefore(target, after.getNextSibling());
        }
        if(mid == null) {
            return target;
        }
        // Shallow copy of the source mrk: same name and attributes (mid, mtype) but no children;
        // setTarget fills in the text. Mrks appear in the order they are first set.
        Element m = (Element)doc.importNode(source, false);
        target.appendChild(m);
        return m;
    }

    private static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Elements made with createElement have a null local name, so their node name is
            // compared instead; "tuv" matches in both cases.
            if(n instanceof Element && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                l.add((Element)n);
            }
        }
        return l;
    }

    /**
     * Descendants at any depth, not only direct children, in document order; mrks of other mtypes
     * are skipped.
     */
    private static List<Element> mrks(Element e) {
        List<Element> l = new ArrayList<>();
        NodeList nl = e.getElementsByTagNameNS("*", "mrk");
        for(int i = 0; i < nl.getLength(); i++) {
            Element m = (Element)nl.item(i);
            if("seg".equals(m.getAttribute("mtype"))) {
                l.add(m);
            }
        }
        return l;
    }

    public List<XLIFFUnit> getUnits() {
        // The list held here, not a copy.
        return units;
    }

    /**
     * The file or project folder this was loaded from.
     */
    public File getFile() {
        return file;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public WorkflowManager getWorkflow() {
        return workflow;
    }

    public void setWorkflow(WorkflowManager workflow) {
        this.workflow = workflow;
    }

    /**
     * Marks the files as replaced on disk (a document re-imported over them): save then writes
     * nothing, so the old content cannot undo the import.
     */
    void close() {
        closed = true;
    }

    /**
     * Writes every file back to where it was read from, unless it was closed.
     */
    public void save() throws IOException {
        // After close no document is written, not even edits made before it.
        if(closed) {
            return;
        }
        for(int i = 0; i < docs.size(); i++) {
            // Not indented, so the whitespace text nodes read from the file are written back as
            // they were.
            write(docs.get(i), files.get(i), false);
        }
    }

    static DocumentBuilder builder() throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is what makes getLocalName and the "*" namespace lookups work.
            f.setNamespaceAware(true);
            // Stops the parser fetching a DOCTYPE's external DTD; a parser that lacks this feature
            // throws, which ends as an IOException.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setExpandEntityReferences(false);
            DocumentBuilder db = f.newDocumentBuilder();
            // Warnings are dropped, while errors and fatal errors are rethrown and stop the parse;
            // load and setTarget rely on that exception.
            db.setErrorHandler(new ErrorHandler() {
                @Override public void warning(SAXParseException e) { }
                @Override public void error(SAXParseException e) throws SAXException { throw e; }
                @Override public void fatalError(SAXParseException e) throws SAXException { throw e; }
            });
            return db;
        } catch(ParserConfigurationException ex) {
            throw new IOException(ex);
        }
    }

    static void write(Document doc, File f, boolean indent) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if(indent) {
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                // An Apache-specific output key; the standard INDENT property sets no step size.
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            // The identity transformer does not write the DOM's DOCTYPE by itself, so its system
            // id is passed on to keep the declaration.
            if(doc.getDoctype() != null && doc.getDoctype().getSystemId() != null) {
                t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
            }
            // The file is overwritten in UTF-8; a failure is reported with its name.
            t.transform(new DOMSource(doc), new StreamResult(f));
        } catch(TransformerException ex) {
            throw new IOException(f.getName() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes a new XLIFF 1.2 file of one document: one trans-unit per source segment, with the
     * target that targets holds for the same source.
     */
    public static void create(File xlf, String original, String datatype, String srcLang, String trgLang, List<String> sources, Map<String, String> targets) throws IOException {
        // Builds xliff, file, header and body, then one trans-unit per entry of sources; the file
        // element carries TOOL_ID so a later load sets the tool-id flag.
        Document doc = builder().newDocument();
        Element root = doc.createElementNS(XLIFF_NS, "xliff");
        root.setAttribute("version", "1.2");
        doc.appendChild(root);
        Element file = doc.createElementNS(XLIFF_NS, "file");
        file.setAttribute("original", original);
        file.setAttribute("datatype", datatype);
        file.setAttribute("source-language", srcLang);
        file.setAttribute("target-language", trgLang);
        file.setAttribute("tool-id", TOOL_ID);
        root.appendChild(file);
        Element header = doc.createElementNS(XLIFF_NS, "header");
        Element tool = doc.createElementNS(XLIFF_NS, "tool");
        tool.setAttribute("tool-id", TOOL_ID);
        tool.setAttribute("tool-name", TOOL_ID);
        header.appendChild(tool);
        file.appendChild(header);
        Element body = doc.createElementNS(XLIFF_NS, "body");
        file.appendChild(body);
        for(int i = 0; i < sources.size(); i++) {
            Element tu = doc.createElementNS(XLIFF_NS, "trans-unit");
            // Ids start at 1: the third source gets id "3".
            tu.setAttribute("id", String.valueOf(i + 1));
            Element s = doc.createElementNS(XLIFF_NS, "source");
            s.setTextContent(sources.get(i));
            tu.appendChild(s);
            // Targets are keyed by source text, so repeated sources get the same target; a missing
            // or empty target gives no target element.
            String t = targets.get(sources.get(i));
            if(t != null && t.length() > 0) {
                Element te = doc.createElementNS(XLIFF_NS, "target");
                te.setTextContent(t);
                tu.appendChild(te);
            }
            body.appendChild(tu);
        }
        write(doc, xlf, true);
    }

    /**
     * Writes a TMX 1.4 memory pairing source and target segments in order; a side with fewer
     * segments gives empty segments.
     */
    public static void createTMX(File tmxFile, String srcLang, String trgLang, List<String> sources, List<String> targets) throws IOException {
        Document doc = builder().newDocument();
        // Elements without a namespace, as TMX has none; the reader looks them up by plain name.
        Element root = doc.createElement("tmx");
        root.setAttribute("version", "1.4");
        doc.appendChild(root);
        Element header = doc.createElement("header");
        header.setAttribute("creationtool", TOOL_ID);
        header.setAttribute("creationtoolversion", "1");
        header.setAttribute("segtype", "sentence");
        header.setAttribute("o-tmf", TOOL_ID);
        header.setAttribute("adminlang", "en");
        header.setAttribute("srclang", srcLang);
        header.setAttribute("datatype", "plaintext");
        root.appendChild(header);
        Element body = doc.createElement("body");
        root.appendChild(body);
        // Runs to the longer list: 3 sources and 2 targets give 3 tu elements, the third with an
        // empty target seg.
        for(int i = 0; i < Math.max(sources.size(), targets.size()); i++) {
            Element tu = doc.createElement("tu");
            // Each row pairs a language with its text, source first, so every tu has exactly two
            // tuvs in that order.
            String[][] sides = { { srcLang, i < sources.size() ? sources.get(i) : "" }, { trgLang, i < targets.size() ? targets.get(i) : "" } };
            for(String[] side : sides) {
                Element tuv = doc.createElement("tuv");
                tuv.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", side[0]);
                Element seg = doc.createElement("seg");
                seg.setTextContent(side[1]);
                tuv.appendChild(seg);
                tu.appendChild(tuv);
            }
            body.appendChild(tu);
        }
        write(doc, tmxFile, true);
    }
}
