/* Stand-in for the map renderer's LatLong: a geographic position in degrees; draws no map. */
package org.mapsforge.core.model;

public class LatLong {
	public final double latitude;
	public final double longitude;

	public LatLong(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
