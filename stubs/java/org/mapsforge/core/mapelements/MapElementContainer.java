/* Stand-in for the map renderer's MapElementContainer: base of a drawable map label; draws no map. */
package org.mapsforge.core.mapelements;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;

public abstract class MapElementContainer {
	protected final Point xy;
	protected final Display display;
	protected final int priority;
	/** Box relative to xy. */
	protected Rectangle boundary;
	/** Box in absolute pixels. */
	protected Rectangle boundaryAbsolute;

	protected MapElementContainer(Point xy, Display display, int priority) {
		this.xy = xy;
		this.display = display;
		this.priority = priority;
	}

	public abstract void draw(Canvas canvas, Point origin, Matrix matrix);
}
