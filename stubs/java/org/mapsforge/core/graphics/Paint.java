/* Stand-in for the map renderer's Paint: a type only; draws no map. */
package org.mapsforge.core.graphics;

public interface Paint {
}
