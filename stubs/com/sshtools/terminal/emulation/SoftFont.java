/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

/**
 * Draws the box-drawing characters as strokes.
 */
public class SoftFont {

	private static final String CHARS = "\u2500\u2502\u250c\u2510\u2514\u2518\u251c\u2524\u252c\u2534\u253c";
	private static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8;
	private static final int[] ARMS = { LEFT | RIGHT, UP | DOWN, RIGHT | DOWN, LEFT | DOWN, UP | RIGHT, UP | LEFT, UP | DOWN | RIGHT, UP | DOWN | LEFT, LEFT | RIGHT | DOWN, LEFT | RIGHT | UP, LEFT | RIGHT | UP | DOWN };

	public boolean inSoftFont(char ch) {
		return CHARS.indexOf(ch) != -1;
	}

	/**
	 * Draws the strokes of ch in the cell at x, y of w by h.
	 */
	public void drawChar(VDUCharacterCanvas canvas, char ch, int x, int y, int w, int h) {
		int arms = ARMS[CHARS.indexOf(ch)];
		int t = Math.max(1, w / 8);
		int cx = x + (w - t) / 2;
		int cy = y + (h - t) / 2;
		if ((arms & LEFT) != 0)
			canvas.fillRect(x, cy, cx - x + t, t);
		if ((arms & RIGHT) != 0)
			canvas.fillRect(cx, cy, x + w - cx, t);
		if ((arms & UP) != 0)
			canvas.fillRect(cx, y, t, cy - y + t);
		if ((arms & DOWN) != 0)
			canvas.fillRect(cx, cy, t, y + h - cy);
	}
}
