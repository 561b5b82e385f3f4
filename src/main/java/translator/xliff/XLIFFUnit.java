package translator.xliff;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/*
 * One translation unit of an XLIFF or TMX file: a trans-unit, a segment (mrk) of a segmented
 * trans-unit, or a TMX tu. Inline tags appear in the text as XML tags.
 */
public class XLIFFUnit {

    /**
     * Namespace of the match attributes, bound to the prefix m on the root.
     */
    static final String MATCH_NS = "urn:translator:match";

    private final XLIFF xliff;
    private final Element unit;     // trans-unit or tu, where a match is stored
    private final Element source;   // source, mrk or seg
    private Element target;         // target, mrk or seg; null until one is set
    private final String mid;       // segment id of a segmented trans-unit, else null

    XLIFFUnit(XLIFF xliff, Element unit, Element source, Element target, String mid) {
        this.xliff = xliff;
        this.unit = unit;
        this.source = source;
        this.target = target;
        this.mid = mid;
    }

    public String getSource() {
        return content(source);
    }

    /**
     * The target text, "" while the unit has none.
     */
    public String getTarget() {
        return target == null ? "" : content(target);
    }

    /**
     * Sets the target text, making the target element when the unit has none. Text with tags that
     * parse as XML keeps them as inline elements; anything else is stored as plain text.
     */
    public void setTarget(String text) {
        // The target element is made only on the first write, so reading a unit never changes the
        // document.
        if(target == null) {
            target = xliff.createTarget(unit, source, mid);
        }
        while(target.getFirstChild() != null) {
            target.removeChild(target.getFirstChild());
        }
        Document doc = target.getOwnerDocument();
        // Only text containing '<' is tried as XML. Other text goes in as one text node.
        if(text.indexOf('<') != -1) {
            try {
                // The wrapper's default namespace is the target's, so unprefixed inline tags land
                // in the target's namespace.
                String ns = target.getNamespaceURI() == null ? "" : target.getNamespaceURI();
                // Escapes each & that does not start a predefined or numeric entity. For example,
                // "A & B <b>x</b>" becomes "A &amp; B <b>x</b>".
                String s = text.replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
                DocumentBuilder db = XLIFF.builder();
                Document frag = db.parse(new InputSource(new StringReader("<r xmlns=\"" + ns + "\">" + s + "</r>")));
                for(Node n = frag.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                    target.appendChild(doc.importNode(n, true));
                }
                return;
            } catch(Exception ex) {
                // not well-formed: kept as plain text below
                while(target.getFirstChild() != null) {
                    target.removeChild(target.getFirstChild());
                }
            }
        }
        target.appendChild(doc.createTextNode(text));
    }

    /**
     * Records the match the target came from (its score, -1 for an AI translation, and its type)
     * on the unit element when store is true.
     */
    public void setMatch(int match, int type, boolean store) {
        if(store) {
            // Re-declaring the same prefix replaces the attribute, so repeated calls leave one
            // declaration.
            doc().getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:m", MATCH_NS);
            // Stored on the trans-unit, so all segments of a segmented trans-unit share one match
            // record.
            unit.setAttributeNS(MATCH_NS, "m:match", String.valueOf(match));
            unit.setAttributeNS(MATCH_NS, "m:match-type", String.valueOf(type));
        }
    }

    private Document doc() {
        return unit.getOwnerDocument();
    }

    /**
     * Removes the match from the unit element when store is true.
     */
    public void removeMatch(boolean store) {
        if(store) {
            unit.removeAttributeNS(MATCH_NS, "match");
            unit.removeAttributeNS(MATCH_NS, "match-type");
        }
    }

    /**
     * The children of an element as text, inline elements written as tags.
     */
    static String content(Element e) {
        StringBuilder sb = new StringBuilder();
        for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            append(sb, n);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, Node n) {
        // Comments, processing instructions and entity references add nothing to the text.
        if(n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(n.getNodeValue());
        } else if(n.getNodeType() == Node.ELEMENT_NODE) {
            sb.append('<').append(n.getNodeName());
            NamedNodeMap atts = n.getAttributes();
            for(int i = 0; i < atts.getLength(); i++) {
                Node a = atts.item(i);
                // Namespace declarations are left out. setTarget's wrapper supplies the default
                // namespace again.
                if(!a.getNodeName().startsWith("xmlns")) {
                    // Attribute values are escaped so that the tag parses again in setTarget.
                    sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
                }
            }
            // An element without children is written as a self-closing tag.
            if(n.getFirstChild() == null) {
                sb.append("/>");
            } else {
                sb.append('>');
                for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    append(sb, c);
                }
                sb.append("</").append(n.getNodeName()).append('>');
            }
        }
    }
}
