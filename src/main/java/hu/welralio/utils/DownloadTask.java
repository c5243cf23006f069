package hu.welralio.utils;

import java.io.File;
import java.util.regex.Pattern;

/**
 * One file for FileDownload: the URLs are mirrors of the same content, tried in order.
 */
public class DownloadTask
{
	
	public final String[] urls;
	public final File filename;
	/**
	 * A failed optional task does not fail the whole download.
	 */
	public boolean optional = false;
	/**
	 * When set, the downloaded text must contain a match, or the file is not kept.
	 */
	public Pattern validityRegex = null;
	
	public DownloadTask(String[] urls, File filename) {
		this.urls = urls;
		this.filename = filename;
	}
	
}
