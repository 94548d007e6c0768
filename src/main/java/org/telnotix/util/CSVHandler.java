package org.telnotix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one CSV line, as Serializer writes it, into its fields.
 */
public class CSVHandler {

	/**
	 * Gives the fields of the line. A field starting with a double quote runs to the closing
	 * quote: inside it "" is a quote, a comma does not split, and \n, \r and \\ stand for a line
	 * feed, a carriage return and a backslash. An empty field that was not quoted is null; "" is
	 * the empty string.
	 */
	public List<String> splitToTokens(String line) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			char next = i + 1 < line.length() ? line.charAt(i + 1) : 0;
			if (inQuotes) {
				if (c == '"' && next == '"') {
					sb.append('"');
					i++;
				} else if (c == '"') {
					inQuotes = false;
				} else if (c == '\\' && (next == 'n' || next == 'r' || next == '\\')) {
					sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : '\\');
					i++;
				} else {
					sb.append(c);
				}
			} else if (c == ',') {
				tokens.add(quoted || sb.length() > 0 ? sb.toString() : null);
				sb.setLength(0);
				quoted = false;
			} else if (c == '"' && !quoted && sb.length() == 0) {
				quoted = true;
				inQuotes = true;
			} else {
				sb.append(c);
			}
		}
		tokens.add(quoted || sb.length() > 0 ? sb.toString() : null);
		return tokens;
	}
}
