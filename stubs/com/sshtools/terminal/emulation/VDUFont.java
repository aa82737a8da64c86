/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

public class VDUFont {

	private String name;
	private int size;

	public VDUFont(String name, int style, int size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
