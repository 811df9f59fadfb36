package com.kk.notifications.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Tells whether a notification's small icon is grayscale (the white-on-transparent status bar
 * style), which the list draws on a grey square so that it can be seen.
 */
public class NotificationColorUtil {
	private static NotificationColorUtil mInstance = null;

	public static NotificationColorUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NotificationColorUtil();
		}
		return mInstance;
	}

	/**
	 * True when every pixel that is not fully transparent is a grey (red, green and blue equal);
	 * false for a coloured icon and for null.
	 */
	public boolean isGrayscaleIcon(Drawable drawable) {
		if (drawable == null) {
			return false;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
					Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.alpha(pixel) != 0
						&& (Color.red(pixel) != Color.green(pixel) || Color.green(pixel) != Color.blue(pixel))) {
					return false;
				}
			}
		}
		return true;
	}
}
