/*
 * Loads image assets by file name into bitmaps, using a screen scale that is either given or
 * derived from the display density. SVG assets are read as bytes and rendered natively; other
 * formats are decoded and copied into a new ARGB_8888 bitmap. Any failure gives null.
 */
package globus.glmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

public class ImageManager {

    public float screenScale;

    @NonNull
    private final AssetManager assetManager;

    public ImageManager(@NonNull AssetManager assetManager, float screenScale) {
        this.assetManager = assetManager;
        this.screenScale = screenScale;
    }

    public ImageManager(@NonNull AssetManager assetManager, Display display) {
        this.assetManager = assetManager;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Doubling, rounding and halving snaps to the nearest half step: for example, a
        // scaledDensity of 2.625 gives round(5.25)=5, so 2.5.
        screenScale = Math.round(metrics.scaledDensity * 2.0f) / 2.0f; // round to one of 1.0, 1.5, 2.0, 2.5, etc.
        Log.w("ImageManager", String.format("Density %f (dpi=%d, scale=%f)", metrics.density, metrics.densityDpi, metrics.scaledDensity));
    }

    @Nullable
    public Bitmap open(@NonNull String fileName, float scaleForVector, int color) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);

        // The extension check ignores case. Other files go to BitmapFactory.
        if(extension.equalsIgnoreCase("svg")) {
            try {
                InputStream is = assetManager.open(fileName);
                // The buffer is sized from available() and filled by a single read.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();

                return renderSVG(buffer, screenScale, scaleForVector, color);
            } catch (Exception e) {
                Log.v("ImageManager", "svg loading failed:" + e.getMessage());
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                InputStream is = assetManager.open(fileName);
                Bitmap img = BitmapFactory.decodeStream(is);
                is.close();
                int w = img.getWidth();
                int h = img.getHeight();

                // Copying the pixels into a new ARGB_8888 bitmap fixes the pixel format whatever
                // the source used, so the decoded image can be freed.
                int[] pixels = new int[w * h];
                img.getPixels(pixels, 0, w, 0, 0, w, h);

                img.recycle(); // recycle asap
                return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                // A missing asset, or a null decode result failing on getWidth, lands here and
                // yields null.
                Log.v("ImageManager", "loading failed:" + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
    }

    @Nullable
    private native Bitmap renderSVG(byte[] data, float screenScale, float scale, int color);
}
