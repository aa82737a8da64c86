/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a terminal: the rows kept after scrolling off the top, then the screen, indexed from
 * the oldest row kept. Attribute bits: 1 bold, 2 underline, 4 inverse, 8 low intensity, bits 4-7
 * the foreground palette index + 1, bits 8-11 the background palette index + 1. Every change is
 * made holding {@link #getBufferLock()}.
 */
public class VDUBuffer {

	public int width = 80;
	public int height = 24;
	/** The first row shown. */
	public int windowBase;
	/** [0] the whole screen, [row + 1] one row of the window, to redraw. */
	public boolean[] update;
	public int[][] charAttributes;
	public byte[] lineAttributes;

	char[][] charArray;
	/** The first row of the screen, which is also the number of rows kept above it. */
	int screenBase;
	int cursorX, cursorY;
	/** The scroll region, in screen rows. */
	int top, bottom;
	boolean showCursor = true;
	VDUDisplay display;
	private int bufferSize;
	private Object lock = new Object();

	public VDUBuffer() {
		clearAll();
	}

	public char[][] getCharacterBuffer() {
		return charArray;
	}

	public int getCursorX() {
		return cursorX;
	}

	/**
	 * @return the cursor's row in the window
	 */
	public int getCursorY() {
		return screenBase + cursorY - windowBase;
	}

	public boolean isShowCursor() {
		return showCursor;
	}

	public Object getBufferLock() {
		return lock;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getWindowBase() {
		return windowBase;
	}

	/**
	 * Marks n rows of the window from line for redraw.
	 */
	public void markLine(int line, int n) {
		for (int i = Math.max(0, line); i < Math.min(height, line + n); i++)
			update[i + 1] = true;
	}

	public void setDisplay(VDUDisplay display) {
		this.display = display;
		display.setSize(width, height);
	}

	/**
	 * How many rows to keep once they scroll off the top.
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Shows the rows from base, kept between 0 and the screen's first row.
	 */
	public void setWindowBase(int base) {
		synchronized (lock) {
			windowBase = Math.max(0, Math.min(screenBase, base));
			update[0] = true;
		}
		display.windowBaseChanged(windowBase, charArray.length);
	}

	/**
	 * Resizes, keeping what fits and the cursor's row on the screen.
	 */
	public void setScreenSize(int w, int h, boolean broadcast) {
		synchronized (lock) {
			int shift = Math.max(0, cursorY - h + 1);
			int drop = Math.max(0, screenBase + shift - bufferSize);
			char[][] chars = new char[screenBase + shift - drop + h][];
			int[][] attrs = new int[chars.length][];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = blank(w);
				attrs[i] = new int[w];
				if (i + drop < charArray.length) {
					System.arraycopy(charArray[i + drop], 0, chars[i], 0, Math.min(w, width));
					System.arraycopy(charAttributes[i + drop], 0, attrs[i], 0, Math.min(w, width));
				}
			}
			charArray = chars;
			charAttributes = attrs;
			lineAttributes = new byte[chars.length];
			screenBase = windowBase = screenBase + shift - drop;
			width = w;
			height = h;
			cursorY -= shift;
			cursorX = Math.min(cursorX, w - 1);
			top = 0;
			bottom = h - 1;
			update = new boolean[h + 1];
			update[0] = true;
		}
		display.setSize(w, h);
		display.windowBaseChanged(windowBase, charArray.length);
	}

	/**
	 * An empty screen of the current size with no rows kept above it.
	 */
	void clearAll() {
		charArray = new char[height][];
		charAttributes = new int[height][];
		for (int i = 0; i < height; i++) {
			charArray[i] = blank(width);
			charAttributes[i] = new int[width];
		}
		lineAttributes = new byte[height];
		screenBase = windowBase = cursorX = cursorY = top = 0;
		bottom = height - 1;
		update = new boolean[height + 1];
		update[0] = true;
	}

	/**
	 * Marks a screen row for redraw, when it is in the window.
	 */
	void markRow(int y) {
		markLine(screenBase + y - windowBase, 1);
	}

	/**
	 * Blanks columns from to to (exclusive) of a screen row.
	 */
	void erase(int y, int from, int to) {
		Arrays.fill(charArray[screenBase + y], from, to, ' ');
		Arrays.fill(charAttributes[screenBase + y], from, to, 0);
		markRow(y);
	}

	/**
	 * Scrolls the scroll region up one row. A row leaving the top of the screen is kept; while the
	 * window shows the screen it follows it.
	 */
	void scrollUp() {
		if (top == 0 && bufferSize > 0) {
			boolean following = windowBase == screenBase;
			if (screenBase >= bufferSize) {
				spliceRow(0, screenBase + bottom);
				if (!following && windowBase > 0)
					windowBase--;
			} else {
				spliceRow(-1, screenBase + bottom + 1);
				screenBase++;
			}
			if (following)
				windowBase = screenBase;
		} else
			spliceRow(screenBase + top, screenBase + bottom);
	}

	/**
	 * Inserts (or, when n is negative, deletes) rows at the cursor, within the scroll region.
	 */
	void insertLines(int n) {
		if (cursorY < top || cursorY > bottom)
			return;
		for (int i = 0; i < Math.min(Math.abs(n), bottom - cursorY + 1); i++) {
			if (n > 0)
				spliceRow(screenBase + bottom, screenBase + cursorY);
			else
				spliceRow(screenBase + cursorY, screenBase + bottom);
		}
	}

	/**
	 * Removes the row at remove (unless -1), then inserts a blank row at insert, and marks the
	 * whole screen.
	 */
	private void spliceRow(int remove, int insert) {
		charArray = splice(charArray, remove, insert, blank(width));
		charAttributes = splice(charAttributes, remove, insert, new int[width]);
		lineAttributes = new byte[charArray.length];
		update[0] = true;
	}

	private static <T> T[] splice(T[] rows, int remove, int insert, T row) {
		List<T> list = new ArrayList<>(Arrays.asList(rows));
		if (remove != -1)
			list.remove(remove);
		list.add(insert, row);
		return list.toArray(Arrays.copyOf(rows, 0));
	}

	private static char[] blank(int w) {
		char[] row = new char[w];
		Arrays.fill(row, ' ');
		return row;
	}
}
