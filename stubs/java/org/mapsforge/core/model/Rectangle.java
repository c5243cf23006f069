/* Stand-in for the map renderer's Rectangle: a pixel box; draws no map. */
package org.mapsforge.core.model;

public class Rectangle {
	public final double left;
	public final double top;
	public final double right;
	public final double bottom;

	public Rectangle(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/** The box grown by padding on every side. */
	public Rectangle envelope(double padding) {
		return new Rectangle(left - padding, top - padding, right + padding, bottom + padding);
	}
}
