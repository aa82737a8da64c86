/* Stand-in for the maker's profile library, which can't be had: called members only. */
package com.sshtools.profile;

public class ProfileException extends Exception {

	private static final long serialVersionUID = 1L;
}
