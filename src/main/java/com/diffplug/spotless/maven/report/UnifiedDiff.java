/*
 * Turns two texts into classified unified-diff lines. compute encodes both texts as UTF-8 bytes,
 * runs JGit's Myers diff, and has DiffFormatter write the hunks into memory. parse then splits
 * that output into lines and tags each by its first character. It counts added and removed lines
 * across the whole diff but keeps only the first maxLines lines.
 */
package com.diffplug.spotless.maven.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.MyersDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * The difference between two texts, formatted by JGit's diff engine as
 * unified diff lines with context lines and hunks.
 */
final class UnifiedDiff {
	/**
	 * The kind is chosen by a line's first character: '+', '-', '@', '\\', or anything else for
	 * context.
	 */
	enum Kind {
		HUNK, CONTEXT, ADDED, REMOVED, NOTE
	}

	static final class Line {
		final Kind kind;
		/** the line as it appears, including its prefix (+, -, space) */
		final String text;

		Line(Kind kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private final List<Line> lines;
	/** the full diff may be larger than {@link #lines}, which is capped */
	private final int totalLines;
	private final int added;
	private final int removed;

	private UnifiedDiff(List<Line> lines, int totalLines, int added, int removed) {
		this.lines = Collections.unmodifiableList(lines);
		this.totalLines = totalLines;
		this.added = added;
		this.removed = removed;
	}

	/**
	 * RawText compares bytes, so both texts go through UTF-8 and the output is decoded the same
	 * way. An IOException from writing to memory is rethrown unchecked.
	 */
	static UnifiedDiff compute(String before, String after, int maxLines) {
		RawText a = new RawText(before.getBytes(StandardCharsets.UTF_8));
		RawText b = new RawText(after.getBytes(StandardCharsets.UTF_8));
		EditList edits = MyersDiff.INSTANCE.diff(RawTextComparator.DEFAULT, a, b);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DiffFormatter formatter = new DiffFormatter(bytes)) {
			formatter.format(edits, a, b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8), maxLines);
	}

	static UnifiedDiff parse(String unified, int maxLines) {
		List<Line> lines = new ArrayList<>();
		int total = 0;
		int added = 0;
		int removed = 0;
		// Empty pieces are skipped so that a stray blank piece is not counted as a context line.
		for (String text : unified.split("\n")) {
			if (text.isEmpty()) {
				continue;
			}
			Kind kind;
			switch (text.charAt(0)) {
			case '+':
				kind = Kind.ADDED;
				added++;
				break;
			case '-':
				kind = Kind.REMOVED;
				removed++;
				break;
			case '@':
				kind = Kind.HUNK;
				break;
			// In unified diffs a backslash starts a marker line, such as the one for a missing
			// final newline.
			case '\\':
				kind = Kind.NOTE;
				break;
			default:
				kind = Kind.CONTEXT;
				break;
			}
			// The total and the +/- counts include lines past the cap. With maxLines 50 and an
			// 80-line diff, 50 lines are kept and totalLines is 80.
			total++;
			// A maxLines of zero or less keeps every line.
			if (maxLines <= 0 || lines.size() < maxLines) {
				lines.add(new Line(kind, text));
			}
		}
		return new UnifiedDiff(lines, total, added, removed);
	}

	List<Line> lines() {
		return lines;
	}

	int totalLines() {
		return totalLines;
	}

	int added() {
		return added;
	}

	int removed() {
		return removed;
	}
}
