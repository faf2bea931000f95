/*
 * A vector tile source whose attach and detach hooks are empty, so attaching or detaching it runs
 * no code here.
 */
package globus.glmap;

import androidx.annotation.NonNull;

/**
 * Tile source for vector tile data.
 */
public class GLMapVectorTileSource
        implements GLMapTileSource
{
    @Override
    public void willAttach(@NonNull GLMapViewRenderer view) {
    }

    @Override
    public void willDetach(@NonNull GLMapViewRenderer view) {
    }
}
