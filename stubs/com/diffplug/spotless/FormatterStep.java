// Stand-in for the formatter library, written from the report's calls: a named text-to-text function that may also find lints.
package com.diffplug.spotless;

import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class FormatterStep {
	private final String name;
	private final UnaryOperator<String> function;
	private final Function<String, List<Lint>> linter;

	private FormatterStep(String name, UnaryOperator<String> function, Function<String, List<Lint>> linter) {
		this.name = name;
		this.function = function;
		this.linter = linter;
	}

	public static FormatterStep create(String name, UnaryOperator<String> function) {
		return new FormatterStep(name, function, text -> List.of());
	}

	public static FormatterStep create(String name, UnaryOperator<String> function, Function<String, List<Lint>> linter) {
		return new FormatterStep(name, function, linter);
	}

	public String getName() {
		return name;
	}

	/**
	 * Takes only the text; the library's FormatterStep.format also takes the file and may throw
	 * Exception.
	 */
	String format(String text) {
		return function.apply(text);
	}

	List<Lint> lint(String text) {
		return linter.apply(text);
	}
}
