/*
 * Shows the update window and starts the update behind it. main checks that there are three
 * arguments and hands them to GuiLauncher on the event dispatch thread. The constructor parses the
 * product, version, install path and flags, lays out the icon, step list and log, then starts the
 * spinner and an UpdateThread. appendLog and refreshView let other threads report back by queuing
 * tasks for the event dispatch thread, where progressStep drives rebuildProgressPanel.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/************************************************************************************************
 * The updater window: the icon with its spinner, the list of steps and the log. Started with
 * PRODUCT_ID VERSION INSTALL_PATH [-dev] [-test] [-nodelete].
 ***********************************************************************************************/
public final class UpdaterGUI extends JFrame {

	private static final String UPDATER_VERSION = "1.0";

	/**
	 * Each flag is true when the lower-cased os.name starts with its word, so at most one holds,
	 * and all three are false on other systems.
	 */
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
	static final boolean isWindows = OS_NAME.startsWith("windows");
	static final boolean isMac = OS_NAME.startsWith("mac");
	static final boolean isLinux = OS_NAME.startsWith("linux");

	/**
	 * Loaded while the class initialises. An IOException is rethrown as an error, so the class
	 * cannot initialise without icon.png in the gui package's resources.
	 */
	static final BufferedImage icon = UpdaterGUI.loadIcon();

	private final String productId;
	private final String version;
	private final String installPath;
	private final boolean development;
	private final boolean noDelete;
	final boolean testMode;

	/**
	 * One label per refreshView call in Updater.runUpdate, so that the last call marks every step
	 * done.
	 */
	private final JLabel[] stepLabels = {
		new JLabel("Download"), new JLabel("Verify"), new JLabel("Unzip"), new JLabel("Copy"), new JLabel("Clean up") };
	/**
	 * Written by CounterRepaintTask and LogAppendTask, on the event dispatch thread only.
	 */
	int progressStep = 0;
	final JPanel progressPanel = new JPanel(new GridBagLayout());
	final StringBuilder logBuffer = new StringBuilder();
	final JTextArea logArea = new JTextArea(12, 50);

	private final SpinnerPanel iconPanel = new SpinnerPanel(UpdaterGUI.icon);

	public static void main(final String[] args) {

		// Three arguments are what the constructor reads unchecked; with fewer, it would fail on
		// args[1] or args[2].
		if (args.length < 3) {
			System.err.println("Usage: java -jar updater.jar PRODUCT_ID VERSION INSTALL_PATH [-dev] [-test] [-nodelete]");
			System.exit(1);
		}
		EventQueue.invokeLater(new GuiLauncher(args));

	}

	UpdaterGUI(final String[] args) {

		super("Updating " + args[0]);

		this.productId = args[0];
		this.version = args[1];
		// Updater appends names directly to the install path, so it ends with the separator.
		this.installPath = args[2].endsWith(File.separator) ? args[2] : args[2] + File.separator;
		// Every argument after the third is a flag, matched exactly and in any order. Unknown
		// flags are ignored, and with exactly three arguments the list is empty.
		final List<String> flags = Arrays.asList(args).subList(3, args.length);
		this.development = flags.contains("-dev");
		this.testMode = flags.contains("-test");
		this.noDelete = flags.contains("-nodelete");

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Room for the wheel, about 41 px in radius, and the text under it.
		this.iconPanel.setPreferredSize(new Dimension(180, 180));
		this.progressPanel.setBorder(BorderFactory.createTitledBorder("Steps"));
		rebuildProgressPanel();
		this.logArea.setEditable(false);

		final JPanel top = new JPanel(new BorderLayout());
		top.add(this.iconPanel, BorderLayout.WEST);
		top.add(this.progressPanel, BorderLayout.CENTER);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(this.logArea), BorderLayout.CENTER);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		// The spinner's geometry comes from the panel's size, so it starts once laid out.
		this.iconPanel.start();
		// Started last, so the window is showing and the spinner turning before any update work
		// begins.
		new UpdateThread(this, this).start();

	}

	private static BufferedImage loadIcon() {

		try {
			return ImageIO.read(UpdaterGUI.class.getResource("icon.png"));
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}

	}

	static String getUpdaterVersion() {

		return UPDATER_VERSION;

	}

	String getProductId() {

		return this.productId;

	}

	String getVersion() {

		return this.version;

	}

	String getInstallPath() {

		return this.installPath;

	}

	boolean isDevelopment() {

		return this.development;

	}

	boolean isNoDelete() {

		return this.noDelete;

	}

	SpinnerPanel getIconPanel() {

		return this.iconPanel;

	}

	JLabel[] getStepLabels() {

		return this.stepLabels;

	}

	/**
	 * Can be called from any thread, because the text only reaches the log through a queued
	 * LogAppendTask. Calls from one thread appear in the order they were made.
	 */
	void appendLog(final String text) {

		EventQueue.invokeLater(new LogAppendTask(this, text));

	}

	/**
	 * Joins the words with single spaces, so {"ls", "-l"} is logged as "ls -l".
	 */
	void appendLog(final String[] command) {

		appendLog(String.join(" ", command));

	}

	/**
	 * Like appendLog, it only queues work, so a thread other than the event dispatch thread can
	 * call it.
	 */
	void refreshView() {

		EventQueue.invokeLater(new CounterRepaintTask(this));

	}

	/**
	 * Lays out the steps for progressStep: those before it done, it current, those after it to
	 * come, with an empty marker.
	 */
	void rebuildProgressPanel() {

		// Rebuilt from scratch on every call. The five step labels are the same objects moved back
		// in, while the markers in column 0 are new each time.
		this.progressPanel.removeAll();
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.ipadx = 8;
		for (int i = 0; i < this.stepLabels.length; i++) {
			c.gridy = i;
			c.gridx = 0;
			// With progressStep 2, rows 0 and 1 get the done mark, row 2 the current mark, and
			// rows 3 and 4 a HiddenComponent. At 5, past the last step, every row is done.
			this.progressPanel.add(i < this.progressStep ? new JLabel("\u2713") :
				i == this.progressStep ? new JLabel("\u25b6") : new HiddenComponent(), c);
			c.gridx = 1;
			// Only the current step is bold and steps after it are disabled, so at progressStep 5
			// all labels are enabled and none is bold.
			this.stepLabels[i].setFont(this.stepLabels[i].getFont().deriveFont(i == this.progressStep ? Font.BOLD : Font.PLAIN));
			this.stepLabels[i].setEnabled(i <= this.progressStep);
			this.progressPanel.add(this.stepLabels[i], c);
		}
		// Needed after removeAll and add, or the layout would keep showing the old components.
		this.progressPanel.revalidate();

	}

}
