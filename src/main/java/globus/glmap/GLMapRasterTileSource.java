/*
 * Creates a native raster tile source from an optional storage file and forwards tile, cache and
 * display settings to native code. The constructor passes the handle from create to the
 * superclass, rejects a zero id, and only then runs native init.
 */
package globus.glmap;

import android.graphics.Bitmap;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Raster tiles source.
 */
public class GLMapRasterTileSource extends GLNativeObject implements GLMapTileSource
{
    public GLMapRasterTileSource(@Nullable GLMapStorageFile storageFile) throws OutOfMemoryError
    {
        super(create(storageFile));
        // A zero id means the native side produced no object, so throwing here keeps init from
        // running on it.
        if (id == 0) {
            throw new OutOfMemoryError();
        }
        init();
    }

    private static native long create(@Nullable GLMapStorageFile storageFile);

    @Override
    protected native long getDisposeFunction();

    /**
     * Attaching and detaching need no Java-side work for this source, so both hooks are empty.
     */
    @Override
    public void willAttach(@NonNull GLMapViewRenderer mapView)
    {
    }

    @Override
    public void willDetach(@NonNull GLMapViewRenderer mapView)
    {
    }

    public native void setTileRefreshTimeInterval(long timeInterval);

    public native void dropCache();

    public native long cacheSize();

    public native void setValidZoomMask(int mask);

    public native void setTileSize(@IntRange(from = 1) int size);

    public native int getTileSize();

    public native void setAttributionText(@NonNull String text);

    public native void setOverzoom(boolean overzoom);

    public native void setOpacity(float opacity);

    public native float getOpacity();

    private native void init();

    /**
     * Returns null for every tile position; no URL is built here.
     */
    @Nullable
    public String urlForTilePos(int x, int y, int zoom)
    {
        return null;
    }

    @Nullable
    public Bitmap bitmapForTilePos(int x, int y, int zoom)
    {
        return null;
    }

    static {
        // Class initialization loads the native library before any native method of this class can
        // run.
        GLMapManager.loadLibrary();
    }
}
