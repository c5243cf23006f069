/* Stand-in for the map renderer's Job: the key of a tile render; draws no map. */
package org.mapsforge.map.layer.queue;

import org.mapsforge.core.model.Tile;

public class Job {
	public final Tile tile;
	public final boolean hasAlpha;

	public Job(Tile tile, boolean hasAlpha) {
		this.tile = tile;
		this.hasAlpha = hasAlpha;
	}
}
