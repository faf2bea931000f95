/*
 * Wraps a native object pointer and reads icon name, tint and scale plus text, details text and
 * details description through native getters.
 */
package globus.glmap;

import androidx.annotation.ColorInt;

public class GLMapDrawAttributes extends GLNativeObject {

    GLMapDrawAttributes(long objPtr) {
        super(objPtr);
    }

    @Override
    protected native long getDisposeFunction();

    public native GLMapValue getIconName();

    @ColorInt
    public native int getIconTint();

    public native float getIconScale();

    public native GLMapValue getText();

    public native GLMapValue getDetailsText();

    public native GLMapValue getDetailsDescription();

}
