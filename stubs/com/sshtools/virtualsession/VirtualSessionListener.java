/* Stand-in for the maker's virtual session library, which can't be had: called members only. */
package com.sshtools.virtualsession;

public interface VirtualSessionListener {

	void connected(VirtualSession session);

	void dataReceived(VirtualSession session, byte[] data, int len);

	void dataSent(VirtualSession session, byte[] data, int len);

	void disconnected(VirtualSession session, Throwable exception);

	void titleChanged(VirtualSession session, String title);
}
