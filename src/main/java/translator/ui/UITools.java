package translator.ui;

import java.awt.Toolkit;
import java.awt.event.MouseEvent;

public class UITools 
{
	/**
	 * True when the platform's menu shortcut key (Ctrl, or Command on the Mac) is held in the
	 * event.
	 */
	public static boolean isShortcutDown(MouseEvent evt)
	{
		return (evt.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
	}
}
