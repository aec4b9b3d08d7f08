/*
 * Runs UpdaterGUI.main with a thread beside it that checks every 200 ms for showing dialogs and
 * disposes each one, so a run that reaches a modal dialog can still finish without input.
 */
package gui;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Starts the updater as its main does, and closes each dialog that it opens, as a user's OK
 * would, printing "DIALOG " and the title: for tests of the paths that open a modal dialog.
 */
public final class DismissDialogsMain {

	public static void main(final String[] args) {

		final Thread closer = new Thread(() -> {
			while (true) {
				for (final Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing()) {
						System.out.println("DIALOG " + ((JDialog) window).getTitle());
						window.dispose();
					}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon thread, the polling loop never keeps the JVM alive after the updater ends.
		closer.setDaemon(true);
		closer.start();
		UpdaterGUI.main(args);

	}

}
