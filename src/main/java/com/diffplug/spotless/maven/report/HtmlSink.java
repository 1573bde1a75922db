package com.diffplug.spotless.maven.report;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.apache.maven.doxia.module.xhtml5.Xhtml5Sink;
import org.apache.maven.doxia.sink.Sink;

/** A sink that writes one standalone HTML page, with no site around it. */
final class HtmlSink extends Xhtml5Sink {
	private HtmlSink(Writer writer) {
		// The page says it is UTF-8, so a browser opening the file reads non-ASCII diff text right.
		super(writer, "UTF-8");
	}

	/**
	 * Doxia writes through a PrintWriter, which swallows I/O failures. The writer given here
	 * rethrows them unchecked, so that the caller of the rendering learns of them.
	 */
	static Sink create(Writer writer) {
		return new HtmlSink(new FilterWriter(writer) {
			@Override
			public void write(int c) {
				run(() -> out.write(c));
			}

			@Override
			public void write(char[] chars, int offset, int length) {
				run(() -> out.write(chars, offset, length));
			}

			@Override
			public void write(String text, int offset, int length) {
				run(() -> out.write(text, offset, length));
			}

			@Override
			public void flush() {
				run(out::flush);
			}

			@Override
			public void close() {
				run(out::close);
			}
		});
	}

	private interface WriterCall {
		void run() throws IOException;
	}

	private static void run(WriterCall call) {
		try {
			call.run();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
