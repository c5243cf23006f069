/*
 * Wraps a native search index identified by a long handle, where 0 means no index is held. load
 * builds the index on a background thread. Searches block until that load finishes, then add a
 * reference with addRef before the native call and remove it afterwards. close and a later load
 * release the held reference. A load that finishes after its owner was closed, reloaded or
 * collected releases its own new handle instead of installing it.
 */
package hu.welralio.humap.model;

import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapIndex
{
    public MapIndex()
    {
    }

    /**
     * volatile so that loaded() sees a handle installed by the load thread without taking the
     * lock.
     */
    protected volatile long handle;

    /**
     * close runs first, so the previous index is released and any pending load is orphaned before
     * the new thread starts.
     */
    public void load(File fileName)
    {
        close();
        synchronized (this)
        {
            loadThread = new LoadThread(new LoadThreadRunnable(this, fileName));
            loadThread.start();
        }
    }

    /**
     * A local copy is taken because the load thread sets the field to null when it finishes.
     */
    protected void waitUntilLoaded()
    {
        LoadThread lt = loadThread;
        if (lt != null)
            try { lt.join(); } catch (InterruptedException e) { }
    }

    private static class LoadThreadRunnable implements Runnable
    {
        public LoadThreadRunnable(MapIndex parent, File fileName)
        { this.parent = new WeakReference<>(parent); this.fileName = fileName; }

        @Override
        public void run()
        {
            // This takes a long time
            long newHandle = indexCreate(fileName.getAbsolutePath());

            MapIndex parent = null;
            synchronized (this)
            {
                if (this.parent != null) parent = this.parent.get();
            }

            // If parent is already destroyed, or was closed or loaded again since, remove newly
            // allocated index
            if (parent != null)
            {
                synchronized (parent)
                {
                    // The handle is installed only if this runnable still belongs to the current
                    // load. A close or newer load has replaced or cleared loadThread, and the
                    // handle is then released.
                    if (parent.loadThread != null && parent.loadThread.runnable == this)
                    {
                        parent.handle = newHandle;
                        parent.loadThread = null;
                    }
                    else
                        addRef(newHandle, -1);
                }
            }
            else
                addRef(newHandle, -1);

        }

        public synchronized void clearParent()
        { parent = null; }

        private WeakReference<MapIndex> parent;
        private final File fileName;
    }

    private static class LoadThread extends Thread
    {
        public LoadThread(LoadThreadRunnable target)
        { super(target); runnable = target; }

        public void clearParent()
        { if (runnable != null) runnable.clearParent(); }

        private final LoadThreadRunnable runnable;
    }

    private LoadThread loadThread;

    /**
     * Returns false while a load is still running.
     */
    public boolean loaded()
    { return handle != 0; }

    public int getVersion()
    {
        waitUntilLoaded();
        synchronized (this)
        {
            // -1 means no index is available.
            return (handle == 0) ? -1 : indexGetVersion(handle);
        }
    }

    public void close()
    {
        synchronized (this)
        {
            if (loadThread != null)
            {
                loadThread.clearParent();
                loadThread = null;
            }
            addRef(handle, -1);
            handle = 0;
        }
    }

    protected static native long indexCreate(String fileName);
    protected static native int indexGetVersion(long index);
    protected static native Object indexTextSearch(long index, double latitude, double longitude, String text, int numResults);
    protected static native Object indexNearbyPlaceSearch(long index, double latitude, double longitude, Object resultTypes, int numResults);
    public static native double differenceScore(double lat1, double lon1, double lat2, double lon2, String userInput, String foundText);
    protected static native long addRef(long index, int delta);

    @Override
    protected void finalize()
    {
        if (handle == 0) return;
        close();
        Log.e("HuMap", "Map index was not closed properly");
    }

    /**
     * waitUntilLoaded ensures the handle from a pending load is used. The stored handle then takes
     * the value returned by addRef after the +1.
     */
    protected long acquireHandle()
    {
        waitUntilLoaded();
        synchronized (this)
        {
            handle = addRef(handle, 1);
            return handle;
        }
    }

    /**
     * The parameter is the handle from acquireHandle. The stored field is updated only if no load
     * or close has replaced it in the meantime, so a new index's handle is never overwritten.
     */
    protected void releaseHandle(long handle)
    {
        synchronized (this)
        {
            boolean same = handle == this.handle; // the stored handle is only updated if it was not replaced meanwhile
            long r = addRef(handle, -1);
            if (same) this.handle = r;
        }
    }

    public ArrayList textSearch(double latitude, double longitude, String text, int numResults)
    {
        final long h = acquireHandle();
        // The native result is cast to a raw ArrayList, and its element type depends on the native
        // side.
        ArrayList result = (ArrayList) indexTextSearch(h, latitude, longitude, text, numResults);
        releaseHandle(h);
        return result;
    }

    public ArrayList nearbyPlaceSearch(double latitude, double longitude, ArrayList<String> resultTypes, int numResults)
    {
        final long h = acquireHandle();
        ArrayList result = (ArrayList) indexNearbyPlaceSearch(h, latitude, longitude, resultTypes, numResults);
        releaseHandle(h);
        return result;
    }

    /**
     * Maps native error codes 0 to 3 to text, with any other code giving "unknown error".
     */
    public static String getErrorString(int id)
    {
        String r;
        switch (id)
        {
            case 0: r = "no error"; break;
            case 1: r = "cannot open file"; break;
            case 2: r = "cannot read from file"; break;
            case 3: r = "index file has an unknown version"; break;
            default: r = "unknown error"; break;
        }
        return "Error: " + r;
    }
}
