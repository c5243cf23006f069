/* Stand-in for the map renderer's Canvas: the one drawing call map elements make; draws no map. */
package org.mapsforge.core.graphics;

import android.graphics.Path;

public interface Canvas {
	void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint);
}
