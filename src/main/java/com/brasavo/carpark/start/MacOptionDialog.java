package com.brasavo.carpark.start;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal dialogs of the launcher.
 */
public class MacOptionDialog {

	/**
	 * Shows a modal alert with the message, a line for each "\n", and one button. onClose runs
	 * once the alert is closed, by its button or by the window's close box.
	 */
	public static void showAlertDialog(Component parent, String title, String message, Runnable onClose,
			String button) {
		JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
				null, new Object[] { button }, button);
		onClose.run();
	}
}
