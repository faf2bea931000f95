/*
 * Holds a native list of vector objects that is either created empty here or wrapped around an
 * existing native address. The list is read by index, searched by tag or by nearness to a point,
 * edited in place and split into clusters, and each of these steps runs in native code. Indexes
 * and the size are long values throughout.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapVectorObjectList extends GLNativeObject
{
    private GLMapVectorObjectList(long address) {
        super(address);
    }

    /**
     * The public constructor allocates a new native list through create, while the private
     * constructor only wraps an address that already exists.
     */
    public GLMapVectorObjectList() {
        super(create());
    }

    // ------ Create ---------------------------------------------------------------------------
    static native long create();

    @Override
    protected native long getDisposeFunction();

    // ------ Geometry -------------------------------------------------------------------------
    @NonNull
    public native GLMapBBox getBBox();

    @NonNull
    public native GLMapVectorObject[] toArray();
    public native long size();
    @NonNull
    public native GLMapVectorObject get(final long index);
    @Nullable
    public native GLMapVectorObject find(@NonNull final String key,
                                         @NonNull final String value);
    /**
     * Accepts null, and like size and get it works with long indexes rather than int.
     */
    public native long indexOf(@Nullable final GLMapVectorObject obj);
    /**
     * Takes both screen coordinates and a map search point with a radius, along with the renderer
     * those coordinates refer to.
     */
    @Nullable
    public native GLMapVectorObject findNearPoint(final long screenX,
                                                  final long screenY,
                                                  @NonNull final GLMapViewRenderer renderModel,
                                                  @NonNull final MapPoint searchPoint,
                                                  final double searchRadius);

    public native void insertObject(final long index, @NonNull final GLMapVectorObject obj);
    public native boolean addPoint(final long index, final double x, final double y);

    /**
     * Sets the x-y coordinates of a point in the collection.
     *
     * @param index The index of the point
     * @param x The x-coordinate
     * @param y The y-coordinate
     * @return <code>true</code> if found, <code>false</code> otherwise
     */
    public native boolean updatePoint(final long index, final double x, final double y);

    public native void remove(final long index);

    /**
     * A null value is allowed here; setObjectTagTruncated below takes the same width and line
     * limits that GLMapValue.truncate takes.
     */
    public native void setObjectTag(final long index,
                                    @NonNull final String key,
                                    @Nullable final String value);

    public native void setObjectTagTruncated(final long index,
                                             @NonNull final String key,
                                             @Nullable final String value,
                                             final int maxWidth,
                                             final int maxLines);

    /**
     * Returns an array of new lists rather than changing this one, with the grouping controlled by
     * the scale argument.
     */
    public native GLMapVectorObjectList[] cluster(double scale);
}
