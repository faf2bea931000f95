package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * GLMapVectorObject corresponds to a geometric object with properties.
 */
public class GLMapVectorObject extends GLNativeObject implements GLMapTagsContainer
{
    static {
        // Loads the native library before any native method of this class is used.
        GLMapManager.loadLibrary();
    }

    /**
     * Private, so instances only come from the native factories and list accessors.
     */
    private GLMapVectorObject(long address) {
        super(address);
    }

    @Override
    protected native long getDisposeFunction();

    // ------ Equal ----------------------------------------------------------------------------
    private native boolean isEqual(GLMapVectorObject other);
    @Override
    public native int hashCode();
    @Override
    public boolean equals(@Nullable Object object) {
        // Compared in native code. Null and non-vector objects are never equal. hashCode is native
        // as well and must agree with isEqual.
        if (object instanceof GLMapVectorObject) {
            return isEqual((GLMapVectorObject) object);
        }

        return false;
    }

    /**
     * Accepts null.
     */
    public native int compare(@Nullable GLMapVectorObject other);

    // ------ Create ---------------------------------------------------------------------------
    public static native Object createFromGeoJSONOrError(@NonNull String geoJSON);
    /**
     * The native call returns either a GLMapVectorObjectList or an error object. A GLMapError's
     * message becomes the exception text. Any other result, including null, throws with
     * "NoMessage".
     */
    public static GLMapVectorObjectList createFromGeoJSONOrThrow(@NonNull String geoJSON) throws Exception {
        Object res = createFromGeoJSONOrError(geoJSON);
        if (res instanceof GLMapVectorObjectList)
            return (GLMapVectorObjectList) res;

        throw new Exception(res instanceof GLMapError
                ? ((GLMapError) res).message
                : "NoMessage");
    }

    @Nullable
    public static native Object createFromGeoJSONStreamOrError(@NonNull InputStream geoJSON);
    /**
     * Stream form of the same rule: only a GLMapVectorObjectList is returned, and every other
     * result throws.
     */
    @NonNull
    public static GLMapVectorObjectList createFromGeoJSONStreamOrThrow(@NonNull InputStream geoJSON) throws Exception {
        Object res = createFromGeoJSONStreamOrError(geoJSON);
        if (res instanceof GLMapVectorObjectList)
            return (GLMapVectorObjectList) res;

        throw new Exception(res instanceof GLMapError
                ? ((GLMapError) res).message
                : "NoMessage");
    }

    @NonNull
    public static native GLMapVectorObject createMultiline(@NonNull MapPoint[][] pp);
    @NonNull
    public static native GLMapVectorObject createMultilineGeo(@NonNull MapGeoPoint[][] pp);
    @NonNull
    public static native GLMapVectorObject createPoint(@NonNull MapPoint point);
    @NonNull
    public static native GLMapVectorObject createGeoPoint(@NonNull MapGeoPoint point);
    @NonNull
    public static native GLMapVectorObject createPolygon(@NonNull MapPoint[][] pp);
    @NonNull
    public static native GLMapVectorObject createPolygonGeo(@NonNull MapGeoPoint[][] pp);
    @NonNull
    public static native GLMapVectorObject createGeoLine(@NonNull MapGeoPoint start,
                                                         @NonNull MapGeoPoint end,
                                                         double vertMeters);
    // ------ Geometry -------------------------------------------------------------------------
    public native int getType();
    @NonNull
    public native MapPoint point();
    @NonNull
    public native GLMapBBox getBBox();

    /** Returns a version of the geometry serialized as a GeoJSON object. */
    @Nullable
    public native String asGeoJSON();

    /** Attempts to find the vertex which is within <code>maxDistMetersXY</code> of the nearest point, if any. */
    @Nullable
    public native MapPoint findNearestPoint(@NonNull GLMapViewRenderer renderModel,
                                            @NonNull MapPoint point,
                                            double maxDistMetersXY);
    // ------ Tags -----------------------------------------------------------------------------
    /**
     * Getter for key property. Always returns a single value for a key.  In
     * the case of a vector, when using this method only the first value will be
     * returned, be sure to use valuesForKey if you are dealing with tags that
     * have multiple values.
     *
     * @param key the tag name
     * @return The value for the key. If such key is not present in the object
     * returns <code>null</code>
     */
    @Nullable
    @Override
    public native GLMapValue valueForKey(String key);

    /**
     * Getter for key properties. Always returns array of values for a key
     *
     * @param key the tag name
     * @return Always returns array of values for a key. If such key is not present in the object
     * returns <code>null</code>
     */
    @Nullable
    @Override
    public native GLMapValue[] valuesForKey(String key);

    /**
     * Setter for a key property. Always sets single value for a key.
     *
     * @param key the key
     * @param value the value
     */
    @Override
    public native void setValueForKey(@NonNull String key, @Nullable String value);

    /**
     * Getter for object name property, localized with the given
     * <code>GLMapLocaleSettings</code>.
     * @param settings - locale settings to get name in required language
     * @return object name if there is, otherwise <code>null</code>
     */
    @Nullable
    @Override
    public native GLMapValue localizedName(@NonNull GLMapLocaleSettings settings);

    /**
     * Copies properties from <code>another</code>.
     *
     * @param another The container to copy properties from
     */
    @Override
    public native void copyProperties(GLMapTagsContainer another);

    // ------ Draw attributes generation. -------------------------------------------------------
    @Nullable
    public GLMapVectorStyle drawAttributes;

    private native GLMapVectorStyle getDrawAttributes(@NonNull GLMapViewRenderer mapView,
                                                      @Nullable GLMapVectorCascadeStyle overrideStyle);
    /**
     * Always overwrites drawAttributes. A null result therefore clears any earlier value, and the
     * return value says whether attributes were found.
     */
    public boolean updateDrawAttributes(@NonNull GLMapViewRenderer mapView,
                                        @Nullable GLMapVectorCascadeStyle overrideStyle) {
        drawAttributes = getDrawAttributes(mapView, overrideStyle);
        return (drawAttributes != null);
    }
    /**
     * Same as the two-argument form, with no override style.
     */
    public boolean updateDrawAttributes(@NonNull GLMapViewRenderer mapView) {
        return updateDrawAttributes(mapView, null);
    }

    private native GLMapVectorStyle getDrawAttributes2(@NonNull GLMapVectorCascadeStyle overrideStyle,
                                                       @NonNull GLMapLocaleSettings localeSettings,
                                                       int elideTextSize);
    /**
     * Works without a renderer, using locale settings and elideTextSize instead. Like the other
     * forms, it replaces drawAttributes even when the result is null.
     */
    public boolean updateDrawAttributes(@NonNull GLMapVectorCascadeStyle overrideStyle,
                                             @NonNull GLMapLocaleSettings localeSettings,
                                             int elideTextSize) {
        drawAttributes = getDrawAttributes2(overrideStyle, localeSettings, elideTextSize);
        return (drawAttributes != null);
    }

    /**
     * Package-private raw geometry access. Lines index into points, and polygons index into lines,
     * through each start and count pair.
     */
    native int getPointCount();
    native int getLineCount();
    native int getPolygonCount();
    native int getLinePointStart(int line);
    native int getLinePointCount(int line);
    native int getPolygonLineStart(int polygon);
    native int getPolygonLineCount(int polygon);
    /**
     * Writes into the MapPoint passed in instead of allocating a new one.
     */
    native void getPointAtIndex(int pointId, MapPoint point);

    /**
     * Bit flags for getType: Point = 1, Line = 2, Polygon = 4, All = 7. With SOURCE retention the
     * annotation is not kept at runtime, but the int constants can still be used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int Unknown = 0;
        int Point = 1 << 0;
        int Line = 1 << 1;
        int Polygon = 1 << 2;
        int All = Point | Line | Polygon;
    }
}
