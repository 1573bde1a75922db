// Stand-in for the formatter library, written from the report's calls: an encoding and the steps in order.
package com.diffplug.spotless;

import java.nio.charset.Charset;
import java.util.List;

public final class Formatter {
	private final Charset encoding;
	private final List<FormatterStep> steps;

	public Formatter(Charset encoding, List<FormatterStep> steps) {
		this.encoding = encoding;
		this.steps = List.copyOf(steps);
	}

	public Charset getEncoding() {
		return encoding;
	}

	public List<FormatterStep> getSteps() {
		return steps;
	}
}
