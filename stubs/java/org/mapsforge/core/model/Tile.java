/* Stand-in for the map renderer's Tile: the address of one map tile; draws no map. */
package org.mapsforge.core.model;

public class Tile {
	public final int tileX;
	public final int tileY;
	public final byte zoomLevel;
	public final int tileSize;

	/** True when both numbers lie in 0 .. 2^zoomLevel - 1. */
	public static boolean areValidCoords(int tileX, int tileY, byte zoomLevel) {
		if (zoomLevel < 0 || zoomLevel > 30) {
			return false;
		}
		long max = 1L << zoomLevel;
		return tileX >= 0 && tileY >= 0 && tileX < max && tileY < max;
	}

	public Tile(int tileX, int tileY, byte zoomLevel, int tileSize) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoomLevel = zoomLevel;
		this.tileSize = tileSize;
	}
}
