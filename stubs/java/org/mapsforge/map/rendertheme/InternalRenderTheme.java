/* Stand-in for the map renderer's InternalRenderTheme: where the built-in theme's images live; draws no map. */
package org.mapsforge.map.rendertheme;

public enum InternalRenderTheme {
	OSMARENDER;

	/** Images named relative to the theme are class-path resources from the root. */
	public String getRelativePathPrefix() {
		return "/";
	}
}
