package org.mapsforge.map.rendertheme.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matcher for rendertheme key/value based rules that supports a variety of value comparisons.
 */
public final class StringMatcher {
	private static final int FLAG_CONTAINS = 2;
	private static final int FLAG_MATCHES_ALL = 4;
	private static final int FLAG_MATCHES_NULL = 8;
	private static final int FLAG_NEGATIVE = 1;
	private static final Pattern SPLIT_PATTERN = Pattern.compile("\\|");

	/**
	 * Keys that are not allowed in rules when keys are restricted.
	 */
	public static boolean isForbiddenKey(String keyString) {
		return "name".equals(keyString) || "ref".equals(keyString)
				|| "addr:housenumber".equals(keyString);
	}

	/**
	 * Create a new String matcher.
	 *
	 * Supports following patterns:
	 * <ul>
	 * <li>* : match anything</li>
	 * <li>[val1]|[val2] : equals one of values</li>
	 * <li>~ : matches null/element key does not exists</li>
	 * <li>! : negates value matches</li>
	 * <li>$ : contains</li>
	 *</ul>
	 * @param pattern pattern
	 * @param restrictKeys restrict or disallow unspecific keys ("ref", ..)
	 */
	public StringMatcher(String pattern, boolean restrictKeys) {
		// A pattern made only of separators, such as "|", splits to an empty list, which leaves
		// val null.
		List<String> values = new ArrayList<>(Arrays.asList(SPLIT_PATTERN.split(pattern)));

		int size = values.size();
		String val = size == 0 ? null : values.get(0);

		int flags = 0;

		if (val != null) {
			// Prefixes are read only from the first value and apply to the whole matcher; "!" must
			// come before "$".
			if (val.startsWith("!")) {
				flags |= FLAG_NEGATIVE;
				val = val.substring(1);
			}

			if (val.startsWith("$")) {
				flags |= FLAG_CONTAINS;
				val = val.substring(1);
			}

			values.set(0, val);
		}

		for (String str : values) {
			if ("*".equals(str)) {
				flags |= FLAG_MATCHES_ALL;
			} else if ("~".equals(str)) {
				flags |= FLAG_MATCHES_NULL;
			} else if (restrictKeys && isForbiddenKey(str)) {
				throw new IllegalArgumentException("Invalid rule key: " + str);
			}
		}

		values.remove("*");
		values.remove("~");
		// The four flags sum to at most 15, so the byte cast loses nothing.
		this.flags = (byte) flags;
		this.values = new String[values.size()];
		values.toArray(this.values);

		// allMatches lists accepted values only for plain value lists; null tells callers the
		// accepted set is open.
		if ((flags & FLAG_MATCHES_ALL) == 0
				&& (flags & FLAG_NEGATIVE) == 0
				&& (flags & FLAG_CONTAINS) == 0) {

			if ((flags & FLAG_MATCHES_NULL) != 0) {
				values.add(null);
			}
			this.allMatches = new String[values.size()];
			values.toArray(allMatches);
		} else {
			this.allMatches = null;
		}
	}

	private final byte flags;
	private final String[] values;
	final String[] allMatches;

	/**
	 * @param value
	 *            string to be matched, null returns only true, if matchesNull rule has been specified.
	 * @return true if the specified string is accepted by the rule.
	 */
	public boolean matches(String value) {
		boolean m = (this.flags & FLAG_NEGATIVE) == 0;
		// An empty string counts as a missing value.
		if (value == null || "".equals(value)) {
			// A matcher without "~" rejects missing values even when it is negated.
			return (this.flags & FLAG_MATCHES_NULL) != 0 ? m : false;
		}

		if ((this.flags & FLAG_MATCHES_ALL) != 0) {
			return m;
		}

		for (String str : this.values) {
			if (((this.flags & FLAG_CONTAINS) != 0 && value.indexOf(str) >= 0)
					|| str.equals(value)) {
				return m;
			}
		}
		// A negated matcher accepts every present value not listed, so "!a" accepts "b" but not
		// "a".
		return !m;
	}
}
