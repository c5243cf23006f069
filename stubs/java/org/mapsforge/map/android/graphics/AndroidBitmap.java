/* Stand-in for the map renderer's AndroidBitmap: wraps an android Bitmap; draws no map. */
package org.mapsforge.map.android.graphics;

import android.graphics.Bitmap;

public class AndroidBitmap {
	private final Bitmap bitmap;

	public AndroidBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
