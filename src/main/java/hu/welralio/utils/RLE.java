/*
 * Static native entry points that write, read and size files by path.
 */
package hu.welralio.utils;

public class RLE
{
	
	public static native void write(String path, byte[] data, int length);
	public static native int read(String path, byte[] result);
	public static native int size(String path);
	
}
