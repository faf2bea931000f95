/*
 * Wraps a value object that lives in native code, created from a string or from an existing native
 * pointer. Reading it as a string, a number or styled text, hashing and equality all go to native
 * methods.
 */
package globus.glmap;

import android.text.SpannableString;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapValue extends GLMapDrawObject
{
    private native static long create(String value);
    public GLMapValue(String value) {
        super(create(value));
    }

    private GLMapValue(long nativePtr) {
        super(nativePtr);
    }

    @Override protected native long getDisposeFunction();
    @Nullable public native String getString();
    public native float getNumber();
    @NonNull public native SpannableString getSpanned(Object fontSpanKey, Object newLineSpanRef, int maxLines);
    @Override public native int hashCode();
    /**
     * Any argument that is not a GLMapValue, null included, is unequal without a native call;
     * otherwise the comparison is left to nativeEquals.
     */
    @Override public boolean equals(@Nullable Object value){
        if (!(value instanceof GLMapValue))
            return false;
        return nativeEquals((GLMapValue)value);
    }
    private native boolean nativeEquals(GLMapValue rhs);
    @NonNull public native static String truncate(@NonNull String label, int maxWidth, int maxLines);
}
