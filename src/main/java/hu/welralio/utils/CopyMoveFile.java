package hu.welralio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CopyMoveFile
{
	
	/**
	 * Copies src over dest.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			byte[] buf = new byte[65536];
			int len;
			while((len = in.read(buf)) > 0) out.write(buf, 0, len);
		}
	}
	
	/**
	 * Moves src to dest, replacing dest. Renames when it can (same file system), otherwise copies
	 * and deletes src. Returns null on success and the exception on failure.
	 */
	public static Exception moveFile(File src, File dest) {
		try {
			// renameTo does not replace an existing file everywhere, so dest goes first.
			if(dest.exists() && !dest.delete()) throw new IOException("Cannot delete " + dest);
			if(!src.renameTo(dest)) {
				copyFile(src, dest);
				if(!src.delete()) throw new IOException("Cannot delete " + src);
			}
			return null;
		} catch(Exception e) {
			return e;
		}
	}
	
}
