package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Layer that draws GLMapVectorObject geometry with a GLMapVectorCascadeStyle. The data goes in
 * through setVectorObject or setVectorObjects.
 */
public class GLMapVectorLayer extends GLMapDrawable
{
    public GLMapVectorLayer(int drawOrder) {
        // Uses the caller's draw order, with the default-maximum flag turned off.
        super(create(drawOrder, false));
    }

    public GLMapVectorLayer() {
        // Passes Integer.MAX_VALUE together with the flag that asks for the default maximum draw
        // order. GLMapTrackLayer's no-arg constructor passes 0 with the same flag.
        super(create(Integer.MAX_VALUE, true));
    }

    /**
     * Returns the native pointer that the superclass constructor takes over.
     */
    private native static long create(int drawOrder, boolean useDefaultMaxDrawOrder);

    /**
     * Sets the vector data (represented by a <code>GLMapVectorObject</code>)
     * together with the <code>GLMapVectorCascadeStyle</code> to be used when the features
     * within the collection need to be rendered.
     *
     * @param vectorObj The geometry collection that should be rendered
     * @param styles The styles to be used location and other filters present within the
     *               collection of styles will be processed in the order in which they were
     *               added to the set.
     * @param createCallback A callback to be executed when the vector data has been processed
     *                       and is ready to be rendered.
     */
    public native void setVectorObject(@NonNull GLMapVectorObject vectorObj,
                                       @NonNull GLMapVectorCascadeStyle styles,
                                       @Nullable Runnable createCallback);

    /**
     * Sets the vector data (represented by a <code>GLMapVectorObjectList</code>)
     * together with the <code>GLMapVectorCascadeStyle</code> to be used when the features
     * within the collection need to be rendered.
     *
     * @param vectorObjects The vector objects to be rendered
     * @param styles The styles to be used location and other filters present within the
     *               collection of styles will be processed in the order in which they were
     *               added to the set.
     * @param createCallback A callback to be executed when the vector data has been processed
     *                       and is ready to be rendered.
     */
    public native void setVectorObjects(@NonNull GLMapVectorObjectList vectorObjects,
                                        @NonNull GLMapVectorCascadeStyle styles,
                                        @Nullable Runnable createCallback);
}
