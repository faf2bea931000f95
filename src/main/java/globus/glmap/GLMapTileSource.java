package globus.glmap;

import androidx.annotation.NonNull;

/**
 * Tile sources are notified before they are attached to or detached from a GLMapViewRenderer.
 */
public interface GLMapTileSource
{
    /**
     * Called before the tile source is attached to GLMapViewRenderer.
     *
     * @param mapView the map view
     */
    void willAttach(@NonNull GLMapViewRenderer mapView);

    /**
     * Called before the tile source is detached from GLMapViewRenderer.
     *
     * @param mapView the map view
     */
    void willDetach(@NonNull GLMapViewRenderer mapView);

}
