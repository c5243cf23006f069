/* Stand-in for the map renderer's ElementMatcher; draws no map. */
package org.mapsforge.map.rendertheme.rule;

interface ElementMatcher {
	boolean matches(Element element);
}
