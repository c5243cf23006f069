/* Stand-in for the map renderer's Point: a pixel position; draws no map. */
package org.mapsforge.core.model;

public class Point {
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
