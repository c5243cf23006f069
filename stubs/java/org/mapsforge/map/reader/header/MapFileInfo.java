/* Stand-in for the map renderer's MapFileInfo: what is known about the opened map file; draws no map. */
package org.mapsforge.map.reader.header;

import java.util.HashMap;
import java.util.Map;

public class MapFileInfo {
	/** The map's own tags (e.g. language, clicksym); the stand-in reads none. */
	public final Map<String, String> tags = new HashMap<String, String>();
}
