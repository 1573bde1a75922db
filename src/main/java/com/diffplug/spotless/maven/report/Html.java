package com.diffplug.spotless.maven.report;

/** For the markup the renderer writes raw, where the sink escapes nothing. */
final class Html {
	private Html() {}

	/** Safe both as element text and inside a double-quoted attribute. */
	static String escape(String text) {
		// '&' goes first, so the entities added after it are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
