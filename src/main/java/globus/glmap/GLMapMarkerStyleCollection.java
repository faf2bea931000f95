package globus.glmap;

import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Class stores collection of markers' styles and works with styles, connected with markers.
 */
@SuppressWarnings("unused")
public class GLMapMarkerStyleCollection extends GLNativeObject
{
    /**
     * Instantiates a new Gl map marker style collection.
     */
    public GLMapMarkerStyleCollection()
    {
        super(create());
    }

    @Override
    protected native long getDisposeFunction();

    static native long create();

    /**
     * Add marker style with images and optional text style.
     *
     * @param images    the images
     * @param textStyle text style for displaying text.
     * @param offset    text offset
     * @return index of the added style
     */
    public native int addStyle(@NonNull GLMapMarkerImage[] images, @Nullable GLMapVectorStyle textStyle, @Nullable Point offset);

    public int addStyle(@NonNull GLMapMarkerImage[] images)
    {
        // These overloads all funnel into the native addStyle. Without a text style, the text
        // style and offset are passed as null.
        return addStyle(images, null, null);
    }

    public int addStyle(@NonNull GLMapMarkerImage image)
    {
        // A single image is wrapped in a one-element array.
        return addStyle(new GLMapMarkerImage[]{image});
    }

    public int addStyle(@NonNull GLMapMarkerImage image, @NonNull GLMapVectorStyle textStyle, @NonNull Point offset)
    {
        return addStyle(new GLMapMarkerImage[]{image}, textStyle, offset);
    }

    public native void setStyleName(int idx, @NonNull String name);

    public native void setDataCallback(@NonNull GLMapMarkerStyleCollectionDataCallback callback);

    public static native void setMarkerStyle(long marker, int styleIdx);

    public static native void setMarkerText(long marker, @NonNull String text, int styleIdx, @Nullable Point offset, @NonNull GLMapVectorStyle textStyle);

    /**
     * This guarantees the native library is loaded before create runs in the constructor.
     */
    static
    {
        GLMapManager.loadLibrary();
    }
}
