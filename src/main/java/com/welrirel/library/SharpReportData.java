/*
 * Collects report values keyed by SharpReportField in an EnumMap, with an optional second
 * SharpReportData as fallback defaults. store writes every entry as "KEY = value" lines to a
 * stream and passes the same text to DocInSync.Report_Trace.
 */
package com.welrirel.library;

import com.pelvetor.library.DocInSync;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.EnumMap;
import java.util.Map;

public class SharpReportData extends EnumMap<SharpReportField, String> {

	private static final long serialVersionUID = 4112578634029874840L;

	private static String lineSeparator = "\r\n";

	/**
	 * Hold default values for this <code>SharpReportData</code>
	 */
	protected SharpReportData defaults;

	/**
	 * create a new empty <code>SharpReportData</code>
	 */
	public SharpReportData() {
		super(SharpReportField.class);
	}

	/**
	 * create a new <code>SharpReportData</code> with default values
	 */
	public SharpReportData(SharpReportData properties) {
		super(SharpReportField.class);
		defaults = properties;
	}

	/**
	 * get value by key;
	 * if not find then return value with the same key in defaults
	 */
	public String getProperty(SharpReportField key) {
		// Defaults are read through getProperty, so a chain of defaults is searched until a value
		// is found or the chain ends.
		String result = super.get(key);
		if (result == null && defaults != null)
			result = defaults.getProperty(key);
		return result;
	}

	/**
	 * get value by key;
	 * if not find then return value with the same key in defaults;
	 * if not find again then return default value
	 */
	public String getProperty(SharpReportField key, String defaultValue) {
		String property = super.get(key);
		if (property == null && defaults != null)
			property = defaults.getProperty(key);
		return property != null ? property : defaultValue;
	}

	/**
	 * write <key names, values> pair to data output stream
	 */
	public synchronized void store(OutputStream out, String comment)
			throws IOException {
		StringBuilder buffer = new StringBuilder(200);
		StringBuilder to_server_bufferBuilder = new StringBuilder();

		// Encodes as ISO-8859-1, so characters outside Latin-1 cannot be written as-is. The
		// caller's stream is flushed but not closed.
		OutputStreamWriter writer = new OutputStreamWriter(out, "ISO8859_1");

		if (comment != null) {
			writer.write("# ");
			writer.write(comment);
			writer.write(lineSeparator);
			writer.write("=====================================================================");
			writer.write(lineSeparator);

			to_server_bufferBuilder.append("# "
					+ comment
					+ lineSeparator
					+ "=====================================================================" + lineSeparator);
		}

		// EnumMap iterates in the enum's declaration order, so lines always follow
		// SharpReportField order. Only this map's own entries are written; defaults are not.
		for (Map.Entry<SharpReportField, String> entry : entrySet()) {

			String key = entry.getKey().toString();
			buffer.append(key + " = ");

			// Each "\n" becomes "\r\n", so the value "a\nb" is written as two CRLF lines.
			buffer.append(entry.getValue().replaceAll("[\n]", "\r\n"));
			buffer.append(lineSeparator);
			writer.write(buffer.toString());

			to_server_bufferBuilder.append(buffer);

			buffer.setLength(0);
		}

		writer.write(lineSeparator);
		writer.flush();

		// The server copy holds the comment header and entry lines but not the final blank line
		// written to the stream.
		DocInSync.Report_Trace(to_server_bufferBuilder);

	}
}
