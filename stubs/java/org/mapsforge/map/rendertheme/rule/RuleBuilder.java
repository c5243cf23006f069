/* Stand-in for the map renderer's RuleBuilder: what a theme rule is built from; draws no map. */
package org.mapsforge.map.rendertheme.rule;

class RuleBuilder {
	ElementMatcher elementMatcher;
	ClosedMatcher closedMatcher;
	byte zoomMin;
	byte zoomMax;
}
