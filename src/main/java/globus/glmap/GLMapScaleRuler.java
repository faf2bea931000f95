package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Object for displaying ruler at scene.
 */
@SuppressWarnings("unused")
public class GLMapScaleRuler extends GLMapDrawObject
{
    /**
     * Create scale ruler.
     */
    public GLMapScaleRuler(int drawIndex) { super(create(drawIndex)); }

    /**
     * This returns the native handle that the GLMapDrawObject constructor takes.
     */
    private static native long create(int drawIndex);

    @Override
    protected native long getDisposeFunction();

    /**
     * Sets relative to parent object position and scale
     * @param originX   the origin x
     * @param originY   the origin y
     * @param width     the width
     * @param height    the height
     */
    public native void setPlacement(@GeoCoordPixel int originX, @GeoCoordPixel int originY, @GeoCoordPixel int width, double height);
    /**
     * bottomText may be null.
     */
    public native void setBottomText(@Nullable String bottomText);
    /**
     * x and y are pixel coordinates, as the annotations mark, and are tested against the bottom
     * text only.
     */
    public native boolean hitTestBottomText(@GeoCoordPixel float x, @GeoCoordPixel float y);
    public native void setBottomTextStyle(@NonNull GLMapVectorStyle bottomTextStyle);
}
