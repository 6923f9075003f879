// Test-side stand-in for YuvImage.compressToJpeg, which Robolectric leaves unimplemented: it
// really encodes the frame's luma plane as a grey JPEG through Bitmap.compress.
package com.branenia.spycamera;

import java.io.OutputStream;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Replaces only compressToJpeg; the rest of YuvImage stays Robolectric's.
 */
@Implements(YuvImage.class)
public class JpegYuvImage
{
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream)
    {
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++)
        {
            for (int x = 0; x < rect.width(); x++)
            {
                // Reads only the Y plane, the first width*height bytes. In a 320-wide frame with
                // the rect at 0,0, pixel x=5, y=2 is at 2*320+5=645.
                int luma = image.getYuvData()[(rect.top + y) * image.getWidth() + rect.left + x] & 0xff;
                pixels[y * rect.width() + x] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        }
        // Returns Bitmap.compress's result, so save keeps the file only when encoding succeeded.
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
