/* Stand-in for the maker's virtual session library, which can't be had: called members only. */
package com.sshtools.virtualsession;

public class VirtualSessionManagerAdapter implements VirtualSessionManagerListener {

	public void virtualSessionSelected(VirtualSession session) {
	}

	public void virtualSessionChanged(VirtualSession session) {
	}
}
