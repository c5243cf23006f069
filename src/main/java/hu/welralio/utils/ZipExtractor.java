/*
 * Extracts the files of a zip archive whose paths match a regular expression into a folder. Each
 * entry name is normalised, filtered by the pattern and checked to stay inside the output folder
 * before it is written.
 */
package hu.welralio.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
	
	/**
	 * Walks up the canonical path of the file, at most 64 levels, looking for the canonical
	 * folder.
	 */
	private static boolean fileInFolder(File file, File folder) throws IOException {
		// canonical paths so that ".." components cannot escape the folder
		File f = file.getCanonicalFile();
		File canonicalFolder = folder.getCanonicalFile();
		for(int i = 0; i < 64; i ++) {
			if(f == null) return false;
			if(f.equals(canonicalFolder)) return true;
			f = f.getParentFile();
		}
		return false;
	}
	
	public static void extract(File file, String pattern, File outputFolder) throws IOException {
		if(!outputFolder.isDirectory()) outputFolder.mkdirs();
		// find() is used, so the pattern may match any part of the path, for example "\\.png$"
		// picks every PNG file.
		Pattern p = Pattern.compile(pattern);
		FileInputStream fis = new FileInputStream(file);
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			try {
				byte[] buffer = new byte[65536];
				for(ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
					// Backslashes become slashes, entries ending in a slash are taken as
					// directories and skipped, and a leading slash is removed so the entry stays
					// relative.
					String name = entry.getName().replace('\\', '/');
					if(name.endsWith("/")) continue;
					if(name.startsWith("/")) name = name.substring(1);
					Matcher m = p.matcher(name);
					if(!m.find()) continue;
					File outputFile = new File(outputFolder, name);
					// Entries that would land outside the output folder are skipped without an
					// error.
					if(!fileInFolder(outputFile, outputFolder)) continue;
					outputFile.getParentFile().mkdirs();
					// An existing file with the same name is overwritten.
					FileOutputStream fos = new FileOutputStream(outputFile);
					try {
						for(int r; (r = zis.read(buffer, 0, buffer.length)) != -1; ) {
							fos.write(buffer, 0, r);
						}
						fos.flush();
					} finally {
						fos.close();
					}
				}
			} finally {
				zis.close();
			}
		} finally {
			fis.close();
		}
	}

}
