/*
 * Tests a node's or way's tags against a key matcher and a value matcher, within an inclusive zoom
 * range. Nodes and ways share one test; ways must first pass the closed-state matcher.
 */
package org.mapsforge.map.rendertheme.rule;

import java.util.List;

import org.mapsforge.core.model.Tag;

final class KeyValueZoomRule extends Rule {
	final StringMatcher keyMatcher;
	final StringMatcher valueMatcher;

	KeyValueZoomRule(RuleBuilder ruleBuilder, StringMatcher keyMatcher, StringMatcher valueMatcher) {
		super(ruleBuilder);
		this.keyMatcher = keyMatcher;
		this.valueMatcher = valueMatcher;
	}

	private boolean matchesElement(Element e, List<Tag> tags, byte zoomLevel) {
		if (!elementMatcher.matches(e) || zoomMin > zoomLevel || zoomMax < zoomLevel) {
			return false;
		}

		for (Tag tag : tags) {
			if (this.keyMatcher.matches(tag.key) && this.valueMatcher.matches(tag.value)) {
				return true;
			}
		}
		// If the value matcher accepts null, an exact key from the key matcher that is missing
		// from all tags also counts as a match.
		if (this.valueMatcher.matches(null)) {
			String[] allMatches = this.keyMatcher.allMatches;
			// Null means a wildcard, negated or contains key pattern, so absence cannot be checked
			// and the rule matches.
			if (allMatches == null) {
				return true;
			}

			for (String key : allMatches) {
				boolean found = false;
				for (int i = 0; i < tags.size(); i++) {
					Tag tag = tags.get(i);
					if (key.equals(tag.key)) {
						found = true;
						break;
					}
				}
				if (!found) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	boolean matchesNode(List<Tag> tags, byte zoomLevel) {
		return matchesElement(Element.NODE, tags, zoomLevel);
	}

	@Override
	boolean matchesWay(List<Tag> tags, byte zoomLevel, Closed closed) {
		return this.closedMatcher.matches(closed) && matchesElement(Element.WAY, tags, zoomLevel);
	}
}
