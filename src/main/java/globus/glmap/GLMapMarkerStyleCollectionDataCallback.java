package globus.glmap;

import androidx.annotation.NonNull;

/**
 * Class for parsing data for displaying with GLMapMarkerStyleCollection
 */
@SuppressWarnings("unused")
public abstract class GLMapMarkerStyleCollectionDataCallback
{
    /**
     * The constructor is protected, so only subclasses can be created.
     */
    protected GLMapMarkerStyleCollectionDataCallback() {}

    /**
     * Function for getting geographical position of marker
     *
     * @param data marker which location is requested
     * @return location in map meters
     */
    @GeoCoordMapMeter
    public abstract MapPoint getLocation(@NonNull Object data);

    /**
     * Get style index from union
     *
     * @param style index to parse
     * @param data styles where style index is stored
     */
    public abstract void fillUnionData(int style, long data);

    /**
     * Fill data with text
     *
     * @param mapObject marker to get data from
     * @param data data to fill
     */
    public abstract void fillData(@NonNull Object mapObject, long data);
}
