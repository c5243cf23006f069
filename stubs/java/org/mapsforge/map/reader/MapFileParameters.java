/* Stand-in for the map renderer's MapFileParameters: where a sub-file's index lies; draws no map. */
package org.mapsforge.map.reader;

class MapFileParameters {
	long indexStartAddress;
	long numberOfBlocks;
}
