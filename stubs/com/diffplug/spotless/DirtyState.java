// Stand-in for the formatter library, written from the report's calls: formats a file's bytes until they settle.
package com.diffplug.spotless;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class DirtyState {
	/** how often the steps run before a text that still changes is given up on */
	private static final int MAX_ROUNDS = 10;

	private final byte[] canonical;
	private final boolean clean;
	private final boolean didNotConverge;
	/** the text lints are found in: the canonical one, or the last round's if it never settled */
	final String text;

	private DirtyState(byte[] canonical, boolean clean, boolean didNotConverge, String text) {
		this.canonical = canonical;
		this.clean = clean;
		this.didNotConverge = didNotConverge;
		this.text = text;
	}

	static DirtyState of(Formatter formatter, byte[] rawBytes) {
		String text = LineEnding.toUnix(new String(rawBytes, formatter.getEncoding()));
		for (int round = 0; round < MAX_ROUNDS; round++) {
			String formatted = text;
			for (FormatterStep step : formatter.getSteps()) {
				formatted = step.format(formatted);
			}
			if (formatted.equals(text)) {
				byte[] canonical = formatted.getBytes(formatter.getEncoding());
				return new DirtyState(canonical, Arrays.equals(canonical, rawBytes), false, formatted);
			}
			text = formatted;
		}
		return new DirtyState(null, false, true, text);
	}

	public boolean isClean() {
		return clean;
	}

	public boolean didNotConverge() {
		return didNotConverge;
	}

	public void writeCanonicalTo(OutputStream out) throws IOException {
		out.write(canonical);
	}
}
