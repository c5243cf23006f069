/*
 * Finds the first latitude and longitude pair in free text, such as a pasted URL, and turns it
 * into a GeoPoint. Input is URL-decoded and lower-cased, then scanned with one regex that accepts
 * decimal degrees or degrees, minutes and seconds, with optional n/s/e/w headings. parse runs the
 * scan twice, once on the text as given and once with commas turned into dots, and prefers the
 * match that starts earlier.
 */
package hu.welralio.humap.model;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CoordinateParser {

	final static String num_internal = "[0-9]+\\.?[0-9]*+";
	final static String unum = "([0-9]+\\.?[0-9]*+)";
	final static String snum = "([+-]?[0-9]+\\.?[0-9]*+)";

	final static String nwse = "([nwse]?)";
	final static String separator = "\\s*[,;]?\\s*";
	/**
	 * Degrees may be signed and followed by a degree sign, '*', "deg" or "d"; minutes and seconds
	 * are optional unsigned numbers.
	 */
	final static String coord = snum + "\\s*" + "(?:\u00b0|\\*|deg|d)?" + "\\s*" +
			"(?:" + unum + "\\s*" + "(?:\\s|')?" + "\\s*" + "(?:" + unum + "\\s*" + "(?:\\s|\")?" + "\\s*)?)?";

	/**
	 * Groups: 1 leading heading, 2-4 first coordinate, 5 middle heading, 6-8 second coordinate, 9
	 * trailing heading. A letter that starts a word after the numbers is no trailing heading.
	 */
	static final Pattern coords = Pattern.compile(nwse + "\\s*" + coord + separator + nwse + separator + coord + "\\s*" + "((?:[nwse](?![a-z]))?)");

	private static String urlDecode(String query) {
		try {
			return URLDecoder.decode(query, "UTF-8");
		} catch (Exception ex) {
			return query;
		}
	}
	
	private static double parseDMS(String d, String m, String s) {
		double c = Double.parseDouble(d);
		boolean neg = Math.copySign(1.0, c) < 0; // also true for "-0"
		c = Math.abs(c);
		// Minutes and seconds are added to the absolute degrees before the sign is put back:
		// "-47", "30", "36" gives -(47 + 0.5 + 0.01) = -47.51.
		if (m != null && m.length() > 0) c += Double.parseDouble(m) / 60;
		if (s != null && s.length() > 0) c += Double.parseDouble(s) / 3600;
		return (neg ? -1 : 1) * c;
	}

	static class ParseInternalResult {
		int start;
		int end;
		GeoPoint point;

		public ParseInternalResult(int start, int end, GeoPoint point) {
			this.start = start;
			this.end = end;
			this.point = point;
		}
	}

	private static ParseInternalResult parseInternal(String input_s) {
		input_s = urlDecode(input_s).toLowerCase(Locale.US);

		Matcher matcher = coords.matcher(input_s);
		ParseInternalResult result = null;

		int searchFrom = 0;
		while (matcher.find(searchFrom)) {
			// Searching again from one character after each match start lets a rejected candidate
			// be retried at the next position, so a valid pair that overlaps it can still be
			// found.
			searchFrom = matcher.start() + 1;

			String h1 = matcher.group(1), h2 = matcher.group(5), h3 = matcher.group(9);
			char heading1 = 'x', heading2 = 'x';
			// Without a middle heading, any leading or trailing letter is ignored and the order is
			// taken as latitude, then longitude.
			if (h2.length() == 0) {
				// 48.83, 19.12
			} else if (h3.length() > 0) {
				// 48.83 N, 19.12 E
				heading1 = h2.charAt(0);
				heading2 = h3.charAt(0);
			} else if (h1.length() > 0) {
				// N 48.83, E 19.12
				heading1 = h1.charAt(0);
				heading2 = h2.charAt(0);
			} else {
				// Only a middle heading with no heading on either side is ambiguous, so the
				// candidate is skipped.
				continue;
			}

			double lat = parseDMS(matcher.group(2), matcher.group(3), matcher.group(4));
			double lng = parseDMS(matcher.group(6), matcher.group(7), matcher.group(8));

			// A south or west heading forces a negative value whatever sign was typed.
			if (heading1 == 's' || heading1 == 'w') lat = -Math.abs(lat);
			if (heading2 == 's' || heading2 == 'w') lng = -Math.abs(lng);

			if (heading1 != 'x') {
				boolean h1_is_lat = heading1 == 'n' || heading1 == 's';
				boolean h2_is_lat = heading2 == 'n' || heading2 == 's';
				if (h1_is_lat == h2_is_lat) continue; // they should be different
				// For example, "e 19.12, n 48.83" gives lat 19.12 and lng 48.83 before this swap,
				// which restores lat 48.83 and lng 19.12.
				if (h2_is_lat) {
					// swap
					double tmp = lat;
					lat = lng;
					lng = tmp;
				}
			}

			final double eps = 0.01;
			// The tolerance of 0.01 still accepts values just past the limits, such as 90.005.
			if (lat < -90 - eps || lat > 90 + eps || lng < -180 - eps || lng > 180 + eps) {
				continue; // lat or lng is out of range
			}

			result = new ParseInternalResult(matcher.start(), matcher.end(), new GeoPoint(lat, lng));
			break;
		}

		return result;
	}

	public static GeoPoint parse(String input_s) {
		ParseInternalResult r1 = parseInternal(input_s);
		// The second pass reads decimal commas, as in "47,5 19,0". When both passes start at the
		// same place, the first pass wins if its match is at least as long.
		ParseInternalResult r2 = parseInternal(input_s.replaceAll(",", "."));

		if (r1 == null && r2 == null) return null;
		if (r1 == null) return r2.point;
		if (r2 == null) return r1.point;

		// both (r1 and r2) are non-null:
		// return whichever occurs first in the input string

		if (r1.start < r2.start || (r1.start == r2.start && r1.end >= r2.end))
			return r1.point;

		return r2.point;
	}
}
