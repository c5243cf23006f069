/* Stand-in for the map renderer's AndroidGraphicFactory: holds the device scale; draws no map. */
package org.mapsforge.map.android.graphics;

import android.app.Application;

import org.mapsforge.map.model.DisplayModel;

public final class AndroidGraphicFactory {
	public static AndroidGraphicFactory INSTANCE;

	public static void createInstance(Application app) {
		DisplayModel.setDeviceScaleFactor(app.getResources().getDisplayMetrics().density);
		INSTANCE = new AndroidGraphicFactory();
	}

	/** The stand-in caches no rendered resources. */
	public static void clearResourceCaches() {
	}

	private AndroidGraphicFactory() {
	}
}
