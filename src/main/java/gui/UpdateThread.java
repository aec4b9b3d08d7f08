/*
 * Background thread that reads the test-mode flag from the primary GUI to choose between waiting
 * and launching the app or running the full update.
 */
package gui;

/************************************************************************************************
 * Runs the update, or in test mode only waits and launches the app.
 ***********************************************************************************************/
final class UpdateThread extends Thread {

	private UpdaterGUI secondaryGui;
	private UpdaterGUI primaryGui;

	UpdateThread(UpdaterGUI primaryGui, final UpdaterGUI secondaryGui) {

		super();

		this.primaryGui = primaryGui;
		this.secondaryGui = secondaryGui;

	}

	@Override
	public final void run() {

		// Either branch builds a fresh Updater bound to the secondary GUI, not the primary one.
		if (this.primaryGui.testMode)
			new Updater(this.secondaryGui).waitAndLaunchApp();
		else
			new Updater(this.secondaryGui).runUpdate();

	}

}
