/* Stand-in for the map renderer's TileCache: rendered tiles by job; draws no map. */
package org.mapsforge.map.layer.cache;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.queue.Job;

public interface TileCache {
	/** The tile rendered for job, or null when there is none. */
	TileBitmap get(Job job);
}
