/*
 * Small string helpers for number parsing, data URLs, HTML entities, size formatting, joining and
 * reading a stream fully.
 */
package hu.welralio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class StringUtils
{
	
	public static double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch(Exception e) {
			// Retries with the comma read as a decimal point, so "3,14" gives 3.14; if that also
			// fails the exception reaches the caller.
			return Double.parseDouble(s.replace(',', '.'));
		}
	}
	
	public static String dataToUrl(String content, String type) {
		try {
			// URLEncoder uses form encoding, so spaces come out as '+' rather than "%20".
			return "data:" + type + ";charset=UTF-8," + URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "data:" + type + ";charset=UTF-8," + URLEncoder.encode(content);
		}
	}
	
	public static boolean isEmptyOrNull(String s) {
		return s == null || "".equals(s);
	}
	
	public static String htmlEntities(String s) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i ++) {
			char c = s.charAt(i);
			// Characters 0 to 127 pass through unchanged. Anything else becomes a numeric entity,
			// so 'é' becomes "&#233;".
			if(c >= 0 && c < 128)
				sb.append(c);
			else
				sb.append("&#").append((int)c).append(';');
		}
		return sb.toString();
	}
	
	public static String capitalizeFirst(String s) {
		if(s.length() == 0) return s;
		return String.valueOf(Character.toUpperCase(s.charAt(0))) + s.substring(1);
	}
	
	public static String fileSizeToString(long bytes) {
		if(bytes < 1024) {
			return bytes + "B";
		}
		if(bytes < 1048576) {
			// Two decimals in the default locale, so 1536 gives "1.50KB", or "1,50KB" where a
			// comma is the decimal separator.
			return String.format(Locale.getDefault(), "%.2fKB", bytes / 1024.0);
		}
		if(bytes < 1073741824) {
			return String.format(Locale.getDefault(), "%.2fMB", bytes / 1048576.0);
		}
		return String.format(Locale.getDefault(), "%.2fGB", bytes / 1073741824.0);
	}
	
	public static String join(String delim, String[] parts) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// The delimiter goes only between parts, so an empty array gives "" and {"a","b"} gives
		// "a,b".
		for(String part : parts) {
			if(!first) sb.append(delim);
			sb.append(part);
			first = false;
		}
		return sb.toString();
	}
	
	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n = 0;
		while((n = is.read(buffer)) > 0) baos.write(buffer, 0, n);
		return baos.toByteArray();
	}
	
}
