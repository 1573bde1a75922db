// Stand-in for the formatter library, written from the report's calls: a file's dirty state and the lints each step finds.
package com.diffplug.spotless;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LintState {
	private final DirtyState dirtyState;
	/** one list per step of the formatter, in step order */
	private final List<List<Lint>> lintsPerStep;

	private LintState(DirtyState dirtyState, List<List<Lint>> lintsPerStep) {
		this.dirtyState = dirtyState;
		this.lintsPerStep = lintsPerStep;
	}

	public static LintState of(Formatter formatter, byte[] rawBytes) {
		DirtyState dirtyState = DirtyState.of(formatter, rawBytes);
		List<List<Lint>> lintsPerStep = new ArrayList<>();
		for (FormatterStep step : formatter.getSteps()) {
			lintsPerStep.add(List.copyOf(step.lint(dirtyState.text)));
		}
		return new LintState(dirtyState, lintsPerStep);
	}

	public DirtyState getDirtyState() {
		return dirtyState;
	}

	public boolean isHasLints() {
		return lintsPerStep.stream().anyMatch(lints -> !lints.isEmpty());
	}

	/** Step name to its lints, in step order; steps without lints are left out. */
	public Map<String, List<Lint>> getLintsByStep(Formatter formatter) {
		Map<String, List<Lint>> byStep = new LinkedHashMap<>();
		for (int i = 0; i < lintsPerStep.size(); i++) {
			if (!lintsPerStep.get(i).isEmpty()) {
				byStep.computeIfAbsent(formatter.getSteps().get(i).getName(), name -> new ArrayList<>()).addAll(lintsPerStep.get(i));
			}
		}
		return byStep;
	}
}
