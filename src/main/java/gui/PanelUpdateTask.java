/*
 * Runnable that only fades out the icon panel of the owner's updater GUI; unlike the repaint task,
 * it neither repaints nor logs.
 */
package gui;

/************************************************************************************************
 * Fades out the icon panel.
 ***********************************************************************************************/
final class PanelUpdateTask implements Runnable {

	private Updater owner;

	PanelUpdateTask(final Updater owner) {

		this.owner = owner;

	}

	@Override
	public final void run() {

		this.owner.updaterGui.getIconPanel().fadeOut();

	}

}
