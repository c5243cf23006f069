package org.mapsforge.map.reader;

import hu.welralio.utils.IRandomAccessFile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache for database index blocks with a fixed size and LRU policy.
 */
class MapDatabaseIndexCache {
	/**
	 * Number of bytes an index entry consumes on disk.
	 */
	private static final byte BYTES_PER_INDEX_ENTRY = 5;

	/**
	 * Number of index entries stored in one index block cache entry.
	 */
	private static final int INDEX_ENTRIES_PER_CACHE_BLOCK = 128;

	/**
	 * Load factor of the cache map.
	 */
	private static final float LOAD_FACTOR = 0.6f;

	/**
	 * Size of a single index cache entry in bytes.
	 */
	private static final int SIZE_OF_INDEX_BLOCK = BYTES_PER_INDEX_ENTRY * INDEX_ENTRIES_PER_CACHE_BLOCK;

	/**
	 * Per-call scratch state lives in fields, so each instance must serve only one getIndexEntry
	 * call at a time.
	 */
	private int addressInIndexBlock;
	private byte[] indexBlock;
	private long indexBlockNumber;
	private OldIndexCacheEntryKey indexCacheEntryKey;

	/**
	 * The map file from which the index blocks should be read.
	 */
	private IRandomAccessFile inputFile;

	/**
	 * Cache data structure which maps index cache entries to byte buffers containing the index entries.
	 */
	private LinkedHashMap<OldIndexCacheEntryKey, byte[]> map;

	/**
	 * Creates an index cache for a map file.
	 *
	 * @param inputFile       the map file to read the index data from.
	 * @param indexCacheSize  the maximum number of index blocks kept in the cache.
	 */
	MapDatabaseIndexCache(IRandomAccessFile inputFile, int indexCacheSize) {
		super();
		// Zero is allowed: every put is then evicted at once, and every lookup reads the file.
		if (indexCacheSize < 0) {
			throw new IllegalArgumentException();
		}

		this.inputFile = inputFile;
		this.map = createMap(indexCacheSize);
	}

	/**
	 * Destroys the cache entries.
	 */
	void destroy() {
		this.inputFile = null;
		if (this.map != null) {
			this.map.clear();
			this.map = null;
		}
	}

	/**
	 * Returns the index entry of a block from the cache or the disk.
	 *
	 * @param mapFileParameters the map file parameters of the map.
	 * @param blockNumber       the number of the index entry.
	 * @return the index entry or -1 if the index entry could not be found.
	 */
	long getIndexEntry(MapFileParameters mapFileParameters, long blockNumber) {

		try {
			if (blockNumber >= mapFileParameters.numberOfBlocks) {
				// this element is not covered in the file
				return -1;
			}

			// Example: block 300 is in cache block 2 at entry 300 % 128 = 44, which is byte 220 of
			// the 640-byte block.
			indexBlockNumber = blockNumber / INDEX_ENTRIES_PER_CACHE_BLOCK;
			indexCacheEntryKey = new OldIndexCacheEntryKey(mapFileParameters, indexBlockNumber);

			indexBlock = this.map.get(indexCacheEntryKey);
			if (indexBlock == null) {
				// the index block is not in the cache, load it from the file
				indexBlock = new byte[SIZE_OF_INDEX_BLOCK];
				// File offset = indexStartAddress + cache block number * 640.
				this.inputFile.seek(mapFileParameters.indexStartAddress
						+ (indexBlockNumber * SIZE_OF_INDEX_BLOCK));
				// A short read returns -1 without caching the block, so the next call retries the
				// file.
				if (this.inputFile.read(indexBlock, 0, SIZE_OF_INDEX_BLOCK) != SIZE_OF_INDEX_BLOCK) {
					OldLogger.d("reading the current index block has failed");
					return -1;
				}
				this.map.put(indexCacheEntryKey, indexBlock);
			}

			long translatedBlockNumber = blockNumber % INDEX_ENTRIES_PER_CACHE_BLOCK;
			addressInIndexBlock = (int) (translatedBlockNumber * BYTES_PER_INDEX_ENTRY);

			return Deserializer.getFiveBytesLong(indexBlock, addressInIndexBlock);
		} catch (Exception e) {
			OldLogger.e(e);
			return -1;
		}
	}

	/**
	 * Access order (true) makes get() move an entry to the newest position. removeEldestEntry then
	 * drops the least recently used entry once size exceeds the capacity. The initial capacity is
	 * divided by the load factor so the map does not rehash before it is full, e.g. 64 gives 64 /
	 * 0.6 + 2 = 108.
	 */
	private LinkedHashMap<OldIndexCacheEntryKey, byte[]> createMap(final int initialCapacity) {
		return new LinkedHashMap<OldIndexCacheEntryKey, byte[]>(
				(int) (initialCapacity / LOAD_FACTOR) + 2, LOAD_FACTOR, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<OldIndexCacheEntryKey, byte[]> eldest) {
				return size() > initialCapacity;
			}
		};
	}
}
