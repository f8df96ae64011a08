/*
 * Runs a fixed command from an argument array, not through a shell, and gathers its standard
 * output line by line.
 */
package jp.co.jalmelin.sushi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ExecShell {

	public static enum SHELL_CMD {
		check_su_binary(new String[] { "/system/xbin/which", "su" });

		String[] command;

		SHELL_CMD(String[] command) {
			this.command = command;
		}
	}

	/**
	 * Returns the command's output lines, or null when it cannot run or prints nothing.
	 */
	public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
		ArrayList<String> fullResponse = new ArrayList<String>();
		try {
			Process localProcess = Runtime.getRuntime().exec(shellCmd.command);
			BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				fullResponse.add(line);
			}
			in.close();
		} catch (Exception e) {
			MainActivity.DebugLog("[ExecShell] " + e.getMessage());
			return null;
		}
		// A command that fails to start and one that prints nothing both give null, so callers
		// cannot tell the two apart.
		return fullResponse.isEmpty() ? null : fullResponse;
	}
}
