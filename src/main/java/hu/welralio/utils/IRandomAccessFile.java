package hu.welralio.utils;

/**
 * Random-access reader abstraction; its length is reported as an int.
 */
public interface IRandomAccessFile {

	public abstract int length();

	public abstract void seek(long pos);

	public void close();

    /** Reads size bytes to b at boffs position */
	public int read(byte[] b, int boffs, int size);

}
