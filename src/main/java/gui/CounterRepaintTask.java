/*
 * Runnable that advances the GUI's progress step by one, rebuilds the progress panel from the new
 * step and repaints that panel.
 */
package gui;

/************************************************************************************************
 * Repaint time....
 ***********************************************************************************************/
final class CounterRepaintTask implements Runnable {

	private UpdaterGUI gui;

	CounterRepaintTask(final UpdaterGUI gui) {

		this.gui = gui;

	}

	@Override
	public final void run() {

		this.gui.progressStep ++;
		this.gui.rebuildProgressPanel();
		this.gui.progressPanel.repaint();

	}

}
