package com.diffplug.spotless.maven.report;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.maven.doxia.module.xhtml5.Xhtml5SinkFactory;
import org.junit.jupiter.api.Test;

import com.diffplug.spotless.Formatter;
import com.diffplug.spotless.FormatterStep;
import com.diffplug.spotless.Lint;
import com.diffplug.spotless.LintState;
import com.diffplug.spotless.generic.FenceStep;

class SpotlessReportTest {
	/**
	 * (?m) makes $ match before every newline, so the spaces and tabs that end any line are
	 * removed: "a  \nb\t\n" becomes "a\nb\n".
	 */
	static final FormatterStep TRIM = FormatterStep.create("trim", text -> text.replaceAll("(?m)[ \t]+$", ""));
	/**
	 * Each run adds an x, so the output never equals its input and DirtyState gives up after its
	 * rounds, reporting no convergence.
	 */
	static final FormatterStep NEVER_SETTLES = FormatterStep.create("grow", text -> text + "x");

	static Formatter formatter(FormatterStep... steps) {
		return new Formatter(UTF_8, List.of(steps));
	}

	/**
	 * Returns the last entry of format.files, which is the file just added only while addFile
	 * appends at the end.
	 */
	static SpotlessReport.FileResult check(SpotlessReport.Format format, Formatter formatter, String path, String content) throws IOException {
		byte[] raw = content.getBytes(UTF_8);
		format.addFile(path, LintState.of(formatter, raw), raw, formatter);
		return format.files.get(format.files.size() - 1);
	}

	static FormatterStep linter(String name, Lint... lints) {
		// The text passes through unchanged, so the step adds the same lints whatever the text and
		// never makes a file dirty.
		return FormatterStep.create(name, text -> text, text -> List.of(lints));
	}

	/** The summary page with every file's details inline, as a site without a sink factory renders it. */
	static String page(SpotlessReport report) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null sink factory and folder make the report put every file's details inline on this
		// one page.
		report.render(new Xhtml5SinkFactory().createSink(out), null, null, "spotless");
		return out.toString(UTF_8);
	}

	@Test
	void addFormatNamesTheGroupAndKeepsStepsAndEncoding() {
		SpotlessReport report = new SpotlessReport(0);
		SpotlessReport.Format java = report.addFormat("Java", new Formatter(StandardCharsets.ISO_8859_1, List.of(TRIM, NEVER_SETTLES)));
		// The group name is lowercased.
		assertEquals("java", java.name);
		assertEquals(List.of("trim", "grow"), java.steps);
		assertEquals(StandardCharsets.ISO_8859_1, java.encoding);
		// A name already taken, whatever its case, gets the next number: Java, Java and java give
		// java, java #2 and java #3.
		assertEquals("java #2", report.addFormat("Java", formatter()).name);
		assertEquals("java #3", report.addFormat("java", formatter()).name);
		// An empty name falls back to format.
		assertEquals("format", report.addFormat("", formatter()).name);
	}

	@Test
	void aLoneFenceToggleIsRelabelled() {
		SpotlessReport report = new SpotlessReport(0);
		FormatterStep toggle = FormatterStep.create(FenceStep.defaultToggleName(), text -> text);
		// Only a format whose sole step is the toggle gets the explanation; alongside other steps,
		// the name stays as it is.
		assertEquals(List.of(FenceStep.defaultToggleName() + " (spotless:off and spotless:on around the configured steps)"),
				report.addFormat("A", formatter(toggle)).steps);
		assertEquals(List.of(FenceStep.defaultToggleName(), "trim"), report.addFormat("B", formatter(toggle, TRIM)).steps);
	}

	@Test
	void addFileRecordsADiffOfTheVisibleChanges() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		Formatter formatter = formatter(TRIM);
		SpotlessReport.Format format = report.addFormat("Text", formatter);
		assertTrue(check(format, formatter, "clean.txt", "a\nb\n").isClean());
		// Lines one and two lose their trailing blanks and line three stays, so the diff removes
		// two lines and adds two.
		SpotlessReport.FileResult dirty = check(format, formatter, "dirty.txt", "a  \nb\t\nc\n");
		assertNull(dirty.changes.note);
		assertEquals(2, dirty.changes.diff.added());
		assertEquals(2, dirty.changes.diff.removed());
		assertTrue(page(report).contains(">+2 -2 lines<"));
	}

	@Test
	void lineEndingsAndInvisibleChangesGetANote() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		Formatter formatter = formatter(TRIM);
		SpotlessReport.Format format = report.addFormat("Text", formatter);
		SpotlessReport.Changes crlf = check(format, formatter, "crlf.txt", "a\r\nb\r\n").changes;
		// LineEnding.toUnix turns the CRLFs into LFs before trimming, so the text does not change
		// but the bytes do, and no diff is kept.
		assertEquals("Only the line endings change: the file uses CRLF (\\r\\n), but Spotless expects LF (\\n).", crlf.note);
		assertNull(crlf.diff);
		SpotlessReport.Changes both = check(format, formatter, "both.txt", "a \r\nb\n").changes;
		// The first line ends in CRLF and the second in LF, hence the word mixed; the trimmed
		// blank also yields a one-line diff.
		assertEquals("The line endings also change: the file uses mixed line endings, but Spotless expects LF (\\n).", both.note);
		assertEquals(1, both.diff.added());
		// a malformed byte decodes and encodes to another byte sequence, with the same text
		byte[] raw = {'a', (byte) 0xff, '\n'};
		// The bytes go in directly, because check would first encode a String as UTF-8 and so
		// could not carry the malformed byte.
		format.addFile("bytes.txt", LintState.of(formatter, raw), raw, formatter);
		assertEquals("Only invisible characters change, for example the encoding of some characters.", format.files.get(2).changes.note);
		// a file gaining its first line break has no line endings to compare
		Formatter newline = formatter(FormatterStep.create("newline", text -> text.endsWith("\n") ? text : text + "\n"));
		assertNull(check(format, newline, "one-line.txt", "a").changes.note);
		assertTrue(page(report).contains(">invisible changes only<"));
	}

	@Test
	void aFileThatDoesNotConvergeIsFlaggedWithoutADiff() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		Formatter formatter = formatter(NEVER_SETTLES);
		SpotlessReport.FileResult file = check(report.addFormat("Text", formatter), formatter, "a.txt", "a\n");
		assertTrue(file.didNotConverge);
		// Without a settled text there is nothing to compare with, so no changes are recorded.
		assertNull(file.changes);
		assertTrue(page(report).contains(">does not converge<"));
	}

	@Test
	void lintsAreGroupedByStepOneRowEach() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		Formatter formatter = formatter(linter("first", new Lint(12, 15, "range", "bad\nmore detail"), new Lint(-1, -1, "file", "no line")),
				linter("second", new Lint(3, 3, "one", "single")));
		SpotlessReport.Format format = report.addFormat("Text", formatter);
		List<SpotlessReport.LintRow> lints = check(format, formatter, "a.txt", "a\n").lints;
		// Rows follow step order and keep each step's lints in the order the step gave them.
		assertEquals(List.of("first", "first", "second"), lints.stream().map(lint -> lint.step).toList());
		// A range shows as start-end, a single line as one number, and -1 as an empty cell.
		assertEquals(List.of("12-15", "", "3"), lints.stream().map(SpotlessReport.LintRow::lines).toList());
		String page = page(report);
		// Only the first line of the detail goes into the table cell.
		assertTrue(page.contains("<td style=\"text-align: left;\">bad</td>"));
		// the rest of a detail is shown only in the collapsible block of the file's own table
		assertEquals(1, page.split("more detail", -1).length - 1);
		assertTrue(page.contains("<details><summary>Details</summary>"));
	}

	@Test
	void theDiffIsCappedAtMaxDiffLines() throws IOException {
		// All five lines lose their blank, giving five removed and five added lines.
		String content = "1 \n2 \n3 \n4 \n5 \n";
		SpotlessReport capped = new SpotlessReport(3);
		SpotlessReport uncapped = new SpotlessReport(0);
		UnifiedDiff full = check(uncapped.addFormat("Text", formatter(TRIM)), formatter(TRIM), "a.txt", content).changes.diff;
		UnifiedDiff cut = check(capped.addFormat("Text", formatter(TRIM)), formatter(TRIM), "a.txt", content).changes.diff;
		// With 0 the diff is kept whole; with 3 only three of its lines are kept, yet totalLines
		// still counts all 11, so the page reports 11 - 3 = 8 lines not shown.
		assertEquals(11, full.lines().size());
		assertEquals(3, cut.lines().size());
		assertEquals(11, cut.totalLines());
		String cappedPage = page(capped);
		assertTrue(cappedPage.contains("8 more lines of the diff are not shown."));
		// The +5 -5 count comes from the whole diff, not from the capped lines.
		assertTrue(cappedPage.contains(">+5 -5 lines<"));
		assertFalse(page(uncapped).contains("not shown"));
	}

	@Test
	void addErrorKeepsTheMessageOrElseTheClassName() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		SpotlessReport.Format format = report.addFormat("Text", formatter());
		format.addError("a.txt", new IOException("cannot read"));
		format.addError("b.txt", new IllegalStateException());
		assertEquals("cannot read", format.files.get(0).error);
		// An exception without a message is shown by the full name of its class.
		assertEquals("java.lang.IllegalStateException", format.files.get(1).error);
		assertTrue(page(report).contains(">java.lang.IllegalStateException</pre>"));
	}

	@Test
	void summaryAndVerdictCountEveryKindOfProblem() throws IOException {
		SpotlessReport none = new SpotlessReport(0);
		assertEquals("Spotless report: 0 files.", none.summary());
		assertTrue(page(none).contains("No Spotless formats are configured"));
		// Zero formats and a format with zero files lead to different page text.
		none.addFormat("Text", formatter());
		assertTrue(page(none).contains("Spotless found no files to look at."));

		SpotlessReport clean = new SpotlessReport(0);
		SpotlessReport.Format cleanFormat = clean.addFormat("Text", formatter(TRIM));
		check(cleanFormat, formatter(TRIM), "a.txt", "a\n");
		assertEquals("Spotless report: 1 file, all clean.", clean.summary());
		assertTrue(page(clean).contains("The only file Spotless looked at is clean."));
		check(cleanFormat, formatter(TRIM), "b.txt", "b\n");
		assertTrue(page(clean).contains("All 2 files Spotless looked at are clean."));

		// One file of each kind gives singular verbs; two of each give plural ones, and the page
		// sentence joins the last item with "and".
		assertEquals("Spotless report: 4 files, 1 needs formatting, 1 has lint problems, 1 does not converge, 1 could not be checked.",
				oneOfEach(1).summary());
		SpotlessReport many = oneOfEach(2);
		assertEquals("Spotless report: 8 files, 2 need formatting, 2 have lint problems, 2 do not converge, 2 could not be checked.", many.summary());
		assertTrue(page(many).contains("Of the 8 files Spotless looked at, 2 need formatting, 2 have lint problems, 2 do not converge and 2 could not be checked. "
				+ "Run mvn spotless:apply to format them."));
	}

	/**
	 * Each round adds four files to one format, one per kind of problem, each checked with its own
	 * formatter even though the format was added with trim.
	 */
	private static SpotlessReport oneOfEach(int times) throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		Formatter trim = formatter(TRIM);
		Formatter lint = formatter(linter("lint", new Lint(1, 1, "code", "detail")));
		Formatter grow = formatter(NEVER_SETTLES);
		SpotlessReport.Format format = report.addFormat("Text", trim);
		for (int i = 0; i < times; i++) {
			check(format, trim, "dirty" + i, "a \n");
			check(format, lint, "lint" + i, "a\n");
			check(format, grow, "grow" + i, "a\n");
			format.addError("error" + i, new IOException("no"));
		}
		return report;
	}
}
