/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Passes the bytes written to it, decoded as UTF-8, through the emulation's parser.
 */
public class TerminalOutputStream extends OutputStream {

	private TerminalEmulation emulation;
	private CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
	/** The first bytes of a character split across writes. */
	private ByteBuffer pending = ByteBuffer.allocate(0);

	public TerminalOutputStream(TerminalEmulation emulation, int type) {
		this.emulation = emulation;
	}

	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) {
		ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
		in.put(pending).put(b, off, len).flip();
		CharBuffer out = CharBuffer.allocate(in.remaining());
		decoder.decode(in, out, false);
		pending = in;
		emulation.write(out.array(), out.position());
	}
}
