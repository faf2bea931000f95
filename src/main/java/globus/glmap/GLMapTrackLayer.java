package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Layer that draws tracks. It asks its DataCallback for GLMapTrackData covering the visible
 * bounding box.
 */
public class GLMapTrackLayer extends GLMapDrawObject
{
    public GLMapTrackLayer() {
        // Sets the flag that asks for the default maximum draw order. With that flag set, the 0
        // passed here is not a chosen order.
        super(create(0, true));
    }

    public GLMapTrackLayer(int drawOrder) {
        // Uses the caller's draw order, with the default-maximum flag turned off.
        super(create(drawOrder, false));
    }

    private native static long create(int drawOrder, boolean useDefaultMaxDrawOrder);

    @Override
    protected native long getDisposeFunction();

    /**
     * Sets style and the callback for the track layer
     * @param style The style to be used when rendering
     * @param cb The callback used to load data when necessary
     */
    public native void setStyleAndCallback(@NonNull GLMapVectorStyle style, @NonNull DataCallback cb);

    /**
     * Facilitates the passing of track data between the layer, the native engine,
     * and the application.
     */
    public interface DataCallback
    {
        /**
         * Requests data for the given bounding box.
         *
         * @param viewBbox The bounding box which represents the view area which request is for
         * @return A list of <code>GLMapTrackData</code> instances containing the data to be used
         *         for rendering, or <code>null</code>
         */
        @Nullable
        List<GLMapTrackData> getTracks(@NonNull GLMapBBox viewBbox);
    }
}
