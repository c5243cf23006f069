/*
 * A stream wrapper that counts the bytes actually delivered by both read methods. The -1 returned
 * at end of stream is never added, and bytesRead can be polled while reading goes on.
 */
package hu.welralio.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it, for download progress.
 */
public class LoggingInputStream extends FilterInputStream
{
	
	private long bytesRead = 0;
	
	public LoggingInputStream(InputStream in) {
		super(in);
	}
	
	public long bytesRead() { return bytesRead; }
	
	@Override
	public int read() throws IOException {
		int b = super.read();
		if(b >= 0) bytesRead ++;
		return b;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if(n > 0) bytesRead += n;
		return n;
	}
	
}
