package translator;

import java.awt.Color;
import java.awt.Font;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Inline tags in segment text, such as {@code <g id="1">}, {@code </g>} or {@code <x id="2"/>}.
 */
public class XMLHelper 
{
	/**
	 * An opening, closing or empty tag: "<" directly followed by a name (or "/" and a name),
	 * attributes, and ">". "a < b" or "1<2" are not tags.
	 */
	private static final Pattern TAG = Pattern.compile("</?[A-Za-z_][\\w:.-]*(\\s+[^<>]*)?/?>");
	private static final Color TAGS_COLOR = new Color(0x80, 0x80, 0x80);
	
	/**
	 * Gives every tag in the document the "Tags" style (added if the document lacks it), set to
	 * the given font in grey. The rest of the text keeps its attributes.
	 */
	public static void markTags(StyledDocument doc, Font font)
	{
		Style style = doc.getStyle("Tags");
		// An existing style is reused. Its attributes are set again on every call, so a font
		// change takes effect.
		if (style == null)
			style = doc.addStyle("Tags", null);
		StyleConstants.setFontFamily(style, font.getFamily());
		StyleConstants.setFontSize(style, font.getSize());
		StyleConstants.setBold(style, font.isBold());
		StyleConstants.setItalic(style, font.isItalic());
		StyleConstants.setForeground(style, TAGS_COLOR);
		String text;
		try {
			// Text and offsets stay in step, because changing attributes never changes the
			// document length.
			text = doc.getText(0, doc.getLength());
		} catch (BadLocationException ex) {
			// cannot happen: the range is the whole document
			throw new IllegalStateException(ex);
		}
		Matcher m = TAG.matcher(text);
		// Passing false merges the style into the existing attributes. This fires changedUpdate
		// only, so the target is not marked edited.
		while (m.find())
			doc.setCharacterAttributes(m.start(), m.end() - m.start(), style, false);
	}
	
	/**
	 * The text with its tags removed, e.g. "a <g id="1">b</g>" gives "a b".
	 */
	public static String parseTags(String text)
	{
		// Text matching no tag, such as "1<2", comes back unchanged.
		return TAG.matcher(text).replaceAll("");
	}
}
