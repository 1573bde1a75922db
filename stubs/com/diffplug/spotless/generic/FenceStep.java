// Stand-in for the formatter library, written from the report's calls.
package com.diffplug.spotless.generic;

public final class FenceStep {
	private FenceStep() {}

	/** The name of the step that switches formatting off between spotless:off and spotless:on. */
	public static String defaultToggleName() {
		return "toggle";
	}
}
