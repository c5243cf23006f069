/* Stand-in for the map renderer's Matrix: a type only; draws no map. */
package org.mapsforge.core.graphics;

public interface Matrix {
}
