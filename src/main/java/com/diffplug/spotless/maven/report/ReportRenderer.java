package com.diffplug.spotless.maven.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.maven.doxia.sink.Sink;

/** Renders a {@link SpotlessReport} with Doxia: the summary page, and, if detail pages were opened, one page per file. */
final class ReportRenderer {
	/**
	 * Link target of the explanation shown for files whose formatting does not converge.
	 */
	private static final String PADDED_CELL_URL = "https://github.com/diffplug/spotless/blob/main/PADDEDCELL.md";

	// Colors used in the summary bar.
	private static final String CLEAN_COLOR = "#2da44e";
	private static final String FORMATTING_COLOR = "#cf222e";
	private static final String LINT_COLOR = "#bf8700";
	private static final String NOT_CONVERGING_COLOR = "#8250df";
	private static final String ERROR_COLOR = "#6e7781";

	/** Styles of a {@code <pre>} block. */
	private static final String PRE_STYLE = "margin:0 0 1em 0;padding:4px 0;border:1px solid #d0d7de;border-radius:6px;" + "background:#ffffff;color:#1f2328;"
			+ "font-family:ui-monospace,SFMono-Regular,Menlo,Consolas,monospace;font-size:12px;" + "line-height:1.5;overflow-x:auto;white-space:pre;tab-size:4";
	/** Each diff line is a block that grows to the width of the longest line, because the box scrolls sideways. */
	private static final String LINE_STYLE = "display:block;min-width:max-content;padding:0 10px";
	/** Shading of a tab in an added or removed line. */
	private static final String TAB_STYLE = "background:rgba(140,149,159,0.3)";

	private final SpotlessReport report;
	/**
	 * File name of the summary page; detail pages link back to it, and the constructor reserves it
	 * so no detail page can take the same name.
	 */
	private final String mainPage;

	/** The files that need attention, in the order they appear in the report. */
	private final List<SpotlessReport.FileResult> problemFiles = new ArrayList<>();
	/**
	 * Identity maps, so lookups work only with the very FileResult instances gathered in the
	 * constructor, whatever equals says.
	 */
	private final Map<SpotlessReport.FileResult, SpotlessReport.Format> formatOf = new IdentityHashMap<>();
	/**
	 * Every problem file has an entry; it names the file's detail page and is also the source of
	 * the anchor used when details are shown inline.
	 */
	private final Map<SpotlessReport.FileResult, String> pageOf = new IdentityHashMap<>();

	ReportRenderer(SpotlessReport report, String outputName) {
		this.report = report;
		this.mainPage = outputName + ".html";
		// Names are stored lowercased, so two names that differ only in case count as the same
		// page.
		Set<String> usedPages = new HashSet<>();
		// avoid clobbering the summary page with a detail page of a file of the same name
		usedPages.add(mainPage.toLowerCase(Locale.ROOT));
		for (SpotlessReport.Format format : report.formats()) {
			for (SpotlessReport.FileResult file : format.files) {
				if (!file.isClean()) {
					problemFiles.add(file);
					formatOf.put(file, format);
					// Files are named in report order, so a file met later gets the numbered
					// suffix when two paths collide.
					pageOf.put(file, uniquePageName(outputName, file.path, usedPages));
				}
			}
		}
	}

	private static String uniquePageName(String outputName, String path, Set<String> usedPages) {
		String base = outputName + "-" + path.replace('/', '.').replaceAll("[^A-Za-z0-9._-]", "_");
		if (base.length() > 180) {
			base = base.substring(0, 180);
		}
		String name = base + ".html";
		// The condition both tests and reserves: add returns false for a name already taken, and
		// then the next number is tried, starting at 2.
		for (int i = 2; !usedPages.add(name.toLowerCase(Locale.ROOT)); i++) {
			name = base + "-" + i + ".html";
		}
		return name;
	}

	/**
	 * A null pages argument puts the file details inline on the summary page. The summary sink is
	 * flushed and closed even if rendering fails, and the exception then stops the detail pages.
	 * Detail pages are opened one at a time, in problem-file order, and each is closed before the
	 * next is opened.
	 */
	void render(Sink mainSink, PageSinks pages) throws IOException {
		try {
			renderSummaryPage(mainSink, pages != null);
		} finally {
			mainSink.flush();
			mainSink.close();
		}
		if (pages != null) {
			for (SpotlessReport.FileResult file : problemFiles) {
				Sink sink = pages.open(pageOf.get(file));
				try {
					renderFilePage(sink, file);
				} finally {
					sink.flush();
					sink.close();
				}
			}
		}
	}

	private void renderSummaryPage(Sink sink, boolean detailsOnOwnPages) {
		head(sink, "Spotless");
		sink.body();
		sink.section1();
		title(sink, 1, "Spotless");

		sink.paragraph();
		sink.text("Spotless checks that files match the formatting rules configured for this project. "
				+ "This page covers the files ");
		code(sink, "mvn spotless:check");
		sink.text(" looks at: which ones need formatting, with the changes ");
		code(sink, "mvn spotless:apply");
		sink.text(" would make, and which ones have lint problems. Generating it does not change any file.");
		sink.paragraph_();

		paragraph(sink, verdict());

		// With no formats, the page holds only the introduction and the verdict.
		if (!report.formats().isEmpty()) {
			renderSummaryTable(sink);
			if (!problemFiles.isEmpty()) {
				renderProblemFiles(sink, detailsOnOwnPages);
				renderLintTable(sink, detailsOnOwnPages);
				// Inline details use level 3 sections per file and level 4 for the parts inside
				// them, so anchors on this page take the place of separate pages.
				if (!detailsOnOwnPages) {
					section(sink, 2);
					title(sink, 2, "Details");
					for (SpotlessReport.FileResult file : problemFiles) {
						section(sink, 3);
						// An empty anchor just before the heading is what the file links on this
						// page jump to.
						sink.anchor(anchorOf(file));
						sink.anchor_();
						title(sink, 3, file.path);
						describeFormat(sink, formatOf.get(file));
						renderFileDetails(sink, file, 4);
						section_(sink, 3);
					}
					section_(sink, 2);
				}
			}
		}

		sink.section1_();
		sink.body_();
	}

	/** The answer at the top of the page. */
	private String verdict() {
		// The checks go from most to least general: no formats, no files, no problems, then a list
		// of problem counts.
		if (report.formats().isEmpty()) {
			return "No Spotless formats are configured for this report. It uses the plugin-level <configuration> of "
					+ "spotless-maven-plugin; configuration inside an <execution> is not used.";
		}
		Totals totals = new Totals();
		for (SpotlessReport.Format format : report.formats()) {
			totals.add(format);
		}
		// Reached when formats exist but none of them holds any file.
		if (totals.files == 0) {
			return "Spotless found no files to look at. If the formats use ratchetFrom, only files that changed since that "
					+ "commit are included.";
		}
		if (problemFiles.isEmpty()) {
			return totals.files == 1 ? "The only file Spotless looked at is clean." : "All " + totals.files + " files Spotless looked at are clean.";
		}
		// The counts may overlap: a file that needs formatting and also has lints is counted in
		// both, so the parts need not add up to the file total.
		List<String> problems = new ArrayList<>();
		if (totals.needFormatting > 0) {
			problems.add(totals.needFormatting + (totals.needFormatting == 1 ? " needs" : " need") + " formatting");
		}
		if (totals.withLints > 0) {
			problems.add(totals.withLints + (totals.withLints == 1 ? " has" : " have") + " lint problems");
		}
		if (totals.notConverging > 0) {
			problems.add(totals.notConverging + (totals.notConverging == 1 ? " does" : " do") + " not converge");
		}
		if (totals.errors > 0) {
			problems.add(totals.errors + " could not be checked");
		}
		StringBuilder verdict = new StringBuilder("Of the ").append(SpotlessReport.count(totals.files, "file"))
				.append(" Spotless looked at, ");
		// Joins with commas and puts " and " before the last part. Example: 2 need formatting, 1
		// has lints, 1 errored gives "2 need formatting, 1 has lint problems and 1 could not be
		// checked".
		for (int i = 0; i < problems.size(); i++) {
			if (i > 0) {
				verdict.append(i == problems.size() - 1 ? " and " : ", ");
			}
			verdict.append(problems.get(i));
		}
		verdict.append('.');
		if (totals.needFormatting > 0) {
			verdict.append(" Run mvn spotless:apply to format them.");
		}
		return verdict.toString();
	}

	private void renderSummaryTable(Sink sink) {
		Totals totals = new Totals();
		for (SpotlessReport.Format format : report.formats()) {
			totals.add(format);
		}
		// The optional columns are shown only when some file in the whole report needs them, so
		// every row has the same number of cells.
		boolean showNotConverging = totals.notConverging > 0;
		boolean showErrors = totals.errors > 0;
		section(sink, 2);
		title(sink, 2, "Summary");
		List<String> headers = new ArrayList<>(
				List.of("Format", "Steps", "Files", "Clean", "Need formatting", "Have lint problems"));
		if (showNotConverging) {
			headers.add("Do not converge");
		}
		if (showErrors) {
			headers.add("Could not be checked");
		}
		headers.add("Overview");
		int[] justification = new int[headers.size()];
		for (int i = 0; i < justification.length; i++) {
			// Format, Steps and the Overview bar are left aligned and the count columns between
			// them right aligned. Example: with both optional columns there are 9 headers, and
			// indices 2 to 7 are right aligned.
			justification[i] = (i >= 2 && i < headers.size() - 1) ? Sink.JUSTIFY_RIGHT : Sink.JUSTIFY_LEFT;
		}
		sink.table();
		sink.tableRows(justification, false);
		headerRow(sink, headers);
		for (SpotlessReport.Format format : report.formats()) {
			// Each format gets its own Totals for its row; the report-wide totals above feed only
			// the Total row and the column choice.
			Totals row = new Totals();
			row.add(format);
			sink.tableRow();
			sink.tableCell();
			code(sink, format.name);
			sink.tableCell_();
			cell(sink, format.steps.isEmpty() ? "none" : String.join(", ", format.steps));
			totalsCells(sink, row, showNotConverging, showErrors);
			sink.tableRow_();
		}
		// A Total row appears only with more than one format, since with one it would repeat that
		// row.
		if (report.formats().size() > 1) {
			sink.tableRow();
			sink.tableCell();
			sink.bold();
			sink.text("Total");
			sink.bold_();
			sink.tableCell_();
			// An empty Steps cell keeps the total counts under their headers.
			cell(sink, "");
			totalsCells(sink, totals, showNotConverging, showErrors);
			sink.tableRow_();
		}
		sink.tableRows_();
		sink.table_();
		section_(sink, 2);
	}

	/**
	 * The cells must follow the same order and optional columns as the header row in
	 * renderSummaryTable.
	 */
	private static void totalsCells(Sink sink, Totals totals, boolean showNotConverging, boolean showErrors) {
		cell(sink, Integer.toString(totals.files));
		cell(sink, Integer.toString(totals.clean));
		cell(sink, Integer.toString(totals.needFormatting));
		cell(sink, Integer.toString(totals.withLints));
		if (showNotConverging) {
			cell(sink, Integer.toString(totals.notConverging));
		}
		if (showErrors) {
			cell(sink, Integer.toString(totals.errors));
		}
		sink.tableCell();
		// Raw output, because the bar is ready-made HTML that the sink must not escape.
		sink.rawText(bar(totals));
		sink.tableCell_();
	}

	private static String bar(Totals totals) {
		// The tooltip text is escaped before it goes into the title attribute.
		String title = totals.clean + " clean, " + totals.needFormatting + " need formatting, " + totals.lintsOnly
				+ " with lint problems only, " + totals.notConverging + " not converging, " + totals.errors + " not checked";
		StringBuilder bar = new StringBuilder("<div title=\"").append(Html.escape(title))
				.append("\" style=\"display:flex;width:160px;height:10px;border-radius:5px;overflow:hidden;background:#eaeef2\">");
		// The five segments are disjoint classes of files, so their widths add up to 100%. With no
		// files the bar stays an empty gray track and no division by zero happens. Example: 4
		// files, 3 clean and 1 needing formatting give segments of 75.00% and 25.00%.
		if (totals.files > 0) {
			segment(bar, totals.clean, totals.files, CLEAN_COLOR);
			segment(bar, totals.needFormatting, totals.files, FORMATTING_COLOR);
			segment(bar, totals.lintsOnly, totals.files, LINT_COLOR);
			segment(bar, totals.notConverging, totals.files, NOT_CONVERGING_COLOR);
			segment(bar, totals.errors, totals.files, ERROR_COLOR);
		}
		return bar.append("</div>").toString();
	}

	private static void segment(StringBuilder bar, int part, int whole, String color) {
		if (part > 0) {
			// Locale.ROOT keeps a decimal point in the width, which CSS needs, whatever the
			// default locale.
			double percent = 100.0 * part / whole;
			bar.append("<div style=\"width:").append(String.format(Locale.ROOT, "%.2f", percent)).append("%;background:").append(color).append("\"></div>");
		}
	}

	private void renderProblemFiles(Sink sink, boolean detailsOnOwnPages) {
		section(sink, 2);
		title(sink, 2, "Files with problems");
		sink.table();
		sink.tableRows(new int[]{Sink.JUSTIFY_LEFT, Sink.JUSTIFY_LEFT, Sink.JUSTIFY_LEFT, Sink.JUSTIFY_RIGHT},
				false);
		headerRow(sink, List.of("File", "Format", "Formatting", "Lint problems"));
		for (SpotlessReport.FileResult file : problemFiles) {
			sink.tableRow();
			sink.tableCell();
			sink.link(linkTo(file, detailsOnOwnPages));
			code(sink, file.path);
			sink.link_();
			sink.tableCell_();
			cell(sink, formatOf.get(file).name);
			cell(sink, formattingStatus(file));
			// A blank cell rather than 0 for files listed only for their formatting.
			cell(sink, file.lints.isEmpty() ? "" : Integer.toString(file.lints.size()));
			sink.tableRow_();
		}
		sink.tableRows_();
		sink.table_();
		section_(sink, 2);
	}

	/** Whether the lint line numbers refer to the formatted file rather than to the current one. */
	private static boolean linesMove(SpotlessReport.FileResult file) {
		return file.changes != null && file.changes.diff != null;
	}

	private static String formattingStatus(SpotlessReport.FileResult file) {
		// Checked in the same priority as Totals.add, so a file's status here matches the class it
		// is counted in.
		if (file.error != null) {
			return "could not be checked";
		}
		if (file.didNotConverge) {
			return "does not converge";
		}
		// Files that are listed only because of lints show this.
		if (file.changes == null) {
			return "no changes";
		}
		// Changes with no diff, as with only a note, have nothing to count in lines.
		if (file.changes.diff == null) {
			return "invisible changes only";
		}
		// Example: a diff with 3 added and 1 removed line gives "+3 -1 lines".
		return "+" + file.changes.diff.added() + " -" + file.changes.diff.removed() + " lines";
	}

	private void renderLintTable(Sink sink, boolean detailsOnOwnPages) {
		// A first pass decides whether the section appears at all and whether the note about line
		// numbers is needed.
		boolean anyLints = false;
		boolean anyLintsInFilesThatChange = false;
		for (SpotlessReport.FileResult file : problemFiles) {
			anyLints |= !file.lints.isEmpty();
			anyLintsInFilesThatChange |= !file.lints.isEmpty() && linesMove(file);
		}
		if (!anyLints) {
			return;
		}
		section(sink, 2);
		title(sink, 2, "Lint problems");
		if (anyLintsInFilesThatChange) {
			paragraph(sink,
					"In files that need formatting, the line numbers refer to the file after mvn spotless:apply has formatted it.");
		}
		sink.table();
		sink.tableRows(new int[]{Sink.JUSTIFY_LEFT, Sink.JUSTIFY_RIGHT, Sink.JUSTIFY_LEFT, Sink.JUSTIFY_LEFT,
				Sink.JUSTIFY_LEFT},
				false);
		headerRow(sink, List.of("File", "Line", "Step", "Code", "Message"));
		// Rows are grouped by file in problem-file order; only the first line of each message is
		// shown, with the full detail on the file's own section.
		for (SpotlessReport.FileResult file : problemFiles) {
			for (SpotlessReport.LintRow lint : file.lints) {
				sink.tableRow();
				sink.tableCell();
				sink.link(linkTo(file, detailsOnOwnPages));
				sink.text(file.path);
				sink.link_();
				sink.tableCell_();
				cell(sink, lint.lines());
				cell(sink, lint.step);
				sink.tableCell();
				code(sink, lint.code);
				sink.tableCell_();
				cell(sink, lint.firstLineOfDetail());
				sink.tableRow_();
			}
		}
		sink.tableRows_();
		sink.table_();
		section_(sink, 2);
	}

	private void renderFilePage(Sink sink, SpotlessReport.FileResult file) {
		// Characters <, >, & and double quotes in the path become underscores in the page title.
		head(sink, "Spotless: " + file.path.replaceAll("[<>&\"]", "_"));
		sink.body();
		sink.section1();
		title(sink, 1, file.path);
		describeFormat(sink, formatOf.get(file));
		sink.paragraph();
		// A relative link by file name back to the summary page.
		sink.link(mainPage);
		sink.text("Back to the Spotless report");
		sink.link_();
		sink.paragraph_();
		// Level 2, since the file path is the level 1 title of this page.
		renderFileDetails(sink, file, 2);
		sink.section1_();
		sink.body_();
	}

	/**
	 * Example output: "Format java, steps a, b, encoding UTF-8." Without steps it reads ", no
	 * steps, encoding".
	 */
	private static void describeFormat(Sink sink, SpotlessReport.Format format) {
		sink.paragraph();
		sink.text("Format ");
		code(sink, format.name);
		sink.text(format.steps.isEmpty() ? ", no steps, encoding "
				: ", steps " + String.join(", ", format.steps) + ", encoding ");
		code(sink, format.encoding.name());
		sink.text(".");
		sink.paragraph_();
	}

	/**
	 * Writes up to four independent sections in a fixed order: error, non-convergence, changes,
	 * lints. The level is 4 when inline on the summary page and 2 on a page of its own.
	 */
	private void renderFileDetails(Sink sink, SpotlessReport.FileResult file, int level) {
		if (file.error != null) {
			section(sink, level);
			title(sink, level, "Could not be checked");
			paragraph(sink, "Spotless could not check this file:");
			sink.rawText(pre(file.error));
			section_(sink, level);
		}
		if (file.didNotConverge) {
			section(sink, level);
			title(sink, level, "Formatting does not converge");
			sink.paragraph();
			sink.text(
					"Applying the formatting steps to this file again and again keeps changing it, so spotless:check and spotless:apply leave the file alone. "
							+ "See ");
			sink.link(PADDED_CELL_URL);
			sink.text("how Spotless handles formatters that misbehave");
			sink.link_();
			sink.text(".");
			sink.paragraph_();
			section_(sink, level);
		}
		SpotlessReport.Changes changes = file.changes;
		if (changes != null) {
			section(sink, level);
			title(sink, level, "Changes");
			if (changes.note != null) {
				paragraph(sink, changes.note);
			}
			if (changes.diff != null) {
				sink.paragraph();
				sink.text("Running ");
				code(sink, "mvn spotless:apply");
				sink.text(" makes these changes:");
				sink.paragraph_();
				sink.rawText(diffHtml(changes.diff));
				// The diff may hold more lines than it shows. Example: 250 lines in total with 200
				// shown gives "50 more lines of the diff are not shown".
				int hidden = changes.diff.totalLines() - changes.diff.lines().size();
				if (hidden > 0) {
					paragraph(sink, SpotlessReport.count(hidden, "more line") + " of the diff " + (hidden == 1 ? "is" : "are")
							+ " not shown. Raise the report's maxDiffLines parameter to see more.");
				}
			}
			section_(sink, level);
		}
		if (!file.lints.isEmpty()) {
			section(sink, level);
			title(sink, level, "Lint problems");
			if (linesMove(file)) {
				paragraph(sink,
						"The line numbers refer to the file after mvn spotless:apply has formatted it, the + side of the diff above.");
			}
			sink.table();
			sink.tableRows(new int[]{Sink.JUSTIFY_RIGHT, Sink.JUSTIFY_LEFT, Sink.JUSTIFY_LEFT, Sink.JUSTIFY_LEFT},
					false);
			headerRow(sink, List.of("Line", "Step", "Code", "Message"));
			for (SpotlessReport.LintRow lint : file.lints) {
				sink.tableRow();
				cell(sink, lint.lines());
				cell(sink, lint.step);
				sink.tableCell();
				code(sink, lint.code);
				sink.tableCell_();
				sink.tableCell();
				sink.text(lint.firstLineOfDetail());
				// The expander appears only when the detail runs past its first line; pre escapes
				// the text before it is emitted raw.
				if (!lint.firstLineOfDetail().equals(lint.detail)) {
					sink.rawText("<details><summary>Details</summary>" + pre(lint.detail) + "</details>");
				}
				sink.tableCell_();
				sink.tableRow_();
			}
			sink.tableRows_();
			sink.table_();
			section_(sink, level);
		}
	}

	/** The diff as a {@code <pre>} block; the {@code <pre>} block itself is emitted raw. */
	private static String diffHtml(UnifiedDiff diff) {
		// No newline is added between lines; each span is a block element and so starts its own
		// row.
		StringBuilder html = new StringBuilder("<pre style=\"").append(PRE_STYLE).append("\">");
		for (UnifiedDiff.Line line : diff.lines()) {
			html.append("<span style=\"").append(LINE_STYLE).append(styleFor(line.kind)).append("\">");
			// Only added and removed lines get visible tabs and trailing whitespace; hunk headers,
			// notes and context lines are just escaped.
			if (line.kind == UnifiedDiff.Kind.ADDED || line.kind == UnifiedDiff.Kind.REMOVED) {
				// Trailing whitespace is tinted green on added lines and red on removed ones.
				appendWithVisibleWhitespace(html, line.text, line.kind == UnifiedDiff.Kind.ADDED ? "rgba(46,160,67,0.45)" : "rgba(207,34,46,0.45)");
			} else {
				html.append(Html.escape(line.text));
			}
			html.append("</span>");
		}
		return html.append("</pre>").toString();
	}

	/**
	 * Each style starts with a semicolon because it is appended after LINE_STYLE inside the same
	 * style attribute; context lines fall to the default and get none.
	 */
	private static String styleFor(UnifiedDiff.Kind kind) {
		switch (kind) {
			case HUNK :
				return ";background:#ddf4ff;color:#57606a";
			case ADDED :
				return ";background:#e6ffec";
			case REMOVED :
				return ";background:#ffebe9";
			case NOTE :
				return ";color:#57606a;font-style:italic";
			default :
				return "";
		}
	}

	/**
	 * Appends the HTML escaped line, shading each tab and giving the whitespace at the end of the line the given
	 * color. The first character, the diff marker, is never treated as trailing whitespace.
	 */
	private static void appendWithVisibleWhitespace(StringBuilder html, String text, String trailingColor) {
		int end = text.length();
		// The end > 1 bound keeps the diff marker out of the trailing run. Example: "+a\tb  "
		// stops at 4, giving "+a", a shaded tab, "b", then the two spaces in the colored span.
		while (end > 1 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\t')) {
			end--;
		}
		// The limit of -1 keeps empty pieces, so a tab at either edge of the kept text still gets
		// its shaded span.
		String[] betweenTabs = text.substring(0, end).split("\t", -1);
		for (int i = 0; i < betweenTabs.length; i++) {
			if (i > 0) {
				html.append("<span style=\"").append(TAB_STYLE).append("\">\t</span>");
			}
			html.append(Html.escape(betweenTabs[i]));
		}
		if (end < text.length()) {
			html.append("<span style=\"background:").append(trailingColor).append("\">").append(Html.escape(text.substring(end)))
					.append("</span>");
		}
	}

	private static String pre(String text) {
		// The padding comes after PRE_STYLE, so it overrides the padding set there; the text is
		// escaped first.
		return "<pre style=\"" + PRE_STYLE + ";padding:8px 10px\">" + Html.escape(text) + "</pre>";
	}

	/** Links to the file's detail page, or to its anchor on the summary page. */
	private String linkTo(SpotlessReport.FileResult file, boolean detailsOnOwnPages) {
		// Only problem files have page names, so this is meant for them.
		return detailsOnOwnPages ? pageOf.get(file) : "#" + anchorOf(file);
	}

	private String anchorOf(SpotlessReport.FileResult file) {
		String page = pageOf.get(file);
		return "file-" + page.substring(0, page.length() - ".html".length());
	}

	private static void head(Sink sink, String title) {
		sink.head();
		sink.title();
		sink.text(title);
		sink.title_();
		sink.head_();
	}

	/**
	 * Any level other than 1, 2 or 3 falls to level 4, so a caller must close with section_ at the
	 * same level to keep the nesting balanced.
	 */
	private static void section(Sink sink, int level) {
		switch (level) {
			case 1 :
				sink.section1();
				break;
			case 2 :
				sink.section2();
				break;
			case 3 :
				sink.section3();
				break;
			default :
				sink.section4();
				break;
		}
	}

	private static void section_(Sink sink, int level) {
		switch (level) {
			case 1 :
				sink.section1_();
				break;
			case 2 :
				sink.section2_();
				break;
			case 3 :
				sink.section3_();
				break;
			default :
				sink.section4_();
				break;
		}
	}

	/**
	 * Uses the same level mapping as section, with any other level treated as 4.
	 */
	private static void title(Sink sink, int level, String text) {
		switch (level) {
			case 1 :
				sink.sectionTitle1();
				sink.text(text);
				sink.sectionTitle1_();
				break;
			case 2 :
				sink.sectionTitle2();
				sink.text(text);
				sink.sectionTitle2_();
				break;
			case 3 :
				sink.sectionTitle3();
				sink.text(text);
				sink.sectionTitle3_();
				break;
			default :
				sink.sectionTitle4();
				sink.text(text);
				sink.sectionTitle4_();
				break;
		}
	}

	private static void paragraph(Sink sink, String text) {
		sink.paragraph();
		sink.text(text);
		sink.paragraph_();
	}

	private static void code(Sink sink, String text) {
		sink.monospaced();
		sink.text(text);
		sink.monospaced_();
	}

	/**
	 * Text passed to sink.text is escaped by the sink, unlike the rawText calls elsewhere.
	 */
	private static void cell(Sink sink, String text) {
		sink.tableCell();
		sink.text(text);
		sink.tableCell_();
	}

	/**
	 * Used for every table here; the header count must match the number of cells each row writes.
	 */
	private static void headerRow(Sink sink, List<String> headers) {
		sink.tableRow();
		for (String header : headers) {
			sink.tableHeaderCell();
			sink.text(header);
			sink.tableHeaderCell_();
		}
		sink.tableRow_();
	}

	/** Opens one sink per detail page, in order. The renderer closes them. */
	@FunctionalInterface
	interface PageSinks {
		/**
		 * Receives a name from uniquePageName; render flushes and closes the sink after writing
		 * the page.
		 */
		Sink open(String fileName) throws IOException;
	}

	/** Totals over the files of a format, or of the whole report. */
	private static final class Totals {
		/**
		 * Counts every file of a format once. withLints counts any file with lints, while the
		 * other fields each count a file in exactly one class.
		 */
		int files;
		int withLints;
		int clean;
		int needFormatting;
		/** Files whose only problems are lints. */
		int lintsOnly;
		int notConverging;
		int errors;

		void add(SpotlessReport.Format format) {
			for (SpotlessReport.FileResult file : format.files) {
				files++;
				// Counted apart from the classes below, so a file that needs formatting and has
				// lints adds to both counts.
				withLints += file.lints.isEmpty() ? 0 : 1;
				// The branches put each file in the first class that fits: error, non-convergence,
				// changes, lints only, clean. So clean + needFormatting + lintsOnly +
				// notConverging + errors always equals files.
				if (file.error != null) {
					errors++;
				} else if (file.didNotConverge) {
					notConverging++;
				} else if (file.changes != null) {
					needFormatting++;
				} else if (!file.lints.isEmpty()) {
					lintsOnly++;
				} else {
					clean++;
				}
			}
		}
	}
}
