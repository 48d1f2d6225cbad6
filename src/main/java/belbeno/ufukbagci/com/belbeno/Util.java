/*
 * Turns any drawable into a bitmap and repaints a bitmap's visible shape in a single colour, so a
 * flashlight image can be drawn in whichever colour is chosen. The two helpers chain:
 * convertDrawableToBitmap gives the bitmap that changeImageColor copies and tints, which leaves
 * its input unchanged.
 */
package belbeno.ufukbagci.com.belbeno;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Bitmap helpers for tinting the flashlight image. */
public class Util {

    public static Bitmap convertDrawableToBitmap(Drawable drawable) {
        // A BitmapDrawable already holds a bitmap, so that bitmap is returned as it is and nothing
        // new is allocated.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Any other drawable is rendered onto a new canvas at its intrinsic size, which must be
        // above zero for createBitmap to succeed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Paints the shape (the non-transparent pixels) in the given ARGB colour; transparent stays so.
    public static Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps each source pixel's alpha and replaces its colour. A fully opaque pixel
        // comes out exactly in the given colour, and a pixel with alpha 0 stays 0.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(sourceBitmap, 0, 0, paint);
        return result;
    }
}
