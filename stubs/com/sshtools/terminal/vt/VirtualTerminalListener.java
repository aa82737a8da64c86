/* Stand-in for the maker's terminal library, which can't be had: called members only. */
package com.sshtools.terminal.vt;

import com.sshtools.virtualsession.VirtualSessionListener;

public interface VirtualTerminalListener extends VirtualSessionListener {

	void screenResized(VirtualTerminal terminal, int width, int height, boolean remote);
}
