/* Stand-in for the maker's profile library, which can't be had: called members only. */
package com.sshtools.profile;

/**
 * The description of a resource to connect to.
 */
public class ResourceProfile {

	private String name;

	public ResourceProfile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
