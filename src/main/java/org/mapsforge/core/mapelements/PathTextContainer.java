package org.mapsforge.core.mapelements;

import android.graphics.Path;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;

/**
 * Data container for a "label" which is rendered along a line.
 */
public class PathTextContainer extends MapElementContainer {
	/**
	 * Flat coordinate pairs: x at even indices, y at odd ones.
	 */
	private double[] points;
	private String text;
	private Paint paintFront;
	private Paint paintBack;

	/**
	 * @param xy         the points of the path on which the text is rendered.
	 * @param display    on which the text will be rendered.
	 * @param priority   of the drawn path text.
	 * @param text       the text which will be rendered.
	 * @param paintFront the Paint with which the text will be rendered.
	 * @param paintBack  the Paint with which the background of the text will be rendered, may be null.
	 * @param padding    the padding that is added around the location.
	 */
	public PathTextContainer(double[] xy, Display display, int priority, String text, Paint paintFront, Paint paintBack, double padding) {
		// Anchors at point index length/4, roughly the middle of the path. For example, 10 values
		// (5 points) give 10/4*2 = 4, so the anchor is (xy[4], xy[5]), the third point. Integer
		// division keeps the index even.
		super(new Point(xy[xy.length / 4 * 2 + 0], xy[xy.length / 4 * 2 + 1]), display, priority);
		this.points = xy;
		this.text = text;
		this.paintFront = paintFront;
		this.paintBack = paintBack;
		int coordinatesLength = xy.length / 2;
		this.boundary = null;
		double xMin = Double.MAX_VALUE;
		double xMax = -Double.MAX_VALUE;
		double yMin = Double.MAX_VALUE;
		double yMax = -Double.MAX_VALUE;

		// bounding box of all path points
		for (int i = 0; i < coordinatesLength; i++) {
			int j = i * 2;
			double x = xy[j + 0];
			double y = xy[j + 1];
			if (x < xMin) {
				xMin = x;
			}
			if (y < yMin) {
				yMin = y;
			}
			if (x > xMax) {
				xMax = x;
			}
			if (y > yMax) {
				yMax = y;
			}
		}

		this.boundaryAbsolute = new Rectangle(xMin, yMin, xMax, yMax).envelope(0.5 * padding);
	}

	@Override
	public void draw(final Canvas canvas, final Point origin, final Matrix matrix) {
		// With neither paint there is nothing to draw.
		if (paintBack == null && paintFront == null) {
			return;
		}

		final Path p = new Path();
		p.rewind();
		p.moveTo((float) points[0], (float) points[1]);
		for (int i = 2; i < points.length; i += 2) {
			p.lineTo((float) points[i], (float) points[i + 1]);
		}

		// Path points are absolute, so shift them so that origin lands at canvas 0,0.
		p.offset((float) -origin.x, (float) -origin.y);

		// The background is drawn first so the front text paints over it.
		if (paintBack != null) {
			canvas.drawTextOnPath(this.text, p, 0, 3, this.paintBack);
		}
		if (paintFront != null) {
			canvas.drawTextOnPath(this.text, p, 0, 3, this.paintFront);
		}
	}
}
