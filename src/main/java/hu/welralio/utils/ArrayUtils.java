package hu.welralio.utils;

public abstract class ArrayUtils
{
	
	/**
	 * Reads 4 bytes at offset as a big-endian int, the byte order of map files.
	 */
	public static int getInt(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}
	
	/**
	 * Returns a new array of the given size holding the start of a; growing pads with zero chars.
	 */
	public static char[] resize(char[] a, int size) {
		char[] result = new char[size];
		System.arraycopy(a, 0, result, 0, Math.min(a.length, size));
		return result;
	}
	
}
