/*
 * Runnable that creates a new UpdaterGUI from the stored command-line arguments when run; the
 * constructor only keeps the array.
 */
package gui;

/************************************************************************************************
 * Launches the GUI.
 ***********************************************************************************************/
final class GuiLauncher implements Runnable {

	private String[] args;

	GuiLauncher(final String[] args) {

		this.args = args;

	}

	@Override
	public final void run() {

		new UpdaterGUI(this.args);

	}

}
