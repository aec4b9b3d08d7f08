/*
 * Runnable that fades out the owner's icon panel, repaints the whole updater window and then
 * appends the owner's launch command to the log.
 */
package gui;

/************************************************************************************************
 * Repaint time....
 ***********************************************************************************************/
final class PanelRepaintTask implements Runnable {

	private Updater owner;

	PanelRepaintTask(final Updater owner) {

		this.owner = owner;

	}

	@Override
	public final void run() {

		this.owner.updaterGui.getIconPanel().fadeOut();
		this.owner.updaterGui.repaint();
		this.owner.updaterGui.appendLog(this.owner.getLaunchCommand());

	}

}
