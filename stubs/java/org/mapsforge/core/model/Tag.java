/* Stand-in for the map renderer's Tag: one OSM key=value pair; draws no map. */
package org.mapsforge.core.model;

public class Tag {
	public final String key;
	public final String value;

	public Tag(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
