/* Stand-in for the map renderer's MercatorProjection: Web Mercator tile arithmetic; draws no map. */
package org.mapsforge.core.util;

public final class MercatorProjection {
	private MercatorProjection() {
	}

	/**
	 * The highest zoom level (0..22) at which lonSpan degrees of longitude fit into widthPixels.
	 * In Web Mercator the horizontal scale does not depend on the latitude.
	 */
	public static byte getZoomToFit(int widthPixels, double latitude, double lonSpan, int tileSize) {
		if (widthPixels <= 0 || tileSize <= 0) {
			return 0;
		}
		if (lonSpan <= 0) {
			return 22;
		}
		double zoom = Math.floor(Math.log(widthPixels * 360.0 / (lonSpan * tileSize)) / Math.log(2));
		return (byte) Math.max(0, Math.min(22, zoom));
	}

	public static int longitudeToTileX(double longitude, byte zoomLevel) {
		return (int) Math.floor((longitude + 180) / 360 * (1L << zoomLevel));
	}

	public static int latitudeToTileY(double latitude, byte zoomLevel) {
		double sin = Math.sin(Math.toRadians(latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return (int) Math.floor(y * (1L << zoomLevel));
	}
}
