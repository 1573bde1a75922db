package com.diffplug.spotless.maven.report.example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.doxia.module.xhtml5.Xhtml5SinkFactory;

import com.diffplug.spotless.Formatter;
import com.diffplug.spotless.FormatterStep;
import com.diffplug.spotless.Lint;
import com.diffplug.spotless.LintState;
import com.diffplug.spotless.maven.report.SpotlessReport;

/**
 * Does the part of the caller: checks the files named on the command line and writes
 * both reports. Usage: ReportExample OUT FILE...
 */
public final class ReportExample {
	private static final int MAX_LINE_LENGTH = 100;

	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		// lineLength returns the text unchanged and only reports lints, so a long line never makes
		// a file need formatting.
		Formatter formatter = new Formatter(StandardCharsets.UTF_8, List.of(
				FormatterStep.create("trimTrailingWhitespace", text -> text.replaceAll("(?m)[ \t]+$", "")),
				FormatterStep.create("endWithNewline", text -> text.replaceAll("\n+\\z", "") + "\n"),
				FormatterStep.create("lineLength", text -> text, ReportExample::longLines)));
		SpotlessReport report = new SpotlessReport(200);
		SpotlessReport.Format format = report.addFormat("Text", formatter);
		for (int i = 1; i < args.length; i++) {
			byte[] rawBytes;
			try {
				rawBytes = Files.readAllBytes(Path.of(args[i]));
			} catch (IOException e) {
				format.addError(args[i], e);
				continue;
			}
			format.addFile(args[i], LintState.of(formatter, rawBytes), rawBytes, formatter);
		}
		System.out.println(report.summary());
		System.out.println(report.writeStandalone(new File(out, "standalone"), "spotless"));
		// As a Maven site does: the main page and every detail page come from one sink factory.
		Xhtml5SinkFactory sinkFactory = new Xhtml5SinkFactory();
		File site = new File(out, "site");
		report.render(sinkFactory.createSink(site, "spotless.html"), sinkFactory, site, "spotless");
	}

	private static List<Lint> longLines(String text) {
		List<Lint> lints = new ArrayList<>();
		// The -1 limit keeps trailing empty strings, so every line is counted; the empty piece
		// after a final newline is never too long.
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() > MAX_LINE_LENGTH) {
				// Lints count lines from 1, and a long line is both the start and the end of its
				// lint.
				lints.add(new Lint(i + 1, i + 1, "line-too-long", "Line is " + lines[i].length() + " characters long, more than " + MAX_LINE_LENGTH + "."));
			}
		}
		return lints;
	}
}
