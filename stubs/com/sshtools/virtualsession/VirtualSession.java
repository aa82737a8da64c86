/* Stand-in for the maker's virtual session library, which can't be had: called members only. */
package com.sshtools.virtualsession;

public interface VirtualSession {

	String getSessionTitle();
}
