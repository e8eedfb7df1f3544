/*
 * Turns an image file into a bitmap sized for the screen, and a bitmap into JPEG bytes. Loading
 * first reads only the bounds, then picks a power-of-two sample size from them and the display
 * metrics. It decodes once with that size and rotates if asked. Running out of memory in the
 * decode gives null, and in the rotation gives the bitmap unrotated.
 */
package common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.mivabex.tang.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片解码与编码
 */
public class ImageUtils {

    /**
     * Decodes the file, halving it while either side is larger than the longer side of the screen,
     * then turns it by degree (clockwise) when degree is not 0. Returns null when the file cannot be
     * decoded or memory runs out.
     */
    public static Bitmap loadBitmapWithSizeCheck(File file, int degree) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled, and
        // they stay at or below 0 when the file cannot be decoded.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int maxSize = Math.max(MainApplication.getContext().getResources().getDisplayMetrics().widthPixels,
                MainApplication.getContext().getResources().getDisplayMetrics().heightPixels);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        int sampleSize = 1;
        // Example: a 4000x3000 photo on a 1080x1920 screen (maxSize 1920) halves to 2000x1500 and
        // then to 1000x750, so sampleSize is 4.
        while (width > maxSize || height > maxSize) {
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        if (bitmap != null && degree % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            try {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may hand back the same object, and recycling it then would destroy
                // the result.
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            } catch (OutOfMemoryError e) {
                // The decoded bitmap is kept and returned unrotated.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * The bitmap encoded as JPEG at quality 100; null for a null bitmap.
     */
    public static byte[] getBitmapBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
