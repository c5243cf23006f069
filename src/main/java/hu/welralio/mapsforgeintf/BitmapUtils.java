/*
 * Loads bitmaps from a source string that starts with "jar:" or "file:", resolved against a base
 * directory. Every decoded bitmap is kept in a static map keyed by base directory and source, so
 * later requests for the same pair return the same object. createBitmap checks the map, then opens
 * a stream through createInputStream, decodes it and stores the result. createBitmapShader wraps
 * that bitmap in a shader that repeats it in both directions. Every read and write of the map
 * synchronizes on the map itself.
 */
package hu.welralio.mapsforgeintf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class BitmapUtils {
    private static final String PREFIX_FILE = "file:";
    private static final String PREFIX_JAR = "jar:";
    /**
     * Shared by all threads and created once in the static block; each access locks on this map.
     */
    private static Map<String, Bitmap> cache;

    /**
     * A "jar:" source is looked up as a class-path resource, and a missing one gives
     * FileNotFoundException. A "file:" source is checked for existence, type and readability, and
     * fails with IllegalArgumentException. Any other prefix is rejected.
     */
    private static InputStream createInputStream(String baseDir, String source) throws FileNotFoundException {
        InputStream inputStream;
        if (source.startsWith(PREFIX_JAR)) {
            String resourceName = source.substring(PREFIX_JAR.length());
            resourceName = getAbsoluteName(baseDir, resourceName);
            inputStream = BitmapUtils.class.getResourceAsStream(resourceName);
            if (inputStream == null) {
                throw new FileNotFoundException("resource not found: " + resourceName);
            }
            return inputStream;
        } else if (source.startsWith(PREFIX_FILE)) {
            File bitmapFile = getFile(baseDir, source.substring(PREFIX_FILE.length()));
            if (!bitmapFile.exists()) {
                throw new IllegalArgumentException("file does not exist: " + bitmapFile);
            } else if (!bitmapFile.isFile()) {
                throw new IllegalArgumentException("not a file: " + bitmapFile);
            } else if (!bitmapFile.canRead()) {
                throw new IllegalArgumentException("cannot read file: " + bitmapFile);
            } else {
                return new FileInputStream(bitmapFile);
            }
        } else {
            throw new IllegalArgumentException("invalid bitmap source: " + source);
        }
    }

    /**
     * A leading slash keeps the name as it is; otherwise baseDir is joined by plain concatenation,
     * so baseDir needs its own trailing slash, e.g. "/res/" + "a.png" gives "/res/a.png".
     */
    private static String getAbsoluteName(String baseDir, String source) {
        if (source.charAt(0) == '/') {
            return source;
        } else {
            return baseDir + source;
        }
    }

    private static File getFile(String baseDir, String source) {
        if (source.charAt(0) == File.separatorChar) {
            return new File(source);
        }
        return new File(baseDir, source);
    }

    public static Bitmap createBitmap(String baseDir, String source) throws IOException {
        // A null or empty source means no bitmap and returns null before the cache is touched.
        if (source == null || source.length() == 0) {
            return null;
        }
        String cacheKey = baseDir + "???" + source;
        Bitmap result;
        synchronized (cache) {
            result = cache.get(cacheKey);
        }
        if (result != null) {
            return result;
        }
        InputStream inputStream = createInputStream(baseDir, source);
        result = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        synchronized (cache) {
            cache.put(cacheKey, result);
        }
        return result;
    }

    public static BitmapShader createBitmapShader(String baseDir, String source) throws IOException {
        Bitmap bitmap = createBitmap(baseDir, source);
        if (bitmap == null) {
            return null;
        }
        return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    private BitmapUtils() {
        throw new IllegalStateException();
    }

    static {
        cache = new HashMap<String, Bitmap>();
    }
}
