/*
 * Turns vCard text into builder events: parse walks logical lines, matches BEGIN:VCARD and
 * END:VCARD to startRecord and endRecord, and passes every other line inside a card to
 * parseProperty, which splits it into group, name, parameters and values. nextLine joins folded
 * and soft-broken lines and keeps one line of read-ahead in pending. A VERSION line sets
 * version30, which later values use to decide whether \n becomes a newline. The fields are reset
 * at each parse call, so one instance must not parse two inputs at once.
 */
package com.kt.nfclibrary.vcard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads vCard 2.1 and 3.0 text and reports each card and property to a {@link VBuilder}.
 *
 * <pre>
 * [group.]NAME[;PARAM=value[,value]][;BARE]:value[;value...]
 * </pre>
 * A line that starts with a space or a tab continues the one before it; a QUOTED-PRINTABLE value
 * that ends with '=' continues on the next line, and the builder drops those soft line breaks.
 * A bare 2.1 parameter is a TYPE, unless it names an encoding. A card needs no VERSION line.
 */
public class VCardParser {

	private CustomBufferedReader reader;
	/**
	 * Line read past the end of the last logical line; nextLine starts the next logical line with
	 * it, so no line is lost.
	 */
	private String pending;
	/**
	 * True after a VERSION value starting with 3; it stays set for later cards in the same input
	 * until another VERSION line.
	 */
	private boolean version30;

	public void parse(String vcard, VBuilder builder) throws VCardException, IOException {
		reader = new CustomBufferedReader(vcard);
		pending = null;
		version30 = false;
		boolean inCard = false;

		builder.start();
		String line;
		// Only whole lines equal to BEGIN:VCARD or END:VCARD, in any case, open or close a card; a
		// line with extra text, such as a trailing space, takes the property path instead.
		while ((line = nextLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			if (line.equalsIgnoreCase("BEGIN:VCARD")) {
				// Cards cannot nest, and any non-blank line outside a card is an error, so the
				// input must start with BEGIN:VCARD.
				if (inCard) {
					throw new VCardException("BEGIN:VCARD inside a card");
				}
				inCard = true;
				builder.startRecord("VCARD");
			} else if (line.equalsIgnoreCase("END:VCARD")) {
				if (!inCard) {
					throw new VCardException("END:VCARD without BEGIN:VCARD");
				}
				inCard = false;
				builder.endRecord();
			} else if (!inCard) {
				throw new VCardException("content outside a card: " + line);
			} else {
				parseProperty(line, builder);
			}
		}
		// Input that ends inside a card throws before builder.end, so end is reported only for
		// complete input.
		if (inCard) {
			throw new VCardException("END:VCARD is missing");
		}
		builder.end();
	}

	/**
	 * The next logical line: folded lines are joined, and a quoted-printable value keeps its soft
	 * line breaks.
	 */
	private String nextLine() throws IOException {
		String line = (pending != null) ? pending : reader.readLine();
		pending = null;
		if (line == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(line);
		// Each pass looks one line ahead: a line starting with a space or tab loses just that one
		// character and is joined, e.g. "NOTE:ab" then " cd" gives "NOTE:abcd".
		while (true) {
			String next = reader.readLine();
			if (next == null) {
				break;
			}
			if (next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
				sb.append(next.substring(1));
			} else if (isQuotedPrintable(sb) && sb.length() > 0 && sb.charAt(sb.length() - 1) == '=') {
				sb.append('\n').append(next);
			} else {
				pending = next;
				break;
			}
		}
		return sb.toString();
	}

	private static boolean isQuotedPrintable(CharSequence line) {
		String s = line.toString();
		int colon = s.indexOf(':');
		// Only the text before the first colon is searched, so the word inside a value does not
		// count; a colon at index 0 means no name and gives false.
		return colon > 0 && s.substring(0, colon).toUpperCase().contains("QUOTED-PRINTABLE");
	}

	private void parseProperty(String line, VBuilder builder) throws VCardException {
		// Colons inside double quotes, e.g. in a quoted parameter value, are skipped; no colon, or
		// an empty head, is an error.
		int colon = indexOfUnquoted(line, ':');
		if (colon <= 0) {
			throw new VCardException("not a property: " + line);
		}
		List<String> head = split(line.substring(0, colon), ';', false);
		String name = head.get(0);
		String group = null;
		// The last dot splits group from name: "a.b.TEL" gives group "a.b" and name "TEL"; only
		// the name is upper-cased.
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			group = name.substring(0, dot);
			name = name.substring(dot + 1);
		}
		name = name.toUpperCase();
		String value = line.substring(colon + 1);
		if ("VERSION".equals(name)) {
			// "3.0" sets the flag and "2.1" clears it; the new value applies to this property's
			// values and to later ones.
			version30 = value.trim().startsWith("3");
		}

		builder.startProperty();
		if (group != null) {
			builder.propertyGroup(group);
		}
		builder.propertyName(name);
		for (int i = 1; i < head.size(); i++) {
			String param = head.get(i).trim();
			int eq = param.indexOf('=');
			// A bare parameter: ";HOME" is sent as TYPE with value HOME in its own case, ";base64"
			// as ENCODING with value BASE64.
			if (eq < 0) {
				String upper = param.toUpperCase();
				boolean encoding = upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")
						|| upper.equals("7BIT") || upper.equals("8BIT");
				builder.propertyParamType(encoding ? "ENCODING" : "TYPE");
				builder.propertyParamValue(encoding ? upper : param);
			} else {
				String type = param.substring(0, eq).trim().toUpperCase();
				// Each comma-separated value becomes its own type/value pair: "TYPE=work,voice"
				// sends TYPE/work and then TYPE/voice, with surrounding double quotes removed.
				for (String v : split(param.substring(eq + 1), ',', false)) {
					builder.propertyParamType(type);
					builder.propertyParamValue(unquote(v.trim()));
				}
			}
		}
		// Values are split on unescaped ';' with escapes resolved; an empty value still gives a
		// list with one empty string.
		builder.propertyValues(split(value, ';', true));
		builder.endProperty();
	}

	private static int indexOfUnquoted(String s, char c) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
			} else if (ch == c && !quoted) {
				return i;
			}
		}
		return -1;
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * Splits at unescaped separators; with unescape, "\;" "\," "\\" and (3.0) "\n" are resolved.
	 */
	private List<String> split(String s, char separator, boolean unescape) {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A backslash that is the last character has nothing to escape and is kept as it is.
			if (ch == '\\' && i + 1 < s.length()) {
				char next = s.charAt(i + 1);
				if (unescape && (next == ';' || next == ',' || next == '\\')) {
					part.append(next);
					i++;
					continue;
				}
				// In 2.1 input \n is not resolved: the backslash and the n stay as two characters.
				if (unescape && version30 && (next == 'n' || next == 'N')) {
					part.append('\n');
					i++;
					continue;
				}
				// Without unescape an escaped separator is kept as written and does not split, so
				// "a\;b" stays the single part "a\;b".
				if (next == separator) {
					part.append(ch).append(next);
					i++;
					continue;
				}
			}
			// Quotes are tracked only in the head, so a separator inside a quoted parameter value
			// does not split; in values a quote is ordinary text.
			if (ch == '"' && !unescape) {
				quoted = !quoted;
			}
			if (ch == separator && !quoted) {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(ch);
			}
		}
		// The last part is always added, so the list has one entry more than there were splits and
		// is never empty.
		parts.add(part.toString());
		return parts;
	}
}
