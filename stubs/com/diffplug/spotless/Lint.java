// Stand-in for the formatter library, written from the report's calls: one problem a step found, on lines lineStart to lineEnd, or -1 for none.
package com.diffplug.spotless;

public final class Lint {
	private final int lineStart;
	private final int lineEnd;
	private final String shortCode;
	private final String detail;

	public Lint(int lineStart, int lineEnd, String shortCode, String detail) {
		this.lineStart = lineStart;
		this.lineEnd = lineEnd;
		this.shortCode = shortCode;
		this.detail = detail;
	}

	public int getLineStart() {
		return lineStart;
	}

	public int getLineEnd() {
		return lineEnd;
	}

	public String getShortCode() {
		return shortCode;
	}

	public String getDetail() {
		return detail;
	}
}
