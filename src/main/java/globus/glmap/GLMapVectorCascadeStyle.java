package globus.glmap;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A collection of styles that vector data features should be rendered with.
 */
public class GLMapVectorCascadeStyle extends GLNativeObject
{
    static {
        GLMapManager.loadLibrary();
    }

    /**
     * Parses a single style string with a new parser on each call. The result is whatever finish()
     * returns, which may be null, so callers must check it.
     */
    @Nullable
    public static GLMapVectorCascadeStyle createStyle(@NonNull final String styleStr) {
        GLMapStyleParser parser = new GLMapStyleParser();
        parser.parseNextString(styleStr);
        return parser.finish();
    }

    GLMapVectorCascadeStyle(long nativePtr) {
        super(nativePtr);
    }

    @Override
    protected native long getDisposeFunction();

    /**
     * Sets a tint function.
     * @param tintFunction The <code>TintFunction</code> to be used to tint icons.
     * @param key A key that will be used by the native engine to identify the tint function.
     */
    public native void setTintFunction(@NonNull final TintFunction tintFunction, @NonNull final String key);

    /**
     * Returns the names of all the icons that this style refers to
     * @return List of all icon names in the style
     */
    @NonNull
    public native String[] getAllIconNames();

    /**
     * Computes an icon color from the original color and the icon's tint. The native engine finds
     * it by the key given to setTintFunction.
     */
    public interface TintFunction
    {
        /**
         * Returns the tint color to be used for the icon.
         * @param origColor The input color
         * @param iconColor The icon tint color
         */
        @ColorInt
        public int apply(@ColorInt int origColor, @ColorInt int iconColor);
    }
}
