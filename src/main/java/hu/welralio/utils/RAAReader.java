/*
 * Wraps a native reader behind IRandomAccessFile; every method except the constructor and finalize
 * is native.
 */
package hu.welralio.utils;

import android.util.Log;

import java.io.File;

public class RAAReader implements IRandomAccessFile
{
    
    /**
     * Not assigned in Java; finalize treats any non-zero value as a reader that is still open.
     */
    private long handle;
    
    public RAAReader(File file, int bufferSize) {
        init(file.getAbsolutePath(), bufferSize);
    }
    
    @Override
    protected void finalize() {
        // Closes a reader that was never closed and logs it, so callers should call close
        // themselves.
        if(handle != 0) {
            close();
            Log.e("RAAReader", "close() was not called");
        }
    }
    
    private native void init(String path, int bufferSize);
    
    @Override
    public native void seek(long position);
    @Override
    public native int read(byte[] output, int offset, int maxLength);
    @Override
    public native int length();
    @Override
    public native void close();
    
}
