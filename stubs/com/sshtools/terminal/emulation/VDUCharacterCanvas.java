/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

/**
 * What a soft font draws on.
 */
public interface VDUCharacterCanvas {

	void fillRect(int x, int y, int width, int height);
}
