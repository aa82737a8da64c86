/* Stand-in for the maker's terminal library, which can't be had: called members only. */
package com.sshtools.terminal.vt;

import com.sshtools.profile.ResourceProfile;
import com.sshtools.virtualsession.VirtualSession;

public interface VirtualTerminal extends VirtualSession {

	void setProfile(ResourceProfile profile);
}
