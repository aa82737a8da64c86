/* Stand-in for the maker's terminal library, which can't be had: called members only. */
package com.sshtools.terminal.vt;

import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.VDUDisplay;

public class TerminalUtil {

	/**
	 * Gives the profile to the terminal.
	 */
	public static void setVirtualTerminalProperties(ResourceProfile profile, VirtualTerminal terminal) {
		terminal.setProfile(profile);
	}

	/**
	 * How many cells from col draw as one run, at least 1. A run ends where the attribute changes,
	 * where a control character meets a printable one, and on both sides of the cursor's cell. The
	 * arguments between attr and cursorX do not change the run here.
	 */
	public static int getRunWidth(Object context, VDUDisplay display, int columns, int[][] attributes, char[][] chars, int row, int col, int attr, int x, int y, boolean a, boolean b, int cursorX, int cursorY, char fill) {
		if (row == cursorY && col == cursorX)
			return 1;
		boolean control = chars[row][col] < 0x20;
		int i = col + 1;
		while (i < columns && attributes[row][i] == attr && (chars[row][i] < 0x20) == control && !(row == cursorY && i == cursorX))
			i++;
		return i - col;
	}
}
