package globus.glmap;

import androidx.annotation.NonNull;

/**
 * Снимок состояния карты, позволяющий переводить экранные координаты во внутренние.
 */
public class GLMapViewState extends GLNativeObject {

    @Override
    protected native long getDisposeFunction();

    /**
     * Wraps a native handle produced by captureState.
     */
    GLMapViewState(long id) {
        super(id);
    }

    /**
     * Converts using the captured snapshot, not the live map.
     */
    public native @NonNull MapPoint convertDisplayToInternal(double x, double y, @NonNull MapPoint result);

}
