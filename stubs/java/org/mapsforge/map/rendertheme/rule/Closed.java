/* Stand-in for the map renderer's Closed: whether a way is a closed ring; draws no map. */
package org.mapsforge.map.rendertheme.rule;

enum Closed {
	NO, YES
}
