package hu.welralio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CopyMoveFile
{
	
	/**
	 * Copies src over dest. A partly written dest is deleted on failure.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			boolean ok = false;
			try {
				byte[] buf = new byte[65536];
				int len;
				while((len = in.read(buf)) > 0) out.write(buf, 0, len);
				ok = true;
			} finally {
				out.close();
				if(!ok) dest.delete();
			}
		} finally {
			in.close();
		}
	}
	
	/**
	 * Moves src to dest, replacing dest. Renames when it can (same file system), otherwise copies
	 * and deletes src. Returns null on success and the exception on failure.
	 */
	public static Exception moveFile(File src, File dest) {
		try {
			if(!src.isFile()) throw new FileNotFoundException(src.getPath());
			if(src.getAbsoluteFile().equals(dest.getAbsoluteFile())) return null;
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
