/* Stand-in for the map renderer's Display (when a map element is shown): a type only; draws no map. */
package org.mapsforge.core.graphics;

public interface Display {
}
