/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

public interface ScrollListener {

	void scrollEvent(ScrollEvent event);
}
