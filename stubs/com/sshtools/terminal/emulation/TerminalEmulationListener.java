/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

public interface TerminalEmulationListener {

	void screenResize(int width, int height, boolean remote);

	void windowTitleChanged(String title);
}
