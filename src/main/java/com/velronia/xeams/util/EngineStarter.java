package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Standalone launcher. It moves patch files from "patches" into "lib", builds a class path from
 * lib, and starts ServerStarter in a new JVM. All paths are relative to the working directory.
 */
public class EngineStarter {
	public static boolean restarting = false;

	public static boolean shutdownInProgress = false;

	public static String requestIP = "unknown";

	private boolean applyPatches() {
		// Look into the patches directory and if found files then apply them
		File patches = new File("patches");
		// A missing patches directory is created. If that fails, the pass counts as failed and
		// startRulesEngine retries it.
		if (!patches.exists()) {
			if (!patches.mkdir()) {
				return false;
			}
		}

		// Get the list of files
		String files[] = patches.list(new PatchFileFilter(this));

		// At this point, it means that nothing to patch
		if (files == null) {
			// Null means the directory could not be listed. An empty directory gives an empty
			// array and continues with nothing patched.
			System.out.println("No files found that requires patching");
			return true;
		}
		System.out.println("Total file count in the patches directory is " + files.length);

		boolean allFilesPatched = true;

		// Patch each jar file
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i];
			// Only .jar files and webfront.zip are acted on. Any other file is left in patches
			// untouched.
			if (fileName.endsWith(".jar")) {
				System.out.println("Patching " + fileName);
				boolean success = false;

				// Check if application's version exists
				File orig = new File("lib/" + fileName);

				// The same file in the patches directory
				File patch = new File("patches" + TGlob.FILE_SEP + fileName);
				File bak;

				// Make a backup of the original file
				if (orig.exists()) {
					// Find the name for the backup file
					String origName = orig.getAbsolutePath();
					// Swaps the four-character ".jar" suffix, e.g. lib/mail.jar becomes
					// lib/mail.bak.
					String bakName = origName.substring(0, origName.length() - 4) + ".bak";
					bak = new File(bakName);

					// Delete if the backup file exists since windows FS can't replace an existing file
					// using renameTo() call
					if (bak.exists()) {
						bak.delete();
					}

					// Success if the backup is made
					if (orig.renameTo(bak)) {
						// In case the backup is made successfully, replace the original file with the
						// patch file from the patches directory
						if (patch.renameTo(orig)) {
							success = true;
						} else {
							// Mark it as failed
							System.out.println("Unable to copy file from the patches directory to lib");
							success = false;
						}
					} else {
						// Something went wrong since patching the jar failed
						System.out.println("Unable to backup the original jar file " + orig.getName());
						success = false;
					}
				}
				// Patch the jar file
				else {
					if (patch.renameTo(orig)) {
						success = true;
					} else {
						// Mark it as failed
						System.out.println("Unable to copy file from the patches directory to lib");
						success = false;
					}
				}

				// Update the flag
				allFilesPatched = (allFilesPatched == false ? false : success);

				// Print success or failure of applying the patch
				if (success) {
					System.out.println("Successfully patched " + fileName);
				} else {
					System.out.println("Unable to patch " + fileName);
				}
			}

			// Special handling for the web front end
			else if (fileName.equalsIgnoreCase("webfront.zip")) {
				// Update flag
				if (extractWebfront(fileName)) {
					System.out.println("Successfully patched " + fileName);
				} else {
					allFilesPatched = false;
					System.out.println("Unable to patch " + fileName);
				}
			}
		}

		if (allFilesPatched == false) {
			// One failed file fails the whole pass. Files already moved stay moved, and the retry
			// handles only what is left in patches.
			printError("Unable to apply the new patches to Rules engine. Try stopping\nthe engine manually, wait a few seconds and then start again");
			// Return with error since patching failed
			return false;
		} else {
			return true;
		}
	}


	private String buildClassPath() throws VelroniaException {
		// Patch is successful, see if lib exists
		File lib = new File("lib");
		if (!lib.exists()) {
			throw new VelroniaException("lib directory not found. Cannot start the Rules Engine. Current directory is " + System.getProperty("user.dir"));
		}

		// Enumerate over all the jar files in the lib directory
		String toBeIncl[] = lib.list(new LibJarFilter(this));

		// Make the class path
		StringBuffer buff = new StringBuffer(512);
		// Every entry, including the last, is followed by PATH_SEP.
		for (int i = 0; i < toBeIncl.length; i++) {
			buff.append("lib/").append(toBeIncl[i]).append(TGlob.PATH_SEP);
		}

		System.out.println("Class path for Rules Engine = " + buff.toString());

		return buff.toString();
	}


	public static void main(String[] args) {
		// Redirect output
		if (System.getProperty("noredir", "false").equals("false")) {
			try {
				PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream("logs/starterOut.log")));
				PrintStream err = new PrintStream(new BufferedOutputStream(new FileOutputStream("logs/starterErr.log")));
				System.setErr(err);
				System.setOut(out);
			} catch (IOException ioe) {
				System.out.println("Could not set the output file");
			}
		}

		// Sleep for a few seconds
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			;
		}

		System.out.println("Starting patch work...");

		try {
			// Proceed
			EngineStarter starter = new EngineStarter();
			starter.startRulesEngine();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Error: " + ex.getMessage());
		}

		// Sleep for a few seconds
		try {
			// The StreamPumpers copying the engine's output run in this JVM. The pause keeps them
			// copying to the log for ten more seconds before System.exit ends them.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			;
		}

		System.out.println("Engine Starter terminating");
		System.out.flush();
		System.err.flush();
		System.exit(0);
	}


	/**
	 * This method extracts the webfront.zip file and replaces current files from it
	 */
	private boolean extractWebfront(String fileName) {
		// Use the Zipper utility
		try {
			// Locate the webfront zip file
			File webfront = new File("patches" + TGlob.FILE_SEP + fileName);
			// A missing zip reports failure.
			if (webfront.exists()) {
				// Extract the contents of the file
				int count = Zipper.extractZipFile(webfront.getAbsolutePath(), "");

				// Let the filter go through the files of the web application
				String webappBase = 
					System.getProperty("user.dir") + File.separator +
					"webfront" + File.separator +
					"webapps"  + File.separator +
					SMFrontResourceHandler.getInstance().getResourceValue("webapp") + File.separator;
				File appBase = new File(webappBase);
				if (appBase.exists()) {
					// The returned array is discarded; listFiles is called so the filter visits
					// each entry under the webapp directory.
					appBase.listFiles(new WebappFileFilter(this));
				}

				// Check if there were any files found; if none, then this was a corrupt zip file
				if (count <= 0) {
					return false;
				}
			} else {
				return false;
			}

			// Delete the zip file that came as a patch
			webfront.delete();

			return true;
		} catch (VelroniaException e) {
			// Print error
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * Prints the given text with a text marker
	 * 
	 * @param text
	 */
	private static void printError(String text) {
		System.err.println("ERROR: " + text);
	}


	/**
	 * Chooses the launcher jar: patches/Patcher.jar first, then patches/ControlPanel.jar, then
	 * cp/ControlPanel.jar.
	 */
	public static void spawnEngineStarter() {
		// Start the rules engine
		String command = "";

		// Check if the patches exist
		File cp = new File("patches/ControlPanel.jar");
		File pat = new File("patches/Patcher.jar");
		if (pat.exists()) {
			command =
				AppConfig.getInstance().getJvmPath() 
				+ "  -cp patches/Patcher.jar com.velronia.xeams.util.EngineStarter";
		} else if (cp.exists()) {
			command =
				AppConfig.getInstance().getJvmPath() 
				+ "  -cp patches/ControlPanel.jar com.velronia.xeams.util.EngineStarter";
		} else {
			command =
				AppConfig.getInstance().getJvmPath() 
				+ "  -cp cp/ControlPanel.jar com.velronia.xeams.util.EngineStarter";
		}

		// Spawn the command
		try {
			System.out.println("Command line = " + command);
			// exec(String) splits the command on whitespace, so the doubled space is harmless. A
			// JVM path containing spaces would be split into separate tokens.
			Runtime.getRuntime().exec(command, null);
		} catch (IOException ex) {
			System.err.println("Could not spawn Engine Starter. " + ex.getMessage());
		}
	}


	public boolean startRulesEngine() {
		boolean patchSuccessful = false;

		// Write the current directory
		System.out.println("Current working directory = " + System.getProperty("user.dir"));

		// Try max four times to apply the patches
		for (int i = 0; i < 4; i++) {
			if (applyPatches()) {
				patchSuccessful = true;
				break;
			} else {
				// Wait for five seconds and try again
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					;
				}
			}
		}

		// Check if the patching was successful
		if (!patchSuccessful) {
			System.err.println("Could not apply patches. Will exit");
			return false;
		}

		// Build the class path
		String classPath = null;
		try {
			// Build the classpath
			classPath = buildClassPath();
		} catch (VelroniaException se) {
			printError(se.getMessage());
			return false;
		}

		// Start the rules engine
		String command =
			AppConfig.getInstance().getJvmPath() 
			+ " " +
			AppConfig.getInstance().getVmParams() 
			+ " " +
			"-cp " + classPath + " com.velronia.xeams.ServerStarter";

		boolean ntService = false;
		// A service command longer than three characters replaces the whole command line.
		// buildClassPath must still succeed first.
		if (AppConfig.getInstance().getNtServiceCommand().length() > 3) {
			command = AppConfig.getInstance().getNtServiceCommand();
			ntService = true;
		}

		// Execute
		try {
			System.out.println("Executing: " + command);
			Process process = Runtime.getRuntime().exec(command, null);

			// Check in with the process
			StreamPumper error = new StreamPumper(process.getErrorStream(), "ERROR: ");
			StreamPumper input = new StreamPumper(process.getInputStream(), "");
			error.start();
			input.start();

			// For a service command this waits for it to exit. Otherwise it returns after 5 s and
			// leaves the engine running.
			if (ntService) {
				// Wait for the process to exit and at that time print the exit value of the service
				try {
					int exitCode = process.waitFor();
					System.out.println("Exit code = " + exitCode);

				} catch (InterruptedException ie) {
					;
				}
			}

			else {
				// Sleep for five seconds
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// True even when exec threw an IOException; false only for patch or class path failures.
		return true;
	}
}
