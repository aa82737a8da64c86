/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

import java.util.EventObject;

public class ScrollEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ScrollEvent(Object source, int type, int value) {
		super(source);
	}
}
