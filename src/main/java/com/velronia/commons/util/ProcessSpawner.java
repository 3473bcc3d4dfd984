package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class is used to launch a process and read it's output.
 */
public class ProcessSpawner {

	private String command;

	private int maxLines = 500;

	/**
	 * Constructs the ProcessSpawner
	 * 
	 * @param command
	 *            The command to execute 
	 */
	public ProcessSpawner(String command) {
		this.command = command;
	}

	/**
	 * Main method. Can be executed from a command prompt
	 */
	public static void main(String[] args) {
		ProcessSpawner ps = new ProcessSpawner("cmd /C dir");
		System.out.println(ps.run());
	}

	/**
	 * Runs the command and returns the output of the command fired
	 */
	public String run() {
		Process pr = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer(1024);
		try {
			// The command is split on whitespace, as exec(String) does, so an argument containing
			// spaces becomes several arguments. Standard error is discarded, so a command that
			// writes much to it cannot block on a full pipe.
			pr = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			if (pr == null) {
				sb.append("Unable to execute ").append(command);
				return sb.toString();
			}
			int counter = 0;
			String readLine;
			// Only standard output is read. The process is not waited for.
			br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			while ( (readLine = br.readLine()) != null) {
				sb.append(readLine).append(TGlob.LINE_SEP);
				counter++;
				// The check runs after appending, so up to maxLines + 1 lines are kept, e.g. 501
				// with the default 500.
				if ( counter > maxLines )
					break;
			}
			br.close();
		} catch (IOException e) {
			sb.append(e.getMessage());
		}
		return sb.toString();
	}
	
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

}
