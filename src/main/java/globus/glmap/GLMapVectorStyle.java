/*
 * Wraps a native style built from a style string, from an icon name plus a tint, or from a pointer
 * inside the package. Its getters read the icon, text and details values back from native code.
 */
package globus.glmap;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The class that defines style rules to be applied to various <code>GLMapVector</code>
 * geometries.
 */
public class GLMapVectorStyle extends GLNativeObject
{
    static {
        // Loads the native library before any native method of this class can run.
        GLMapManager.loadLibrary();
    }

    /**
     * Marked nullable, so callers must check the result, while createWithIconAndTint is marked
     * non-null.
     */
    @Nullable
    public static native GLMapVectorStyle createStyle(@NonNull String styleStr);

    @NonNull
    public static native GLMapVectorStyle createWithIconAndTint(@NonNull String iconName,
                                                                @ColorInt int tint);
    GLMapVectorStyle(long nativePtr) {
        super(nativePtr);
    }

    @Override
    protected native long getDisposeFunction();

    @Nullable
    public native GLMapVectorStyle getTextStyleSubset();

    public native GLMapValue getIconName();
    @ColorInt
    public native int getIconTint();
    public native float getIconScale();

    public native GLMapValue getText();
    public native GLMapValue getDetailsText();
    public native GLMapValue getDetailsDescription();
}
