/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

/**
 * An RGB colour, equal to another by value.
 */
public class VDUColor {

	public static final VDUColor BLACK = new VDUColor(0, 0, 0);
	public static final VDUColor RED = new VDUColor(255, 0, 0);
	public static final VDUColor GREEN = new VDUColor(0, 255, 0);
	public static final VDUColor YELLOW = new VDUColor(255, 255, 0);
	public static final VDUColor BLUE = new VDUColor(0, 0, 255);
	public static final VDUColor MAGENTA = new VDUColor(255, 0, 255);
	public static final VDUColor CYAN = new VDUColor(0, 255, 255);
	public static final VDUColor LIGHT_GRAY = new VDUColor(192, 192, 192);
	public static final VDUColor WHITE = new VDUColor(255, 255, 255);

	private int rgb;

	public VDUColor(int red, int green, int blue) {
		rgb = (red << 16) | (green << 8) | blue;
	}

	/**
	 * @param rrggbb hexadecimal colour, with or without a leading #
	 */
	public VDUColor(String rrggbb) {
		rgb = Integer.parseInt(rrggbb.startsWith("#") ? rrggbb.substring(1) : rrggbb, 16);
	}

	public int getRed() {
		return rgb >> 16;
	}

	public int getGreen() {
		return (rgb >> 8) & 0xff;
	}

	public int getBlue() {
		return rgb & 0xff;
	}

	public String toHTMLColor() {
		return String.format("#%06x", rgb);
	}

	public boolean equals(Object o) {
		return o instanceof VDUColor && ((VDUColor) o).rgb == rgb;
	}

	public int hashCode() {
		return rgb;
	}
}
