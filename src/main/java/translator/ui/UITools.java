package translator.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class UITools 
{
	/**
	 * True when the platform's menu shortcut key (Ctrl, or Command on the Mac) is held in the
	 * event.
	 */
	public static boolean isShortcutDown(MouseEvent evt)
	{
		// Extended modifiers are matched against the extended mask; the two kinds of masks use
		// different bits.
		return (evt.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
	}

	/**
	 * Lays out a dialog: the content in the centre over a right-aligned row of the OK and Cancel
	 * buttons. Cancel closes the dialog and OK is the default button.
	 */
	public static void layoutDialog(JDialog dlg, Component content, JButton ok, JButton cancel)
	{
		// OK gets no listener here; the caller adds its own.
		cancel.addActionListener(e -> dlg.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dlg.getContentPane().add(content, BorderLayout.CENTER);
		dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		dlg.getRootPane().setDefaultButton(ok);
	}
}
