package org.mapsforge.map.reader;

/**
 * A cache entry key which consists of a map file parameter and an index block number.
 */
class OldIndexCacheEntryKey {
	private OldIndexCacheEntryKey other;
	private final MapFileParameters mapFileParameters;
	private final long indexBlockNumber;
	/**
	 * Computed once in the constructor; both inputs are final, so the value stays valid.
	 */
	private final int hashCode;

	/**
	 * @param mapFileParameters the parameters of the map.
	 * @param indexBlockNumber  the block number of the index.
	 */
	OldIndexCacheEntryKey(MapFileParameters mapFileParameters, long indexBlockNumber) {
		this.mapFileParameters = mapFileParameters;
		this.indexBlockNumber = indexBlockNumber;
		this.hashCode = calculateHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof OldIndexCacheEntryKey)) {
			return false;
		}
		// Keys match when the parameters are equal (two nulls count as equal) and the block
		// numbers are equal.
		this.other = (OldIndexCacheEntryKey) obj;
		if (this.mapFileParameters == null && other.mapFileParameters != null) {
			return false;
		} else if (this.mapFileParameters != null
				&& !this.mapFileParameters.equals(other.mapFileParameters)) {
			return false;
		} else if (this.indexBlockNumber != other.indexBlockNumber) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	private int calculateHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mapFileParameters == null) ? 0 : this.mapFileParameters.hashCode());
		// Folds the 64-bit block number into 32 bits the same way Long.hashCode does.
		result = prime * result + (int) (this.indexBlockNumber ^ (this.indexBlockNumber >>> 32));
		return result;
	}
}
