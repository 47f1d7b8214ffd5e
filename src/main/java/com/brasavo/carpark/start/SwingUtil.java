package com.brasavo.carpark.start;

import javax.swing.SwingUtilities;

/**
 * Swing helpers of the launcher.
 */
public class SwingUtil {

	/**
	 * Runs r later on the Swing event thread.
	 */
	public static void invokeLater(Runnable r) {
		SwingUtilities.invokeLater(r);
	}
}
