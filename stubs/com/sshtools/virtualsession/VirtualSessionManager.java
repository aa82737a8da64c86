/* Stand-in for the maker's virtual session library, which can't be had: called members only. */
package com.sshtools.virtualsession;

/**
 * Holds the virtual sessions of one user.
 */
public interface VirtualSessionManager {
}
