/*
 * Implements IRandomAccessFile over java.io.RandomAccessFile, turning every I/O exception into a
 * neutral result: 0 from length and read, nothing done by seek and close.
 */
package hu.welralio.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class MyRandomAccessFile implements IRandomAccessFile {

	private RandomAccessFile randomAccessFile;

	/**
	 * The mode is a RandomAccessFile mode string such as "r" or "rw"; a file that cannot be opened
	 * throws FileNotFoundException.
	 */
	public MyRandomAccessFile(File file, String mode) throws FileNotFoundException {
		randomAccessFile = new RandomAccessFile(file.getAbsolutePath(), mode);
	}

	@Override
	public int length() {
		try {
			return (int)randomAccessFile.length();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void seek(long pos) {
		try {
			randomAccessFile.seek(pos);
		} catch (Exception e) { }
	}

	@Override
	public int read(byte[] b, int boffs, int size) {
		try {
			// Returns -1 at end of file, as RandomAccessFile does, but 0 when the read throws.
			return randomAccessFile.read(b, boffs, size);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void close() {
		try {
			randomAccessFile.close();
		} catch (Exception e) { }
	}

}
