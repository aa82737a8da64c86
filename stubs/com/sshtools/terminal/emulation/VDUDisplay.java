/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

/**
 * What shows a {@link VDUBuffer}.
 */
public interface VDUDisplay {

	void beep();

	void redisplay();

	void setSize(int width, int height);

	/**
	 * @param windowBase the first row shown
	 * @param buflen the number of rows kept, screen included
	 */
	void windowBaseChanged(int windowBase, int buflen);
}
