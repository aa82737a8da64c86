package com.sshtools.terminal.web;

public class Util {

	/**
	 * Escapes a value to be put between single quotes in a script block.
	 */
	public static String escapeForJavascriptString(String str) {
		return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("</", "<\\/");
	}

	/**
	 * Replaces the characters that HTML gives a meaning with their entities.
	 */
	public static String encodeHTML(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
