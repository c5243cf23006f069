/* Stand-in for the map renderer's TileBitmap: a rendered tile and its clickable symbols; draws no map. */
package org.mapsforge.core.graphics;

import java.util.List;

public interface TileBitmap {
	List<ClickableSymbol> getClickableSymbols();
}
