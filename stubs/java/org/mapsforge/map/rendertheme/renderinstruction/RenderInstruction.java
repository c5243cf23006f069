/* Stand-in for the map renderer's RenderInstruction: loads a theme's placeholder icons; draws no map. */
package org.mapsforge.map.rendertheme.renderinstruction;

import android.graphics.Bitmap;

import hu.welralio.mapsforgeintf.BitmapUtils;

import java.io.IOException;

import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public final class RenderInstruction {
	private static final String REPLACE_ALL = "replaceAll=";

	/**
	 * Loads src + ".png" (e.g. "jar:symbols/pin?replaceAll=123456/ff0000") below relativePathPrefix,
	 * turns every pixel of the first colour (RRGGBB) into the second one, keeping its alpha, and
	 * scales the result to width x height times scale and percent / 100.
	 */
	public static AndroidBitmap createBitmap(AndroidGraphicFactory graphicFactory, float scale, String relativePathPrefix,
			String src, int width, int height, int percent) throws IOException {
		String query = null;
		int q = src.indexOf('?');
		if (q >= 0) {
			query = src.substring(q + 1);
			src = src.substring(0, q);
		}
		Bitmap bitmap = BitmapUtils.createBitmap(relativePathPrefix, src + ".png");
		if (bitmap == null) {
			throw new IOException("cannot decode " + src);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		if (query != null && query.startsWith(REPLACE_ALL)) {
			String[] colours = query.substring(REPLACE_ALL.length()).split("/");
			int from = Integer.parseInt(colours[0], 16);
			int to = Integer.parseInt(colours[1], 16);
			for (int i = 0; i < pixels.length; i++) {
				if ((pixels[i] & 0xffffff) == from) {
					pixels[i] = (pixels[i] & 0xff000000) | to;
				}
			}
		}
		// A new bitmap, so the one BitmapUtils caches stays as loaded.
		Bitmap result = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		float factor = scale * percent / 100f;
		int targetWidth = Math.max(1, Math.round((width > 0 ? width : w) * factor));
		int targetHeight = Math.max(1, Math.round((height > 0 ? height : h) * factor));
		return new AndroidBitmap(Bitmap.createScaledBitmap(result, targetWidth, targetHeight, true));
	}

	private RenderInstruction() {
	}
}
