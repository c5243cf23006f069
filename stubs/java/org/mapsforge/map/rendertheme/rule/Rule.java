/* Stand-in for the map renderer's Rule: base of a render theme rule; draws no map. */
package org.mapsforge.map.rendertheme.rule;

import java.util.List;

import org.mapsforge.core.model.Tag;

abstract class Rule {
	final ElementMatcher elementMatcher;
	final ClosedMatcher closedMatcher;
	final byte zoomMin;
	final byte zoomMax;

	Rule(RuleBuilder ruleBuilder) {
		this.elementMatcher = ruleBuilder.elementMatcher;
		this.closedMatcher = ruleBuilder.closedMatcher;
		this.zoomMin = ruleBuilder.zoomMin;
		this.zoomMax = ruleBuilder.zoomMax;
	}

	abstract boolean matchesNode(List<Tag> tags, byte zoomLevel);

	abstract boolean matchesWay(List<Tag> tags, byte zoomLevel, Closed closed);
}
