/*
 * Draws a bitmap scaled to fit the view while keeping its aspect ratio, centred, with filtering
 * and anti-aliasing off so each source pixel becomes a sharp block; setBitmap stores the bitmap
 * and requests a redraw.
 */
package hu.welralio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PixelatedImageView extends View
{
	private Bitmap bitmap;
	private Paint paint;
	
	public PixelatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}
	
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bitmap == null) return;
		// The paint is built once, on the first draw that has a bitmap, and reused on later draws.
		if(paint == null) {
			paint = new Paint();
			paint.setAntiAlias(false);
			paint.setFilterBitmap(false);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float scale = 1.0f;
		try {
			// The smaller of the two ratios makes the whole bitmap fit, so a 25x25 bitmap in a
			// 500x300 view gets min(20, 12) = 12 and is drawn at 300x300.
			scale = Math.min((float)getWidth() / w, (float)getHeight() / h);
		} catch (Exception e) {
		}
		float sw = w * scale;
		float sh = h * scale;
		// Half of the space left over goes on each side, so in that example x = 100 and y = 0.
		float x = (getWidth() - sw) * 0.5f;
		float y = (getHeight() - sh) * 0.5f;
		canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new RectF(x, y, x + sw, y + sh), paint);
	}
	
}
