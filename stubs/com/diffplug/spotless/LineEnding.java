// Stand-in for the formatter library, written from the report's calls.
package com.diffplug.spotless;

public final class LineEnding {
	private LineEnding() {}

	/** CRLF and a lone CR become LF. */
	public static String toUnix(String text) {
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}
}
