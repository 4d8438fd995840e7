/*
 * Pairs a command string with a code; toString gives code, length, string per line, e.g. 5, 2, ls.
 */
package com.fenvofen.sm.util;

public class CommandObj {
	public String commandLine = "";
	public int what = 0;

	public CommandObj(String commandLine, int what) {
		this.commandLine = commandLine;
		this.what = what;
	}

	@Override
	public String toString() {
		return what + "\n" + commandLine.length() + "\n" + commandLine;
	}
}
