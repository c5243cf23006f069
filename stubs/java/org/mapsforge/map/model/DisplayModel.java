/* Stand-in for the map renderer's DisplayModel: the device and user scale factors; draws no map. */
package org.mapsforge.map.model;

public class DisplayModel {
	private static float deviceScaleFactor = 1;

	public static float getDeviceScaleFactor() {
		return deviceScaleFactor;
	}

	public static void setDeviceScaleFactor(float scaleFactor) {
		deviceScaleFactor = scaleFactor;
	}

	public static float getDefaultUserScaleFactor() {
		return 1;
	}
}
