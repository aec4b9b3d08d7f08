/*
 * Runnable that echoes one piece of text to standard output, appends it to the GUI's log buffer
 * and, once a log area exists, shows the whole buffer there.
 */
package gui;

/************************************************************************************************
 * Appends String to log.
 ***********************************************************************************************/
final class LogAppendTask implements Runnable {

	private String text;
	private UpdaterGUI gui;

	LogAppendTask(final UpdaterGUI gui, final String text) {

		this.gui = gui;
		this.text = text;

	}

	@Override
	public final void run() {

		System.out.println(text);
		this.gui.logBuffer.append(this.text);

		// Before the log area exists, text still builds up in the buffer and appears in full once
		// the area is shown.
		if (this.gui.logArea != null) {

			this.gui.logArea.setText(this.gui.logBuffer.toString());
			this.gui.logArea.repaint();

		}

	}

}
