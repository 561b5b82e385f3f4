package translator.ui;

import java.awt.event.FocusEvent;

import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * A caret whose selection stays highlighted, in the component's selection color, while the
 * component does not have the focus.
 */
public class HighlightCaret extends DefaultCaret 
{
	// a null color makes the painter use the component's selection color
	private static final Highlighter.HighlightPainter PAINTER = new DefaultHighlighter.DefaultHighlightPainter(null);
	
	@Override
	protected Highlighter.HighlightPainter getSelectionPainter()
	{
		// One painter shared by every caret of this class.
		return PAINTER;
	}
	
	@Override
	public void focusLost(FocusEvent e)
	{
		super.focusLost(e);
		// Must follow super.focusLost, which hides the selection; this shows it again.
		setSelectionVisible(true);
	}
}
