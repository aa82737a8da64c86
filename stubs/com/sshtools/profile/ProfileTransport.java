/* Stand-in for the maker's profile library, which can't be had: called members only. */
package com.sshtools.profile;

import java.io.IOException;

/**
 * A connection to a resource.
 */
public interface ProfileTransport {

	boolean isConnected();

	void disconnect() throws IOException;
}
