package com.diffplug.spotless.maven.report;

import static com.diffplug.spotless.maven.report.SpotlessReportTest.TRIM;
import static com.diffplug.spotless.maven.report.SpotlessReportTest.check;
import static com.diffplug.spotless.maven.report.SpotlessReportTest.formatter;
import static com.diffplug.spotless.maven.report.SpotlessReportTest.linter;
import static com.diffplug.spotless.maven.report.SpotlessReportTest.page;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.doxia.module.xhtml5.Xhtml5SinkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.diffplug.spotless.Formatter;
import com.diffplug.spotless.Lint;

class ReportRendererTest {
	@TempDir
	Path dir;

	/**
	 * Both files go through the trim step, so only src/dirty.txt, with its trailing blank, needs
	 * formatting; 0 leaves the diff uncapped.
	 */
	private static SpotlessReport cleanAndDirty() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		SpotlessReport.Format format = report.addFormat("Text", formatter(TRIM));
		check(format, formatter(TRIM), "src/clean.txt", "a\n");
		check(format, formatter(TRIM), "src/dirty.txt", "a \n");
		return report;
	}

	/**
	 * Holds the names directly inside the folder as a set, so the order in which the file system
	 * lists them does not matter.
	 */
	private Set<String> files(Path folder) throws IOException {
		try (Stream<Path> list = Files.list(folder)) {
			return list.map(path -> path.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	@Test
	void renderOpensADetailPageForEachProblemFileThroughTheSinkFactory() throws IOException {
		Xhtml5SinkFactory sinkFactory = new Xhtml5SinkFactory();
		cleanAndDirty().render(sinkFactory.createSink(dir.toFile(), "spotless.html"), sinkFactory, dir.toFile(), "spotless");
		// A detail page is named from the report name plus the path with slashes turned into dots,
		// and the clean file gets no page.
		assertEquals(Set.of("spotless.html", "spotless-src.dirty.txt.html"), files(dir));
		assertTrue(Files.readString(dir.resolve("spotless.html")).contains("<a href=\"spotless-src.dirty.txt.html\"><code>src/dirty.txt</code></a>"));
		String detail = Files.readString(dir.resolve("spotless-src.dirty.txt.html"));
		assertTrue(detail.contains("<a href=\"spotless.html\">Back to the Spotless report</a>"));
		assertTrue(detail.contains(">+a</span>"));
	}

	@Test
	void withoutASinkFactoryTheDetailsAreInlineBehindAnchors() throws IOException {
		String page = page(cleanAndDirty());
		assertTrue(page.contains("<a href=\"#file-spotless-src.dirty.txt\"><code>src/dirty.txt</code></a>"));
		assertTrue(page.contains("id=\"file-spotless-src.dirty.txt\""));
		assertTrue(page.contains("<h2>Details</h2>"));
		assertTrue(page.contains(">+a</span>"));
	}

	@Test
	void writeStandaloneWritesTheMainPageAndOnePagePerProblemFile() throws IOException {
		// The missing folders are created, and the returned file is the main page.
		File main = cleanAndDirty().writeStandalone(dir.resolve("new/folder").toFile(), "report");
		assertEquals(dir.resolve("new/folder/report.html").toFile(), main);
		assertEquals(Set.of("report.html", "report-src.dirty.txt.html"), files(dir.resolve("new/folder")));
		String page = Files.readString(main.toPath(), UTF_8);
		// The page declares the UTF-8 that HtmlSink passes to Xhtml5Sink.
		assertTrue(page.contains("<meta charset=\"UTF-8\"/>"));
		assertTrue(page.contains("Of the 2 files Spotless looked at, 1 needs formatting."));
	}

	@Test
	void detailPageNamesStayApart() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		SpotlessReport.Format format = report.addFormat("Text", formatter(TRIM));
		String longPath = "d/".repeat(100);
		// A.txt and a.txt clash when case is ignored, and the two long paths clash once cut, so
		// the second name of each pair gets a -2 suffix.
		for (String path : new String[]{"A.txt", "a.txt", longPath + "x", longPath + "y"}) {
			check(format, formatter(TRIM), path, "a \n");
		}
		// Each d/ becomes d., and the path part is cut to 171 characters, which drops the x and y
		// and ends on a d.
		String cut = "spotless-" + "d.".repeat(100).substring(0, 171);
		assertEquals(Set.of("spotless.html", "spotless-A.txt.html", "spotless-a.txt-2.html", cut + ".html", cut + "-2.html"),
				files(report.writeStandalone(dir.toFile(), "spotless").getParentFile().toPath()));
	}

	@Test
	void theSummaryTableShowsTotalsAndOptionalColumnsOnlyWhenNeeded() throws IOException {
		String one = page(cleanAndDirty());
		assertFalse(one.contains(">Total<"));
		assertFalse(one.contains("<th>Do not converge</th>"));
		assertFalse(one.contains("<th>Could not be checked</th>"));
		SpotlessReport report = cleanAndDirty();
		// A second format, holding an error and a file that never settles, brings in the Total row
		// and both optional columns.
		report.addFormat("Other", formatter(SpotlessReportTest.NEVER_SETTLES)).addError("x", new IOException("no"));
		check(report.formats().get(1), formatter(SpotlessReportTest.NEVER_SETTLES), "y", "y");
		String two = page(report);
		assertTrue(two.contains("<b>Total</b>"));
		assertTrue(two.contains("<th>Do not converge</th>"));
		assertTrue(two.contains("<th>Could not be checked</th>"));
	}

	@Test
	void markupInAPathADiffOrALintIsEscaped() throws IOException {
		SpotlessReport report = new SpotlessReport(0);
		Formatter formatter = formatter(TRIM, linter("lint", new Lint(1, 1, "<c&>", "x \"<y>\"\nz & <w>")));
		check(report.addFormat("Text", formatter), formatter, "<b>&\".txt", "<i>&\" \n");
		String all = String.join("", Files.readString(report.writeStandalone(dir.toFile(), "spotless").toPath()),
				Files.readString(dir.resolve("spotless-_b___.txt.html")));
		assertFalse(all.contains("<b>") || all.contains("<i>") || all.contains("<c&>") || all.contains("<y>") || all.contains("<w>"));
		assertTrue(all.contains("&lt;b&gt;&amp;&quot;.txt"));
		assertTrue(all.contains("-&lt;i&gt;&amp;&quot;"));
		// The second line of the lint detail, shown in its pre block, is escaped as well.
		assertTrue(all.contains("z &amp; &lt;w&gt;</pre>"));
	}

	@Test
	void anIOExceptionOfTheWriterReachesTheCaller() throws IOException {
		// the device accepts the file but fails every write
		Files.createSymbolicLink(dir.resolve("spotless.html"), Path.of("/dev/full"));
		assertThrows(IOException.class, () -> cleanAndDirty().writeStandalone(dir.toFile(), "spotless"));
		Files.delete(dir.resolve("spotless.html"));
	}
}
