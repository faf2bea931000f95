package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * Map layer for displaying markers.
 * <p>
 * Contain array of markers as object. Methods which allow to update array of map object as data are using to display a marker.
 */
@SuppressWarnings("unused")
public class GLMapMarkerLayer extends GLMapDrawObject
{
    /**
     * This loads the native library before the native create method below can be called.
     */
    static
    {
        GLMapManager.loadLibrary();
    }

    /**
     * Instantiates a new Gl map marker layer.
     *
     * @param markers       the markers
     * @param styles        the styles
     * @param clusterRadius the cluster radius
     * @param drawOrder     the draw order
     */
    public GLMapMarkerLayer(@Nullable Object[] markers, @NonNull GLMapMarkerStyleCollection styles, double clusterRadius, int drawOrder)
    {
        // The native layer is created first and its handle is passed to the superclass. replace
        // then fills it, because it works on that handle.
        super(create(drawOrder));
        replace(markers, styles, clusterRadius);

    }

    /**
     * Create map layer from GLMapVectorObjectList
     *
     * @param objects      the map objects
     * @param cascadeStyle the cascade style to apply markers
     * @param styles       the styles
     * @param clusterRadius the cluster radius
     * @param drawOrder    the draw order
     */
    public GLMapMarkerLayer(@NonNull GLMapVectorObjectList objects,
                            @NonNull GLMapVectorCascadeStyle cascadeStyle,
                            @NonNull GLMapMarkerStyleCollection styles,
                            double clusterRadius,
                            int drawOrder)
    {
        super(create(drawOrder));

        // Content comes from the vector objects, styled through cascadeStyle, instead of from a
        // marker array.
        replaceWithVectorObjects(objects, cascadeStyle, styles, clusterRadius);
    }

    /**
     * This returns the native handle that the GLMapDrawObject constructor takes ownership of.
     */
    static native long create(int drawOrder);

    @Override
    protected native long getDisposeFunction();

    /**
     * Get markers which are near specified point
     *
     * @param mapView               the map view
     * @param point                 this point
     * @param maximalDistanceMeters the maximal distance meters
     * @return the markers near point
     */
    @Nullable
    public native Object[] objectsNearPoint(@NonNull GLMapViewRenderer mapView, @NonNull MapPoint point, double maximalDistanceMeters);

    public native boolean haveObject(@NonNull Object marker);

    /**
     * insert and remove may both be null. callback may be null when no completion notice is
     * needed.
     */
    public native void modify(@Nullable Object[] insert, @Nullable Set<Object> remove, boolean removeAll, @Nullable Runnable callback);

    /**
     * Completely recreate content of this layer with specified data
     *
     * @param markers      the markers
     * @param styles       the styles
     * @param clusterRadius the cluster radius
     */
    public native void replace(@Nullable Object[] markers, @NonNull GLMapMarkerStyleCollection styles, double clusterRadius);

    /**
     * Take object and cascade_style to duplicate this object to marker.
     *
     * @param objects      the objects
     * @param cascadeStyle the cascade style
     * @param styles       the styles
     * @param clusterRadius the cluster radius
     */
    public native void replaceWithVectorObjects(@NonNull GLMapVectorObjectList objects, @NonNull GLMapVectorCascadeStyle cascadeStyle, @NonNull GLMapMarkerStyleCollection styles, double clusterRadius);

    public native void changeStyle(@NonNull GLMapMarkerStyleCollection styles);

    public native boolean markerIsGrouped(@NonNull Object marker);
}
