package gui;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * All updating functionality. Downloads, validates and extracts the update ZIP and copies over the new data.
 */
public class Updater {
	/**
	 * The URL to download the update zip from. Built from the productId, version, architecture and operating system.
	 */
	private String downloadUrl;
	/**
	 * The location to copy the newly downloaded update zip from downloadUrl.
	 */
	private String localZipPath;
	
	/**
	 * The directory path of the extracted folder with the new update.
	 */
	private String extractedFolder;
	
	/**
	 * Temporarily download and extract address. From system property "java.io.tmpdir".
	 */
	private final String tempDir = System.getProperty("java.io.tmpdir");
	
	/**
	 * The character to split up file location strings into components, like "/" in Unix. From system property "file.separator"
	 */
	private final String fileSeparator = System.getProperty("file.separator");
	
	/**
	 * This Updater's respective GUI object.
	 */
	final UpdaterGUI updaterGui;
	
	/**
	 * Sends a HEAD request and returns one "Name : value" line per header. Returns null if the URL
	 * is malformed, is not http or https, or no connection can be opened.
	 */
	private static String getHeaders(String urlstr) {
        URL url = null;
        try {
            url = new URL(urlstr);
        } catch (MalformedURLException _e) {
            System.out.println("URL could not be initialized: " + urlstr);
            return null;
        }
        // Only http and https get past this point, so the HttpURLConnection cast below holds.
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            System.out.println("URL is not for HTTP/S Protocol: " + url);
            return null;
        }
        HttpURLConnection huc = null;
        try {
            huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("HEAD");
        } catch (IOException e) {
            System.out.println("Cannot open connection to URL: " + url);
            return null;
        }
        // Header indexes start at 0. An entry with no key, such as the status line, is written as
        // its value alone.
        int i=0;
        StringBuilder sb = new StringBuilder();
        // The loop stops at the first index that has no value.
        while (true) {
            String hv = huc.getHeaderField(i);
            if (hv != null) {
                String hn = huc.getHeaderFieldKey(i);
                if (hn != null && hn.length() > 0) {
                    sb.append(hn);
                    sb.append(" : ");
                }
                sb.append(hv);
                sb.append("\n");
            } else {
                break;
            }
            i++;
        }
        return sb.toString();
    }
    
    /**
     * Splitting on spaces and colons turns "Content-Length : 2500000" into the tokens
     * "Content-Length" and "2500000". The name match is case-sensitive. Returns -1 when the header
     * is absent.
     */
    public static long getContentLength(String urlstr) {
        String hs = getHeaders(urlstr);
        StringTokenizer st = new StringTokenizer(hs, "\n");
        while (st.hasMoreTokens()) {
            String el = st.nextToken();
            StringTokenizer est = new StringTokenizer(el, " :");
            String fs = est.nextToken();
            if (fs.equals("Content-Length")) {
                String cls = est.nextToken();
                return Long.parseLong(cls);
            }
        }
        return -1;
    }

    /**
     * Testing Constructor only.
     */
    public Updater() {
        // updaterGui stays null here. Of the logging code, only unzip and createFolder fall back
        // to standard output when it is null.
        this.updaterGui = null;
    }
	
	/**
	 * Basic constructor for most applications. Only gets the operating system of the machine if the URL needs to be built.
	 * @param updaterGui	The GUI object  that builds the Updater.
	 */
	public Updater(UpdaterGUI updaterGui) {
		this.updaterGui = updaterGui;
		
		//Data model of the running JVM: "32" or "64".
		boolean is32Bit = System.getProperty("sun.arch.data.model").equals("32");
		
		// "java" is used when no known OS flag is set. "www" is the release server unless
		// development mode switches it to "dev".
		String os = "java", server = "www";
		
		if (UpdaterGUI.isWindows) //Windows
			os = "windows";
		else if (UpdaterGUI.isMac) //Mac OS
			os = "osx";
		else if (UpdaterGUI.isLinux) //Linux
			os = "linux";
		
		
		if(updaterGui.isDevelopment()) {
			updaterGui.appendLog("Using Development Servers" + "\n");
			server = "dev";
		}
		
		//Uses proper argument order and ZIP name.
		downloadUrl = "https://" + server + ".updates.example/downloads/" + updaterGui.getProductId() + "-" + os + "-" + (UpdaterGUI.isLinux && is32Bit ? "i586-" : "") + updaterGui.getVersion() + ".zip";
		
		//Includes directory, product name, operating system, version, and file type in the local name so that no overwriting downloads can occur
		localZipPath = (tempDir + (tempDir.endsWith(fileSeparator) ? "" : fileSeparator) + updaterGui.getProductId() + "-" +  os + "-" + updaterGui.getVersion() + ".zip");
	}
	
	/**
	 * Waits on each step, refreshing the view, and then hands over to the event queue.
	 */
	public void waitAndLaunchApp(){
		// Sleeps 5 seconds per step label, so 4 labels means 20 seconds before launch. An
		// interrupt is printed and the loop carries on.
		for(int i = 0; i < updaterGui.getStepLabels().length; i++) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException _e) {
				_e.printStackTrace();
			}
			updaterGui.refreshView();
		}
		
		// invokeLater runs the launch task on the event dispatch thread.
		EventQueue.invokeLater(new PanelUpdateTask(this));
	}
	
	/**
	 * Update process - Download, Unzip, Copy and Delete. Catches any and all exceptions that occur.
	 */
	public void runUpdate() {
		// The steps must run in this order. The checksum is checked before unzip so a mismatched
		// zip is never extracted. unzip sets extractedFolder, which copyRecursive and
		// toInstallPath depend on.
		try {
			updaterGui.appendLog("Checking http proxy settings: [proxyHost=" + System.getProperty("http.proxyHost") + "] [proxyPort=" + System.getProperty("http.proxyPort") +"]");
			updaterGui.appendLog("Checking https proxy settings: [proxyHost=" + System.getProperty("https.proxyHost") + "] [proxyPort=" + System.getProperty("https.proxyPort") +"]");
			updaterGui.appendLog("\n\n\nDOWNLOADING\n\n\n");
			
			// The size is used only for the progress text and is -1 when the server sends no
			// Content-Length.
			long size = getContentLength(downloadUrl);
			// The MD5 is computed while the bytes stream to disk, so the file is never re-read.
			// toHexString gives lowercase hex.
			String checksumDownloadedZip = toHexString(downloadFile(downloadUrl, localZipPath, size));
			updaterGui.appendLog("MD5 Checksum of Downloaded Zip: " + checksumDownloadedZip + "\n");
			
			//Retrieve the MD5 checksum from the server
			Md5ChecksumRequest md5Request = new Md5ChecksumRequest(updaterGui, new File(localZipPath).getName());
			md5Request.sendRequest();
			updaterGui.appendLog("Contacted the server.");
			// The expected checksum is the "md5" attribute of the "response" child in the server
			// reply.
			String checksumDatabase = md5Request.getResponse().getChild("response").getAttributeValue("md5");
			
			updaterGui.appendLog("MD5 Checksum from Database: " + checksumDatabase + "\n");
			
			// equals is case-sensitive, so the server value must be lowercase hex to match. On a
			// mismatch the zip is deleted and the process exits with status 0.
			if(!checksumDatabase.equals(checksumDownloadedZip)) {
				updaterGui.appendLog("MD5 Checksums do not match! Terminating."  + "\n");
				JOptionPane.showMessageDialog(null, "Updater cannot validate the download and is terminating.", "MD5 Checksum Error", JOptionPane.ERROR_MESSAGE, new ImageIcon(UpdaterGUI.icon));
				new File(localZipPath).delete(); //Delete the corrupted file
				updaterGui.dispose();
				System.exit(0);
				return;
			}

			// Each pause and refresh pair advances the step display by one stage.
			updaterGui.refreshView();
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException _e) {
				_e.printStackTrace();
			}
			updaterGui.refreshView();
			
			updaterGui.appendLog("\n\n\nUNZIPPING\n\n\n");
			
			extractedFolder = unzip(localZipPath);
			updaterGui.appendLog("UNZIPPED TOP FOLDER: " + extractedFolder + "\n");
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException _e) {
				_e.printStackTrace();
			}
			updaterGui.refreshView();
			
			// The whole existing .app bundle is removed first, because copyRecursive only adds or
			// replaces files. Files missing from the new bundle would otherwise remain. A failed
			// delete throws and ends the update through the outer catch.
			if(UpdaterGUI.isMac) {
				updaterGui.appendLog("DELETING " + updaterGui.getProductId() + ".app\n");
				
				File macAppFile = new File(updaterGui.getInstallPath() + updaterGui.getProductId() + ".app");
				updaterGui.appendLog(updaterGui.getProductId() + ".app exists before? " + macAppFile.exists() + "\n");
				
				if(macAppFile.exists()) {
					deleteRecursive(macAppFile);
					
					updaterGui.appendLog(updaterGui.getProductId() + ".app exists after? " + macAppFile.exists() + "\n");
				}
			}
			
			updaterGui.appendLog("\n\n\nUPDATING\n\n\n");
			
			copyRecursive(new File(extractedFolder));
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException _e) {
				_e.printStackTrace();
			}
			updaterGui.refreshView();
			
			// With noDelete set, both the zip and the extracted folder stay in tmpdir.
			if(!updaterGui.isNoDelete()) {
				updaterGui.appendLog("\n\n\nDELETING\n\n\n");
				boolean zipDeleted = new File(localZipPath).delete();
				updaterGui.appendLog("Deleted " + localZipPath + ": " + zipDeleted + "\n\n\n");
				deleteTree(new File(extractedFolder));
			}
			else {
				updaterGui.appendLog("\n\n\nSKIPPING DELETE\n\n\n");
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException _e) {
				_e.printStackTrace();
			}
			updaterGui.refreshView();
			
			updaterGui.appendLog("\n\n\nCOMPLETE\n\n\n");
			
			// PanelRepaintTask runs on the event dispatch thread.
			EventQueue.invokeLater(new PanelRepaintTask(this));
			
		} catch (Exception _e) {
			_e.printStackTrace();
			updaterGui.appendLog("EXCEPTION: " + _e.getMessage() + "\n\n\n");
			JOptionPane.showMessageDialog(null, "Updater encountered an exception. You will need to manually update from the product download page.", "Updater Error", JOptionPane.ERROR_MESSAGE, new ImageIcon(UpdaterGUI.icon));
			return;
		} catch (Error _err) {
			_err.printStackTrace();
			updaterGui.appendLog("ERROR: " + _err.getMessage() + "\n\n\n");
			JOptionPane.showMessageDialog(null, "Updater encountered an error. You will need to manually update from the product download page.", "Updater Error", JOptionPane.ERROR_MESSAGE, new ImageIcon(UpdaterGUI.icon));
			return;
		}
	}
	
	/**
	 * Recursively deletes the entire directory structure at file's location. 
	 * @param file
	 * @throws FileNotFoundException
	 */
	private void deleteRecursive(File file) throws FileNotFoundException {
		// Children are deleted first because File.delete fails on a non-empty directory. Deletion
		// stops at the first failure, which can leave a partly deleted tree.
		if(file.isDirectory()) {
			for(File childToDelete : file.listFiles()) {
				deleteRecursive(childToDelete);
			}
		}
		
		if(!file.delete()) {
			throw new FileNotFoundException("Failed to delete file: " + file);
		}
	}
	
	/**
	 * Builds a command array used by Java to execute commands. The returned command will launch a path like:
	 * 		$INSTALLPATH$PRODUCTNAME.app 		For Mac OS (via "open -n")
	 * 		$INSTALLPATH$PRODUCTNAME.exe 		For Windows
	 * 		$INSTALLPATH$PRODUCTNAME 			Otherwise
	 * @return
	 */
	public String[] getLaunchCommand() {
		// "open -n" starts a new instance of the bundle even if one is already running.
		if(UpdaterGUI.isMac) {
			return new String[] {
			    "open", "-n", updaterGui.getInstallPath() + updaterGui.getProductId() + ".app"
		    };
		}
		else if(UpdaterGUI.isWindows) {
			// A version containing "b" launches the "-beta.exe" executable.
			return new String[] {
					updaterGui.getInstallPath() + (updaterGui.getVersion().contains("b") ? updaterGui.getProductId() + "-beta.exe" : updaterGui.getProductId() + ".exe")
				};
		}
		//Linux and others
		else {
			return new String[] {updaterGui.getInstallPath() + updaterGui.getProductId() };
		}
	}
	
	/**
	 * Recursively copy from the directory of an extracted ZIP to the correct path specified by updaterGui.
	 * 
	 * @param file 	the file to copy to the installation directory, loops through children if necessary
	 */
	private void copyRecursive(File file) {
		// A file that fails to copy is logged and skipped, and the rest of the tree is still
		// copied.
		if (file.isDirectory()) {
			// The extracted root itself maps onto the install path, so no folder is created for
			// it. Only its subfolders are created.
			if(!extractedFolder.contains(file.getPath())) {
				updaterGui.appendLog("Checking if folder " + file.getPath() + " exists as " + toInstallPath(file.getPath()) + "\n");
				createFolder(toInstallPath(file.getPath()));
			}
			
			for(File child : file.listFiles()) 
				copyRecursive(child);
		}
		else {
			try {
				updaterGui.appendLog("Trying to copy: " + file.getPath() + " to " + toInstallPath(file.getPath()) + "\n");
				File copyTo = new File(toInstallPath(file.getPath()));
				boolean exists = copyTo.exists();
				copyFile(file, copyTo);
				updaterGui.appendLog((exists ? "Replaced: " : "Added: ") + copyTo.getPath() + "\n");
			} catch (IOException _e) {
				updaterGui.appendLog("Could not copy: " + file.getPath()  + "\n");
				updaterGui.appendLog(_e.toString()  + "\n");
			}
		}
	}
	
	/**
	 * Destructive Directory Deletion Method!
	 * Empties the directory given and deletes any files inside.
	 * @param dir
	 * @return
	 */
	private boolean deleteTree(File dir) {
		// Files are deleted and logged one by one, and subdirectories are emptied recursively.
		// Only the result of deleting dir itself is returned. A missing dir returns false.
		if(dir.exists()) {
			for (File file : dir.listFiles()) {
				if(file.isDirectory()) {
					deleteTree(file);
				}
				else {
					boolean deleted = file.delete();
					updaterGui.appendLog("Deleted " + file.getPath() + ": " + deleted + "\n");
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Converts a String path from a toPath or downloaded folder to installations folder,
	 * based on the updaterGui set installation path (in other words, from the User's decision of where to put the product).
	 * @param fromPath
	 * @return path of the installations and product folders
	 */
	private String toInstallPath(String fromPath) {
		// fromPath must start with extractedFolder. With extractedFolder "/tmp/P", install path
		// "/opt/app/" and fromPath "/tmp/P/lib/a.jar", the result is "/opt/app/" + "/lib/a.jar".
		return updaterGui.getInstallPath() + fromPath.substring(extractedFolder.length());
	}
	
	/**
	 * Copies the file bytes using java.nio channels.
	 * @param from The file to copy.
	 * @param to The directory path to copy to.
	 * @throws IOException
	 */
	public void copyFile(File from, File to) throws IOException {
		// The updater jar always goes to the top of the install path, wherever it sits in the zip.
		if(from.getName().equals("iChemLabsUpdater.jar")) {
			to = new File(updaterGui.getInstallPath() + "iChemLabsUpdater.jar");
			updaterGui.appendLog("Redirecting updater copy to location to: " + updaterGui.getInstallPath() + "iChemLabsUpdater.jar" + "\n");
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel source = null;
		FileChannel dest = null;

		fis = new FileInputStream(from); //Get File Streamers
		source = fis.getChannel(); 

		try {
			fos = new FileOutputStream(to);
			dest = fos.getChannel();
			// Copies the whole source, from offset 0 to its current size, in one transferTo call.
			source.transferTo(0, source.size(), dest);
		} catch (IOException _e) {
			throw _e; //If the copy fails for some reason, clean up and throw the exception.
		} finally {
			fis.close();
			if(source != null) 
				source.close();
			if(fos != null) 
				fos.close();
			if(dest != null) 
				dest.close();
		}
		
		updaterGui.appendLog("Copied to: " + to.getPath() + "\n");
		
		// && binds tighter than ||. This reads as (Mac and an app or JRE path) or (Linux and
		// njre/bin).
		if(UpdaterGUI.isMac && (to.getAbsolutePath().contains(updaterGui.getProductId() + ".app/Contents/MacOS") || //Application jar
							to.getAbsolutePath().contains("jre/Contents/Home/bin") || //JRE java
							to.getAbsolutePath().contains("jre/Contents/Home/lib"))  //JRE libs
			|| UpdaterGUI.isLinux && to.getAbsolutePath().contains("njre/bin")) { //Linux JRE
			
			updaterGui.appendLog("setExecutable " + to.getPath() + "\n");
			// The second argument false grants execute permission to all users, not just the
			// owner.
			to.setExecutable(true, false); //world execute
		}
	}
	
	/**
	 * Downloads urlstr to destination, copying data directly between the InputStream and OutputStream.
	 * @param urlstr
	 * @param destination
	 * @param filesize
	 * @return the MD5 digest of the downloaded bytes
	 */
	private byte[] downloadFile(String urlstr, String destination, long filesize) {
	    updaterGui.appendLog("downloading from: " + urlstr + "\n");
	    updaterGui.appendLog("downloading to: " + destination + "\n");
	    updaterGui.appendLog("file size: " + filesize + "bytes\n");
	    
	    OutputStream os = null;
	    InputStream is = null;
	    
	    MessageDigest md = null;
	    
	    // Kilobytes here are thousands of bytes: 2,500,000 bytes shows as 2500. A size of -1 shows
	    // as 0.
	    long filek = filesize / 1000;

	    try {
	        // A failure during the download is printed and not rethrown. The digest then covers
	        // only the bytes read before it.
	        md = MessageDigest.getInstance("MD5");
	    	URL url = new URL(urlstr);
	        os = new BufferedOutputStream(new FileOutputStream(destination));
	        URLConnection connection = url.openConnection();
	        is = connection.getInputStream();
	        byte[] buffer = new byte[8192];
	        long total = 0;
	        int read;
	        
	        // read returns -1 only at end of stream. A read of 0 bytes is written but not
	        // digested.
	        while((read = is.read(buffer)) != -1) {
	        	if (read > 0) {
	                md.update(buffer, 0, read);
	            }
	        	os.write(buffer, 0, read);
	        	total += read;
	        	updaterGui.getIconPanel().setText((total / 1000) + " of " + filek + "Kb"); //Display current Kb / total Kb
	        }
	        updaterGui.appendLog(destination + "\t" + total + "\n");
	    }
	    catch(Exception _e) {
	        _e.printStackTrace();
	    }
	    try {
	        if(is != null) is.close();
	        if(os != null) os.close();
	    } 
	    catch (IOException evt) {}
	    
	    // Null clears the text. SpinnerPanel draws text only when it is non-null and non-empty.
	    updaterGui.getIconPanel().setText(null); //Clear after download
	    updaterGui.appendLog("Finished Download." + "\n");
	    
	    return md.digest();
	}
	
	/**
	 * Unzips the cached file at filePath to the tempDir location.
	 * @param filePath
	 * @return extract path - in other words, the file path of the unzipped ZIP
	 */
	private String unzip(String filePath) throws IOException {
		// Extracts next to the zip, into its parent directory in tmpdir. extractedFolder is set
		// before extraction begins.
		String path = getParentPath(filePath);
		extractedFolder = path;
		try {
			@SuppressWarnings("resource") //Actually Closed at end
			ZipFile zipFile = new ZipFile(filePath); //Zip File Opener
			Enumeration<? extends ZipEntry> entries = zipFile.entries(); //Data Enumeration (enumerators are more primitive (java 1) than Java Iterator Lists (java 2))
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement(); //Loops through to check each ZipEntry, which is a file or directory in the zip
				if (entry.isDirectory() && !entry.getName().endsWith(".app")) { //Directories other than .app bundles are created directly
					// entryTarget throws for entries that resolve outside path, such as "../x".
					// The catch below then ends the whole extraction and the update.
					File temp = entryTarget(path, entry.getName());
					if(!temp.exists()) {
						if(updaterGui != null)
							updaterGui.appendLog("Extracting directory: " + path + entry.getName() + "\n");
						else
							System.out.println("Extracting directory: " + path + entry.getName());
						temp.mkdir();
					}
					continue;
				}
				// Called only for its containment check; the returned File is not used.
				entryTarget(path, entry.getName());
				// Parent folders are created here because a file entry can appear without its
				// directory entries.
				createFolder(getParentPath(path + entry.getName()));

				if(updaterGui != null)
					updaterGui.appendLog("Extracting file: " + path + entry.getName() + "\n");
				else
					System.out.println("Extracting file: " + path + entry.getName());
				// copyStream closes both the entry stream and the file stream.
				copyStream(zipFile.getInputStream(entry),
						new BufferedOutputStream(new FileOutputStream(path + entry.getName())));
			}
			zipFile.close();
		} catch (IOException _e) {
			System.out.println("There was an error during zip extraction.");
			_e.printStackTrace();
			throw _e; //Stop the update before anything is deleted or copied
		}
		// The returned path assumes the zip's top folder is the product id, plus "-beta" when the
		// version contains "b".
		return path + updaterGui.getProductId() + (updaterGui.getVersion().contains("b") ? "-beta" : ""); //Return path of extracted ZIP folder - if beta, add the beta to the unzipped folder path.
	}

	/**
	 * Gets the String of filePath's Parent directory.
	 * @param filePath
	 * @return Parent directory of filePath
	 */
	private static String getParentPath(String filePath) {
		// Keeps the trailing separator, so "/tmp/P-linux-1.0.zip" gives "/tmp/" and entry names
		// can be appended directly.
		File temp = new File(filePath);
		return temp.getPath().substring(0, temp.getPath().length() - temp.getName().length());
	}

	/**
	 * Resolves a ZIP entry name against the extraction directory, ensuring it stays inside that directory.
	 * @param base extraction directory path
	 * @param name ZIP entry name
	 * @return the file the entry extracts to
	 * @throws IOException When the entry resolves outside of the extraction directory
	 */
	private static File entryTarget(String base, String name) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		File target = new File(base + name);
		String basePath = new File(base).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// A separator is appended to the base before the prefix test, so "/tmp/ab" is not accepted
		// as inside "/tmp/a". The base itself is allowed.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Zip entry is outside of the extraction directory: " + name);
		}
		return target;
	}

	/**
	 * Transfers the InputStream to the OutputStream
	 * @param input
	 * @param output
	 * @throws IOException When the CopyStream cannot commit data to one of the streams
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException {
		// The loop ends when read returns -1.
		byte[] buffer = new byte[8192];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) >= 0) {
			output.write(buffer, 0, bytesRead);
		}
		input.close();
		output.close(); //Close streams when data is written
	}

	/**
	 * Creates a folder at the given directory, if it does not already exist.
	 * @param write
	 * @return The file to that directory
	 */
	private File createFolder(String write) {
		File folder = new File(write);
		if (!folder.exists()) {
			if(updaterGui != null)
				updaterGui.appendLog("Added folder: " + write + "\n");
			else
				System.out.println("Added folder: " + write);
			folder.mkdirs();
		}
		return folder;
	}
	
	/**
	 * Converts a byte array into a hex string.
	 * 
	 * @param bytes
	 *            a byte array
	 * @return a hex string version of the byte array, or null if the array is null or empty
	 */
	private static String toHexString(byte[] bytes) {
		// Null or empty input gives null, not "".
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		final String[] hexDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9","a", "b", "c", "d", "e", "f" };
		StringBuffer bytesString = new StringBuffer(bytes.length << 1); //Shift left "<<" is equivalent to value = value * 2
		for (int i = 0; i < bytes.length; i++) {
			// The 0xf0 mask drops the sign extension of negative bytes. 0xA7 gives "a" then "7".
			bytesString.append(hexDigits[(bytes[i] & 0xf0) >>> 4]); //High nibble
			bytesString.append(hexDigits[bytes[i] & 0x0f]); //Low nibble
		}
		return bytesString.toString();
	}
}
