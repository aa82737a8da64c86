/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ANSI terminal: parses what the remote writes into the buffer, and turns keys into the bytes
 * the remote reads.
 */
public class TerminalEmulation extends VDUBuffer {

	private static final int NORMAL = 0, ESCAPE = 1, INTERMEDIATE = 2, CSI = 3, STRING = 4, STRING_ESCAPE = 5;

	private List<TerminalEmulationListener> listeners = new CopyOnWriteArrayList<>();
	private String answerBack = "";
	private String windowTitle;
	private int attributes;
	private int state = NORMAL;
	/** The parameters of a control sequence, or the text of a string. */
	private StringBuilder seq = new StringBuilder();
	private char introducer;
	private OutputStream terminalOutputStream = new TerminalOutputStream(this, 0);

	/** Bytes written to the keyboard stream, not yet read from the terminal input stream. */
	private byte[] keys = new byte[0];
	private boolean keysClosed;

	private OutputStream keyboard = new OutputStream() {
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			synchronized (this) {
				byte[] k = Arrays.copyOf(keys, keys.length + len);
				System.arraycopy(b, off, k, keys.length, len);
				keys = k;
				notifyAll();
			}
		}
	};

	private InputStream input = new InputStream() {
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (keyboard) {
				while (keys.length == 0 && !keysClosed) {
					try {
						keyboard.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				if (keys.length == 0)
					return -1;
				int n = Math.min(len, keys.length);
				System.arraycopy(keys, 0, b, off, n);
				keys = Arrays.copyOfRange(keys, n, keys.length);
				return n;
			}
		}

		public void close() {
			synchronized (keyboard) {
				keysClosed = true;
				keyboard.notifyAll();
			}
		}
	};

	public TerminalEmulation(String type) {
	}

	public void setAnswerBack(String answerBack) {
		this.answerBack = answerBack;
	}

	public void addTerminalEmulationListener(TerminalEmulationListener listener) {
		listeners.add(listener);
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	/** What the remote writes goes here. */
	public OutputStream getTerminalOutputStream() {
		return terminalOutputStream;
	}

	/** What the remote reads comes from here: the keys and the emulation's own answers. */
	public InputStream getTerminalInputStream() {
		return input;
	}

	public OutputStream getKeyboardOutputStream() {
		return keyboard;
	}

	public void setScreenSize(int w, int h, boolean broadcast) {
		super.setScreenSize(w, h, broadcast);
		for (TerminalEmulationListener l : listeners)
			l.screenResize(w, h, broadcast);
	}

	/**
	 * Marks the whole screen and asks the display to redraw it.
	 */
	public void redisplay() {
		synchronized (getBufferLock()) {
			update[0] = true;
		}
		display.redisplay();
	}

	/**
	 * Clears the screen, the attributes and the cursor.
	 */
	public void reset() {
		synchronized (getBufferLock()) {
			for (int y = 0; y < height; y++)
				erase(y, 0, width);
			attributes = cursorX = cursorY = top = 0;
			bottom = height - 1;
			showCursor = true;
			state = NORMAL;
			update[0] = true;
		}
	}

	/**
	 * Resets, and also drops the rows kept above the screen and the title.
	 */
	public void hardReset() {
		synchronized (getBufferLock()) {
			reset();
			clearAll();
			setWindowTitle(null);
		}
		display.windowBaseChanged(windowBase, charArray.length);
	}

	/**
	 * Sends a key typed in the browser. Modifiers: shift 1, ctrl 2, meta 4, alt 8.
	 */
	public void keyPressed(int keyCode, char keyChar, int modifiers) {
		String s;
		if (keyChar != 0)
			s = String.valueOf((modifiers & 2) != 0 && keyChar < 128 && Character.isLetter(keyChar) ? (char) (keyChar & 0x1f) : keyChar);
		else if (keyCode >= 112 && keyCode <= 115)
			s = "\033O" + (char) ('P' + keyCode - 112);
		else
			s = keyString(keyCode);
		if (s != null)
			sendKeys(s);
	}

	private static String keyString(int keyCode) {
		switch (keyCode) {
		case 8:
			return "\177";
		case 9:
			return "\t";
		case 13:
			return "\r";
		case 27:
			return "\033";
		case 33:
			return "\033[5~";
		case 34:
			return "\033[6~";
		case 35:
			return "\033[F";
		case 36:
			return "\033[H";
		case 37:
			return "\033[D";
		case 38:
			return "\033[A";
		case 39:
			return "\033[C";
		case 40:
			return "\033[B";
		case 45:
			return "\033[2~";
		case 46:
			return "\033[3~";
		default:
			return null;
		}
	}

	private void sendKeys(String s) {
		try {
			keyboard.write(s.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Not thrown: the keys are kept in memory
		}
	}

	private void setWindowTitle(String title) {
		windowTitle = title;
		for (TerminalEmulationListener l : listeners)
			l.windowTitleChanged(title);
	}

	/**
	 * Parses characters the remote wrote.
	 */
	void write(char[] chars, int len) {
		int base, rows;
		synchronized (getBufferLock()) {
			base = windowBase;
			rows = charArray.length;
			markRow(cursorY);
			for (int i = 0; i < len; i++)
				parse(chars[i]);
			markRow(cursorY);
		}
		if (base != windowBase || rows != charArray.length)
			display.windowBaseChanged(windowBase, charArray.length);
	}

	private void parse(char c) {
		switch (state) {
		case NORMAL:
			if (c == 27)
				state = ESCAPE;
			else if (c < 0x20)
				control(c);
			else if (c != 0x7f)
				print(c);
			break;
		case ESCAPE:
			state = NORMAL;
			seq.setLength(0);
			if (c == '[')
				state = CSI;
			else if (c == ']' || c == 'P' || c == 'X' || c == '^' || c == '_') {
				state = STRING;
				introducer = c;
			} else if (c >= 0x20 && c <= 0x2f)
				state = INTERMEDIATE;
			else if (c == 'c')
				reset();
			break;
		case INTERMEDIATE:
			if (c < 0x20 || c > 0x2f)
				state = NORMAL;
			break;
		case CSI:
			if (c >= 0x40 && c <= 0x7e) {
				state = NORMAL;
				csi(c);
			} else
				seq.append(c);
			break;
		case STRING:
			if (c == 7 || c == 27) {
				state = c == 7 ? NORMAL : STRING_ESCAPE;
				if (introducer == ']' && (seq.indexOf("0;") == 0 || seq.indexOf("2;") == 0))
					setWindowTitle(seq.substring(2));
			} else
				seq.append(c);
			break;
		case STRING_ESCAPE:
			state = NORMAL;
			if (c != '\\') {
				state = ESCAPE;
				parse(c);
			}
			break;
		}
	}

	private void control(char c) {
		switch (c) {
		case 5:
			sendKeys(answerBack);
			break;
		case 7:
			display.beep();
			break;
		case 8:
			cursorX = Math.max(0, cursorX - 1);
			break;
		case 9:
			cursorX = Math.min(width - 1, (cursorX / 8 + 1) * 8);
			break;
		case 10:
		case 11:
		case 12:
			lineFeed();
			break;
		case 13:
			cursorX = 0;
			break;
		}
	}

	/**
	 * Writes at the cursor and moves it on, wrapping at the right margin.
	 */
	private void print(char c) {
		charArray[screenBase + cursorY][cursorX] = c;
		charAttributes[screenBase + cursorY][cursorX] = attributes;
		markRow(cursorY);
		if (++cursorX == width) {
			cursorX = 0;
			lineFeed();
		}
	}

	private void lineFeed() {
		if (cursorY == bottom)
			scrollUp();
		else if (cursorY < height - 1)
			cursorY++;
	}

	private void csi(char f) {
		char mark = seq.length() == 0 ? 0 : seq.charAt(0);
		if (mark >= '<' && mark <= '?') {
			// Private modes: only the cursor's visibility
			if ((f == 'h' || f == 'l') && seq.toString().equals("?25"))
				showCursor = f == 'h';
			return;
		}
		int[] p = new int[16];
		int count = 0;
		for (int i = 0; i < seq.length(); i++) {
			char c = seq.charAt(i);
			if (c >= '0' && c <= '9')
				p[count] = p[count] * 10 + c - '0';
			else if (c == ';' && count < p.length - 1)
				count++;
		}
		int n = Math.max(1, p[0]);
		switch (f) {
		case 'A':
			cursorY = Math.max(0, cursorY - n);
			break;
		case 'B':
			cursorY = Math.min(height - 1, cursorY + n);
			break;
		case 'C':
			cursorX = Math.min(width - 1, cursorX + n);
			break;
		case 'D':
			cursorX = Math.max(0, cursorX - n);
			break;
		case 'E':
			cursorY = Math.min(height - 1, cursorY + n);
			cursorX = 0;
			break;
		case 'F':
			cursorY = Math.max(0, cursorY - n);
			cursorX = 0;
			break;
		case 'G':
			cursorX = Math.min(width - 1, n - 1);
			break;
		case 'H':
		case 'f':
			cursorY = Math.min(height - 1, n - 1);
			cursorX = Math.min(width - 1, Math.max(1, p[1]) - 1);
			break;
		case 'd':
			cursorY = Math.min(height - 1, n - 1);
			break;
		case 'J':
			if (p[0] > 2)
				break;
			for (int y = 0; y < height; y++) {
				if (p[0] == 2 || (p[0] == 0 ? y > cursorY : y < cursorY))
					erase(y, 0, width);
			}
			if (p[0] != 2)
				erase(cursorY, p[0] == 0 ? cursorX : 0, p[0] == 0 ? width : cursorX + 1);
			break;
		case 'K':
			erase(cursorY, p[0] == 0 ? cursorX : 0, p[0] == 1 ? cursorX + 1 : width);
			break;
		case 'L':
			insertLines(n);
			break;
		case 'M':
			insertLines(-n);
			break;
		case 'P':
		case '@':
			n = Math.min(n, width - cursorX);
			shift(f == 'P' ? cursorX + n : cursorX, f == 'P' ? cursorX : cursorX + n, width - cursorX - n);
			erase(cursorY, f == 'P' ? width - n : cursorX, f == 'P' ? width : cursorX + n);
			break;
		case 'X':
			erase(cursorY, cursorX, Math.min(width, cursorX + n));
			break;
		case 'r':
			top = Math.min(height - 1, n - 1);
			bottom = Math.min(height - 1, (p[1] == 0 ? height : p[1]) - 1);
			cursorX = cursorY = 0;
			break;
		case 'm':
			for (int i = 0; i <= count; i++)
				sgr(p[i]);
			break;
		case 'n':
			if (p[0] == 6)
				sendKeys("\033[" + (cursorY + 1) + ";" + (cursorX + 1) + "R");
			break;
		}
	}

	/**
	 * Moves len cells of the cursor's row from column from to column to.
	 */
	private void shift(int from, int to, int len) {
		System.arraycopy(charArray[screenBase + cursorY], from, charArray[screenBase + cursorY], to, len);
		System.arraycopy(charAttributes[screenBase + cursorY], from, charAttributes[screenBase + cursorY], to, len);
	}

	private void sgr(int v) {
		if (v >= 90 && v <= 107)
			v -= 60;
		if (v == 0)
			attributes = 0;
		else if (v == 1)
			attributes |= 1;
		else if (v == 2)
			attributes |= 8;
		else if (v == 4)
			attributes |= 2;
		else if (v == 7)
			attributes |= 4;
		else if (v == 22)
			attributes &= ~9;
		else if (v == 24)
			attributes &= ~2;
		else if (v == 27)
			attributes &= ~4;
		else if (v >= 30 && v <= 37)
			attributes = (attributes & ~0xf0) | ((v - 29) << 4);
		else if (v == 39)
			attributes &= ~0xf0;
		else if (v >= 40 && v <= 47)
			attributes = (attributes & ~0xf00) | ((v - 39) << 8);
		else if (v == 49)
			attributes &= ~0xf00;
	}
}
