/* Stand-in for the map renderer's Element: the kind of map element a rule applies to; draws no map. */
package org.mapsforge.map.rendertheme.rule;

enum Element {
	NODE, WAY
}
