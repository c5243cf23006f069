/*
 * Detects the format version of a map file and whether it must be read through the compressed
 * reader. The constructor compares the first 20 bytes with the plain header text and opens the
 * file with the matching reader. It then reads a four-byte integer at offset 24. Any failure, or a
 * version other than 2 or 3, leaves version at -1.
 */
package hu.welralio.mapsforgeintf;

import hu.welralio.utils.ArrayUtils;
import hu.welralio.utils.IRandomAccessFile;
import hu.welralio.utils.MyRandomAccessFile;
import hu.welralio.utils.RAAReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MapFileVersion {
    public int version;
    public boolean compressed;

    public MapFileVersion() {
        clear();
    }

    public MapFileVersion(File file) {
        clear();
        try {
            InputStream inputStream = new FileInputStream(file);
            try {
                byte[] fileId = new byte[20];
                int n = inputStream.read(fileId);
                // A short read or a different header marks the file as compressed; the text
                // comparison ignores case.
                compressed = n != fileId.length || !(new String(fileId)).equalsIgnoreCase("mapsforge binary osm");
            } finally {
                inputStream.close();
            }
            IRandomAccessFile randomAccessFile;
            if (compressed) {
                randomAccessFile = new RAAReader(file, 0);
            } else {
                randomAccessFile = new MyRandomAccessFile(file, "r");
            }
            try {
                randomAccessFile.seek(24);
                byte[] buf = new byte[4];
                int n = randomAccessFile.read(buf, 0, 4);
                if (n == 4) {
                    version = ArrayUtils.getInt(buf, 0);
                }
            } finally {
                randomAccessFile.close();
            }
        } catch (Exception ignored) {
        }
        if (version < 2 || version > 3) {   // only versions 2 and 3 are accepted
            version = -1;
        }
    }

    public void clear() {
        version = -1;
        compressed = false;
    }
}
