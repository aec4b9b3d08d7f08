/*
 * Runs the window in this JVM. One test follows a full -test run and checks the step counter, the
 * timing and the fade; the other drives a SpinnerPanel alone.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterGUITest {

	@Rule
	public final TemporaryFolder install = new TemporaryFolder();

	@Test(timeout = 60000)
	public void testModeStepsThroughEveryLabelThenFadesOut() throws Exception {

		final long start = System.currentTimeMillis();
		UpdaterGUI.main(new String[] { "Demo", "1.0", this.install.getRoot().getPath(), "-test" });

		UpdaterGUI gui = null;
		// main returns before the frame exists, because the frame is built later on the event
		// dispatch thread, so the test polls for it.
		while (gui == null) {
			Thread.sleep(50);
			for (final Frame frame : Frame.getFrames())
				if (frame instanceof UpdaterGUI && frame.isShowing())
					gui = (UpdaterGUI) frame;
		}
		final SpinnerPanel spinner = gui.getIconPanel();
		// The test waits first for the spinner to fade fully in, then for it to stop spinning
		// after the fade out.
		while (spinner.alpha < 255)
			Thread.sleep(50);
		while (spinner.spinning)
			Thread.sleep(100);

		final int labels = gui.getStepLabels().length;
		final AtomicInteger step = new AtomicInteger();
		final UpdaterGUI shown = gui;
		// progressStep is written on the event dispatch thread, so it is read there too.
		EventQueue.invokeAndWait(() -> step.set(shown.progressStep));
		assertEquals(labels, step.get());
		assertEquals(0, spinner.alpha);
		// Test mode must take at least 5 s per step, which is 25 s for the five labels.
		assertTrue(System.currentTimeMillis() - start >= 5000L * labels);

	}

	@Test(timeout = 10000)
	public void withNoFadeTimeTheSpokesTurnAndTheFadeOutEnds() throws Exception {

		final SpinnerPanel spinner = new SpinnerPanel(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB));
		// With a fade time of 0, start and fadeOut should need no waiting for a fade.
		spinner.fadeMillis = 0;
		spinner.start();
		final Rectangle before = spinner.spokes[0].getBounds();
		// The first spoke's bounds must change within 300 ms, which shows that the spokes turn.
		Thread.sleep(300);
		assertNotEquals(before, spinner.spokes[0].getBounds());

		spinner.fadeOut();
		while (spinner.spinning)
			Thread.sleep(50);

	}

}
