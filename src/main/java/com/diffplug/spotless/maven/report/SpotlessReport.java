package com.diffplug.spotless.maven.report;

import com.diffplug.spotless.DirtyState;
import com.diffplug.spotless.Formatter;
import com.diffplug.spotless.FormatterStep;
import com.diffplug.spotless.LineEnding;
import com.diffplug.spotless.Lint;
import com.diffplug.spotless.LintState;
import com.diffplug.spotless.generic.FenceStep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.doxia.sink.Sink;
import org.apache.maven.doxia.sink.SinkFactory;

/**
 * A report of everything found while Spotless checks a project:
 * which files need formatting, how they change, and every lint problem.
 */
public final class SpotlessReport {
	private final int maxDiffLines;
	private final List<Format> formats = new ArrayList<>();
	private final Set<String> formatNames = new HashSet<>();

	public SpotlessReport(int maxDiffLines) {
		this.maxDiffLines = maxDiffLines;
	}

	/**
	 * Opens the group of files that one formatter covers. It is named after the
	 * factory with a lower-case first letter, numbered if the name is taken.
	 */
	public Format addFormat(String factoryName, Formatter formatter) {
		// An empty factory name falls back to "format"; otherwise only the first letter is
		// lowered, so "Java" becomes "java".
		String base = factoryName.isEmpty() ? "format"
				: Character.toLowerCase(factoryName.charAt(0)) + factoryName.substring(1);
		String name = base;
		int suffix = 2;
		// Names stay unique across the report: a second "java" becomes "java #2", a third "java
		// #3". Names are never released.
		while (formatNames.contains(name)) {
			name = base + " #" + suffix++;
		}
		formatNames.add(name);
		List<String> steps = new ArrayList<>();
		for (FormatterStep step : formatter.getSteps()) {
			steps.add(step.getName());
		}
		// This is relabelled only when the fence toggle is the sole step, so the group is not
		// shown as having no real steps.
		if (steps.size() == 1 && steps.get(0).equals(FenceStep.defaultToggleName())) {
			steps.set(0, FenceStep.defaultToggleName() + " (spotless:off and spotless:on around the configured steps)");
		}
		Format format = new Format(name, steps, formatter.getEncoding(), maxDiffLines);
		formats.add(format);
		return format;
	}

	List<Format> formats() {
		return Collections.unmodifiableList(formats);
	}

	/** The line shown at the top of the report. */
	public String summary() {
		int files = 0;
		int needFormatting = 0;
		int withLints = 0;
		int notConverging = 0;
		int errors = 0;
		for (Format format : formats) {
			for (FileResult file : format.files) {
				files++;
				// One file can count in several totals, for example both needing formatting and
				// having lints, so the totals can add up to more than the number of files.
				needFormatting += file.changes != null ? 1 : 0;
				withLints += file.lints.isEmpty() ? 0 : 1;
				notConverging += file.didNotConverge ? 1 : 0;
				errors += file.error != null ? 1 : 0;
			}
		}
		StringBuilder summary = new StringBuilder("Spotless report: ")
				.append(count(files, "file"));
		// With no files the line ends as "0 files." rather than claiming that everything is clean.
		if (needFormatting + withLints + notConverging + errors == 0) {
			return summary.append(files == 0 ? "." : ", all clean.").toString();
		}
		if (needFormatting > 0) {
			summary.append(", ").append(needFormatting)
					.append(needFormatting == 1 ? " needs" : " need")
					.append(" formatting");
		}
		if (withLints > 0) {
			summary.append(", ").append(withLints)
					.append(withLints == 1 ? " has" : " have")
					.append(" lint problems");
		}
		if (notConverging > 0) {
			summary.append(", ").append(notConverging)
					.append(notConverging == 1 ? " does" : " do")
					.append(" not converge");
		}
		// Unlike the others, this wording is the same for one file and for many.
		if (errors > 0) {
			summary.append(", ").append(errors)
					.append(" could not be checked");
		}
		return summary.append('.').toString();
	}

	/** "1 format", "3 formats". */
	static String count(int n, String what) {
		return n + " " + what + (n == 1 ? "" : "s");
	}

	/**
	 * Renders into a sink. Without a sink factory, the renderer gets no sinks
	 * for further pages.
	 */
	public void render(Sink mainSink, SinkFactory sinkFactory, File outputDirectory, String outputName) throws IOException {
		// A null sink factory gives the renderer null page sinks.
		ReportRenderer.PageSinks pages = sinkFactory == null ? null : fileName -> sinkFactory.createSink(outputDirectory, fileName);
		new ReportRenderer(this, outputName).render(mainSink, pages);
	}

	/**
	 * Writes the report as standalone HTML pages into the output directory.
	 *
	 * @return the main page
	 */
	public File writeStandalone(File outputDirectory, String outputName) throws IOException {
		Path directory = outputDirectory.toPath();
		Files.createDirectories(directory);
		// Each page the renderer opens becomes a UTF-8 file named by the renderer, placed in the
		// output directory.
		ReportRenderer.PageSinks pages = fileName -> HtmlSink.create(Files.newBufferedWriter(directory.resolve(fileName), StandardCharsets.UTF_8));
		String mainPage = outputName + ".html";
		try {
			// Rendering cannot throw checked exceptions, so I/O failures inside it arrive wrapped.
			// They are unwrapped here so callers see the IOException this method declares.
			new ReportRenderer(this, outputName).render(pages.open(mainPage), pages);
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
		return directory.resolve(mainPage).toFile();
	}

	/** One group of files: the files one formatter covered. */
	public static final class Format {
		final String name;
		final List<String> steps;
		final Charset encoding;
		final List<FileResult> files = new ArrayList<>();
		private final int maxDiffLines;

		private Format(String name, List<String> steps, Charset encoding, int maxDiffLines) {
			this.name = name;
			this.steps = List.copyOf(steps);
			this.encoding = encoding;
			this.maxDiffLines = maxDiffLines;
		}

		/** Records the lint state of one file and, when the file changes, how it changes. */
		public void addFile(String path, LintState lintState, byte[] rawBytes, Formatter formatter) throws IOException {
			DirtyState dirty = lintState.getDirtyState();
			Changes changes = null;
			// A diff is only built for a dirty file that converged. A file that does not converge
			// is reported through its flag alone, with no diff.
			if (!dirty.isClean() && !dirty.didNotConverge()) {
				ByteArrayOutputStream canonical = new ByteArrayOutputStream();
				dirty.writeCanonicalTo(canonical);
				Charset charset = formatter.getEncoding();
				// Both sides are decoded with the formatter's charset. If the texts still match
				// after this, the change shows up only as the "invisible characters" note.
				changes = Changes.between(new String(rawBytes, charset), new String(canonical.toByteArray(), charset), maxDiffLines);
			}
			List<LintRow> lints = new ArrayList<>();
			if (lintState.isHasLints()) {
				// Lints are grouped by step name, and each lint becomes its own row tagged with
				// that step.
				for (Map.Entry<String, List<Lint>> entry : lintState.getLintsByStep(formatter).entrySet()) {
					for (Lint lint : entry.getValue()) {
						lints.add(new LintRow(entry.getKey(), lint.getLineStart(), lint.getLineEnd(), lint.getShortCode(), lint.getDetail()));
					}
				}
			}
			files.add(new FileResult(path, changes, lints, dirty.didNotConverge(), null));
		}

		/** Records a file that could not be checked. */
		public void addError(String path, Throwable error) {
			// Some exceptions carry no message, so the class name is used to keep the row from
			// being blank.
			String message = error.getMessage() == null ? error.getClass().getName() : error.getMessage();
			// An error row has no changes and no lints, so only its message makes it unclean.
			files.add(new FileResult(path, null, List.of(), false, message));
		}
	}

	static final class FileResult {
		final String path;
		/** what changes, or null if the file is already formatted */
		final Changes changes;
		final List<LintRow> lints;
		final boolean didNotConverge;
		/** the error message, or null if the file was checked */
		final String error;

		FileResult(String path, Changes changes, List<LintRow> lints, boolean didNotConverge, String error) {
			this.path = path;
			this.changes = changes;
			this.lints = List.copyOf(lints);
			this.didNotConverge = didNotConverge;
			this.error = error;
		}

		boolean isClean() {
			return changes == null && lints.isEmpty() && !didNotConverge && error == null;
		}
	}

	/** A lint, flattened for the report. */
	static final class LintRow {
		final String step;
		final int lineStart;
		final int lineEnd;
		final String code;
		final String detail;

		LintRow(String step, int lineStart, int lineEnd, String code, String detail) {
			this.step = step;
			this.lineStart = lineStart;
			this.lineEnd = lineEnd;
			this.code = code;
			this.detail = detail;
		}

		/** "3" or "12-15", or "" for a line-less lint (lineStart is then -1). */
		String lines() {
			if (lineStart == -1) {
				return "";
			}
			return lineStart == lineEnd ? Integer.toString(lineStart) : lineStart + "-" + lineEnd;
		}

		String firstLineOfDetail() {
			// Only text before the first '\n' is kept, so "bad\r\nmore" gives "bad\r".
			int newline = detail.indexOf('\n');
			return newline == -1 ? detail : detail.substring(0, newline);
		}
	}

	/**
	 * How a file changes: a note in plain words for line-ending or invisible
	 * changes, and a diff of the visible ones.
	 */
	static final class Changes {
		/** a note in plain words, or null */
		final String note;
		final UnifiedDiff diff;

		private static final String NO_LINE_BREAKS = "no line breaks";

		private Changes(String note, UnifiedDiff diff) {
			this.note = note;
			this.diff = diff;
		}

		static Changes between(String raw, String formatted, int maxDiffLines) {
			// diff in a line-ending-normalized view, so the diff is readable;
			// the difference itself is reported separately. Otherwise a file
			// that changes CRLF -> LF is a red line per line.
			String rawUnix = LineEnding.toUnix(raw);
			String formattedUnix = LineEnding.toUnix(formatted);
			String actual = lineEndings(raw);
			String expected = lineEndings(formatted);
			// A side with no line breaks at all does not count, so a one-line file gaining its
			// first LF is not called a line-ending change. "mixed line endings" against LF does
			// count.
			boolean lineEndingsChange = !actual.equals(expected) && !actual.equals(NO_LINE_BREAKS) && !expected.equals(NO_LINE_BREAKS);
			// Equal after normalizing, so nothing visible changes and no diff is built (diff is
			// null).
			if (rawUnix.equals(formattedUnix)) {
				if (lineEndingsChange) {
					return new Changes("Only the line endings change: the file uses " + actual + ", but Spotless expects " + expected + ".", null);
				}
				return new Changes("Only invisible characters change, for example the encoding of some characters.", null);
			}
			String note = lineEndingsChange
					? "The line endings also change: the file uses " + actual + ", but Spotless expects " + expected + "."
					: null;
			return new Changes(note, UnifiedDiff.compute(rawUnix, formattedUnix, maxDiffLines));
		}

		static String lineEndings(String text) {
			boolean crlf = false;
			boolean lf = false;
			boolean cr = false;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\r') {
					// CRLF is taken as one pair and its '\n' is skipped, so it does not also count
					// as a lone LF. "a\r\nb\n" has CRLF and LF, which makes it mixed.
					if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
						crlf = true;
						i++;
					} else {
						cr = true;
					}
				} else if (c == '\n') {
					lf = true;
				}
			}
			int kinds = (crlf ? 1 : 0) + (lf ? 1 : 0) + (cr ? 1 : 0);
			if (kinds > 1) {
				return "mixed line endings";
			}
			if (crlf) {
				return "CRLF (\\r\\n)";
			}
			if (cr) {
				return "CR (\\r)";
			}
			if (lf) {
				return "LF (\\n)";
			}
			return NO_LINE_BREAKS;
		}
	}
}
