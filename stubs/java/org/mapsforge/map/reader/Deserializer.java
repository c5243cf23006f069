/* Stand-in for the map renderer's Deserializer: big-endian number reading; draws no map. */
package org.mapsforge.map.reader;

final class Deserializer {
	private Deserializer() {
	}

	/** The five bytes at offset as an unsigned big-endian number. */
	static long getFiveBytesLong(byte[] buffer, int offset) {
		long result = 0;
		for (int i = 0; i < 5; i++) {
			result = (result << 8) | (buffer[offset + i] & 0xffL);
		}
		return result;
	}
}
