/*
 * Turns text into a QR code bitmap using ZXing, colouring set modules with one colour and clear
 * modules with the other.
 */
package hu.welralio.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

public class QRCodeUtils
{
	
	public static Bitmap encode(String content, int foreColor, int backColor, Map<EncodeHintType, ?> hints) {
		try {
			// With a requested size of 0x0 the matrix comes back at its natural size, one pixel
			// per module, so any scaling is left to the view that shows it.
			BitMatrix result = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];
			for(int y = 0, n = 0; y < height; y ++)
				for(int x = 0; x < width; x ++)
					pixels[n ++] = result.get(x, y) ? foreColor : backColor;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch(Exception e) {
			// Any failure, including content that cannot be encoded, yields null instead of an
			// exception.
			return null;
		}
	}
	
}
