package globus.glmap;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Java handle to a native track: a sequence of points, each with a color. The native object is
 * released through getDisposeFunction.
 */
public class GLMapTrackData extends GLNativeObject
{
    static {
        // Loads the native library before anything in this class runs, so that the native methods
        // below can be resolved.
        GLMapManager.loadLibrary();
    }

    /**
     * Wraps a pointer that native code has already created. No copy is made here.
     */
    GLMapTrackData(long ptr) {
        super(ptr);
    }

    /**
     * Creates a <code>GLMapTrackData</code> using a native callback to fill the data.
     *
     * @param cb The callback used to fill the chunk of native data.
     * @param pointCount The number of points in the underlying geometry.
     */
    public GLMapTrackData(@NonNull final PointsCallback cb, int pointCount) {
        // The native object is built before the superclass takes the pointer. pointCount is
        // declared non-negative. The callback's fillData receives a point index and a raw address,
        // which it fills through setPointData or setPointDataGeo.
        super(createWithCallback(cb, pointCount));
    }

    /**
     * Builds the track from raw byte chunks. The bytes are passed to native code as given, with no
     * checks on the Java side.
     */
    public GLMapTrackData(@NonNull final List<byte[]> data) {
        super(createWithData(data));
    }

    /**
     * Gives the native routine used to free this track's pointer.
     */
    @Override
    protected native long getDisposeFunction();

    /**
     * The total number of bytes used to hold the track data.
     *
     * @return The number of bytes.
     */
    public native int getByteCount();

    /**
     * Calculates the bounding box of the all points contained within the track.
     *
     * @return The bounding box.
     */
    @NonNull
    public native GLMapBBox getBBox();

    /**
     * Calculates the length of the track.
     *
     * @return The length of the track.
     */
    public native double calculateLength();

    /**
     * Resamples the track data.
     *
     * @param step The sampling parameters.
     * @return The sampled data.
     */
    @NonNull
    public native double[] sample(@NonNull final double[] step);

    /**
     * Creates a new <code>GLMapTrackData</code> which includes the current track
     * together with an appended point based on <code>x</code> and <code>y</code> parameters.
     *
     * @param x The x map coordinate
     * @param y The y map coordinate
     * @param color The color to be used for this point
     * @param preserveDuplicatePoints When <code>true</code> it will preserve
     *                                multiple repeat instances of the new point.
     * @return An instance of <code>GLMapTrackData</code>
     */
    @NonNull
    public native GLMapTrackData copyTrackAndAddPoint(
            @FloatRange(from = 0.0, to = 1.073741824E09) double x,
            @FloatRange(from = 0.0, to = 1.073741824E09) double y,
            int color,
            boolean preserveDuplicatePoints);

    /**
     * Creates a new <code>GLMapTrackData</code> which includes the current track
     * together with an appended point based on the latitude <code>lat</code> and longitude
     * <code>lon</code> parameters.
     *
     * @param lat                     The latitude of the new point
     * @param lon                     The longitude of the new point
     * @param color                   The color of the new point
     * @param preserveDuplicatePoints When <code>true</code> it will preserve multiple repeat
     *                                instances of the new point.
     * @return An instance of <code>GLMapTrackData</code>
     */
    @NonNull
    public native GLMapTrackData copyTrackAndAddGeoPoint(
            @FloatRange(from = -90, to = 90) double lat,
            @FloatRange(from = -180, to = 180) double lon,
            int color,
            boolean preserveDuplicatePoints);

    /**
     * Attempts to find a point on the track that is closest to <code>point</code>,
     * and within <code>maxDistance</code>, if any.
     *
     * @param view The map view to be used for the comparison.
     * @param point The point that will be used to calculate the distance to points on the track.
     * @param maxDistance The maximum distance allowed between the point and the track.
     *
     * @return A <code>MapPoint</code> or null if no matching point was found.
     */
    @Nullable
    public native MapPoint findNearestPoint(@NonNull GLMapViewRenderer view,
                                            @NonNull MapPoint point,
                                            @FloatRange(from = 0) double maxDistance);

    /**
     * Gets the point located at the given distance along the track.
     *
     * @param distance The distance along the track.
     * @return The point at that distance
     */
    @NonNull
    public native MapPoint pointAtLineDistance(@FloatRange(from = 0) double distance);

    /**
     * Finds the distance along the track to the point closest to <code>at</code>.
     *
     * @param at The point to locate
     * @param prev The previous track coordinate
     * @param result A non-negative distance value
     * @return The distance along the line
     */
    public native double lineDistanceToPoint(@NonNull MapPoint at,
                                             @Nullable MapPoint prev,
                                             @FloatRange(from = 0) double result);

    /**
     * Both factories return a raw native pointer, and the constructors above hand it straight to
     * the superclass. The x and y ranges on copyTrackAndAddPoint run from 0 to 1.073741824E09,
     * which is 2^30 map units.
     */
    private native static long createWithCallback(@NonNull final PointsCallback cb, @IntRange(from = 0) int pointCount);
    private native static long createWithData(@NonNull final List<byte[]> data);

    /**
     * Provides point data for track rendering.
     */
    public interface PointsCallback
    {
        /**
         * Writes the data of a point.
         *
         * @param i     The index of the point
         * @param ptr   The location to where the point data needs to be written
         */
        void fillData(int i, long ptr);
    }

    /**
     * Writes the point data
     * @param ptr Pointer to the point object
     * @param x The x coordinate of the point
     * @param y The y coordinate of the point
     * @param color The color of the point
     */
    public static native void setPointData(long ptr, int x, int y, int color);

    /**
     * Writes the point data
     * @param ptr Pointer to the point object
     * @param lat The latitude of the point
     * @param lon The longitude of the point
     * @param color The color of the point
     */
    public static native void setPointDataGeo(
            long ptr,
            @FloatRange(from = -90, to = 90) double lat,
            @FloatRange(from = -180, to = 180) double lon,
            @ColorInt int color);
}
