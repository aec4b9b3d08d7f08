/*
 * Runs the updater end to end in a second JVM against the HTTPS server that stubs/run.sh starts on
 * the releases folder. Before each test, a release zip and its MD5SUMS are written and the install
 * folder gets an old readme.txt. A test may rewrite the release or the temp folder, then starts
 * the server, runs update up to a given output line, and checks that output, the server's request
 * log and the files left behind. After each test, both processes are destroyed.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update jobs, each run as a user runs them: the program in its own JVM, pointed at the
 * stand-in server (stubs/run.sh) by the settings that the README gives.
 */
public class UpdateJobsTest {

	/** Updater's zip name on this machine: Linux, 64-bit. */
	private static final String ZIP = "Demo-linux-1.0.zip";

	@Rule
	public final TemporaryFolder folders = new TemporaryFolder();

	private File releases;
	private File temp;
	private File install;
	private Process standIn;
	private Process updater;
	private final StringBuffer standInLog = new StringBuffer();

	@Before
	public void makeReleaseAndInstallation() throws Exception {

		this.releases = this.folders.newFolder("releases");
		this.temp = this.folders.newFolder("temp");
		this.install = this.folders.newFolder("install");
		// The old content lets a test tell whether the install folder was overwritten.
		Files.writeString(new File(this.install, "readme.txt").toPath(), "old");

		// Each entry sits under Demo/ and holds "new " and its own name, for example "new
		// Demo/readme.txt".
		release("Demo/readme.txt", "Demo/docs/guide.txt", "Demo/njre/bin/java", "Demo/lib/iChemLabsUpdater.jar");

	}

	/** Writes the release zip with these entries, and the relay's checksum database as the README makes it. */
	private void release(final String... entries) throws Exception {

		// Each call replaces the whole zip, so a second call within a test drops the entries
		// written in makeReleaseAndInstallation.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(this.releases, ZIP)))) {
			for (final String name : entries) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(("new " + name).getBytes());
			}
		}
		// Needs sh and md5sum on the path. The list is rewritten on every call, so it matches the
		// zip just written.
		assertEquals(0, new ProcessBuilder("sh", "-c", "md5sum *.zip > MD5SUMS").directory(this.releases).start().waitFor());

	}

	@After
	public void stop() throws Exception {

		// The updater is stopped first, then the server. A field is null when the test never
		// started that process, and it is skipped.
		for (final Process process : new Process[] { this.updater, this.standIn })
			if (process != null) {
				process.destroy();
				process.waitFor();
			}

	}

	private void startStandIn() throws Exception {

		this.standIn = new ProcessBuilder("bash", "stubs/run.sh", this.releases.getPath()).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(this.standIn.getInputStream()));
		final StringBuilder start = new StringBuilder();
		String line;
		// Output before the line starting with "Serving" is kept. If the stream ends first, line
		// is null and the assertion message shows what the server printed.
		while ((line = out.readLine()) != null && !line.startsWith("Serving"))
			start.append(line).append('\n');
		assertNotNull("the stand-in did not start:\n" + start, line);
		// The rest of the output is drained into standInLog on its own thread, a StringBuffer
		// because that thread writes it while the test reads it. Draining also keeps the server
		// from blocking on a full pipe.
		new Thread(() -> out.lines().forEach(l -> this.standInLog.append(l).append('\n'))).start();

	}

	/**
	 * Runs the updater on the install folder and returns its output up to the line until, or
	 * to its exit when until is null.
	 */
	private String update(final String until, final String... flags) throws Exception {

		// Uses the test's own java and class path. The hosts file sends the server names to the
		// local server, the trust store accepts its certificate, and the temp dir puts downloads
		// where the tests look. DismissDialogsMain runs instead of UpdaterGUI.main, so dialogs are
		// closed and their titles printed.
		final List<String> command = new ArrayList<>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=stubs/hosts",
			"-Djavax.net.ssl.trustStore=stubs/tls/trust.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
			"-Djava.io.tmpdir=" + this.temp, "-cp", System.getProperty("java.class.path"),
			DismissDialogsMain.class.getName(), "Demo", "1.0", this.install.getPath()));
		command.addAll(Arrays.asList(flags));
		this.updater = new ProcessBuilder(command).redirectErrorStream(true).start();

		final StringBuilder output = new StringBuilder();
		final BufferedReader in = new BufferedReader(new InputStreamReader(this.updater.getInputStream()));
		String line;
		while ((line = in.readLine()) != null) {
			output.append(line).append('\n');
			// Stops reading at the until line without waiting for the updater to exit. It may
			// still be running, and stop destroys it.
			if (line.equals(until))
				break;
		}
		// With no until line, the output is read to its end, and waitFor makes exitValue available
		// to the test.
		if (until == null)
			this.updater.waitFor();
		return output.toString();

	}

	/**
	 * The last line the tests wait for: the install path, a separator and Demo.
	 */
	private String launchCommand() {

		return this.install.getPath() + File.separator + "Demo";

	}

	@Test(timeout = 60000)
	public void updateInstallsTheReleaseAndCleansUp() throws Exception {

		startStandIn();
		final String output = update(launchCommand());

		// The updater must log the zip's exact length in bytes in this form.
		assertTrue(output.contains("file size: " + new File(this.releases, ZIP).length() + "bytes"));
		// Collapsing whitespace lets COMPLETE and the launch command sit on separate lines. The
		// trailing space comes from the final newline.
		assertTrue(output.replaceAll("\\s+", " ").endsWith(" COMPLETE " + launchCommand() + " "));
		assertEquals("new Demo/readme.txt", Files.readString(this.install.toPath().resolve("readme.txt")));
		assertTrue(new File(this.install, "docs/guide.txt").isFile());
		// The jar from Demo/lib is expected at the top of the install folder.
		assertTrue(new File(this.install, "iChemLabsUpdater.jar").isFile());
		// The java file from the zip must come out executable by others.
		assertTrue(Files.getPosixFilePermissions(this.install.toPath().resolve("njre/bin/java")).contains(PosixFilePermission.OTHERS_EXECUTE));
		// A normal run leaves nothing in the temp folder.
		assertArrayEquals(new String[0], this.temp.list());

	}

	@Test(timeout = 60000)
	public void zipEntryOutsideTheTempFolderIsNotExtracted() throws Exception {

		// The zip now holds only an entry whose path climbs out of its folder.
		release("../escaped.txt");
		startStandIn();
		assertTrue(update("DIALOG Updater Error").contains("Zip entry is outside of the extraction directory: ../escaped.txt"));
		assertFalse(new File(this.folders.getRoot(), "escaped.txt").exists());

	}

	@Test(timeout = 60000)
	public void extractionThatFailsPartWayStopsTheUpdate() throws Exception {

		// A file left in the temp folder where the zip has the folder docs: guide.txt can't be written.
		assertTrue(new File(this.temp, "Demo").mkdir());
		Files.writeString(this.temp.toPath().resolve("Demo/docs"), "");
		startStandIn();
		assertFalse(update("DIALOG Updater Error").contains("COMPLETE"));
		// The install folder keeps its old readme when extraction stops part way.
		assertEquals("old", Files.readString(this.install.toPath().resolve("readme.txt")));

	}

	@Test(timeout = 60000)
	public void noDeleteKeepsTheZipAndTheExtractedFolder() throws Exception {

		startStandIn();
		assertTrue(update(launchCommand(), "-nodelete").contains("SKIPPING DELETE"));
		assertTrue(new File(this.temp, ZIP).isFile());
		assertTrue(new File(this.temp, "Demo/readme.txt").isFile());

	}

	@Test(timeout = 60000)
	public void devUsesTheDevelopmentHosts() throws Exception {

		startStandIn();
		update(launchCommand(), "-dev");
		// With -dev, both the download and the relay request must go to the development hosts, as
		// the server's log shows.
		assertTrue(this.standInLog.toString().contains("dev.updates.example GET /downloads/" + ZIP));
		assertTrue(this.standInLog.toString().contains("dev.relay-server.example POST /relay_servlets/servlet/RelayHQ3"));

	}

	@Test(timeout = 60000)
	public void checksumMismatchDeletesTheZipAndExits() throws Exception {

		// The byte is appended after MD5SUMS was written, so the zip's checksum no longer matches
		// the list.
		Files.write(this.releases.toPath().resolve(ZIP), new byte[] { 0 }, StandardOpenOption.APPEND);
		startStandIn();
		assertTrue(update(null).contains("DIALOG MD5 Checksum Error"));
		// The updater exits normally after the checksum dialog and removes its zip from temp.
		assertEquals(0, this.updater.exitValue());
		assertFalse(new File(this.temp, ZIP).exists());

	}

	@Test(timeout = 60000)
	public void failedUpdateShowsTheErrorDialog() throws Exception {

		// A zip that the relay's checksum list lacks: the reply carries a message and is rejected.
		Files.writeString(this.releases.toPath().resolve("MD5SUMS"), "");
		startStandIn();
		assertTrue(update("DIALOG Updater Error").contains("\nEXCEPTION: "));

		// The servers unreachable.
		stop();
		assertTrue(update("DIALOG Updater Error").contains("\nEXCEPTION: "));

	}

}
