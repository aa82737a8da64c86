/* Stand-in for the maker's terminal library, which can't be had: called members only. */
package com.sshtools.terminal.vt;

import com.sshtools.profile.ProfileTransport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transport carrying a terminal's streams.
 */
public interface TerminalProtocolTranport extends ProfileTransport {

	/** What the remote writes. */
	InputStream getInputStream();

	/** What the remote reads. */
	OutputStream getOutputStream();

	/** The remote's error output, or null when it has none. */
	InputStream getErrorInputStream();

	void setScreenSize(int width, int height);
}
