/* Stand-in for the map renderer's ClosedMatcher; draws no map. */
package org.mapsforge.map.rendertheme.rule;

interface ClosedMatcher {
	boolean matches(Closed closed);
}
