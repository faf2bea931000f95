package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Layer of vector map which draws tracks
 */
@SuppressWarnings("unused")
public class GLMapTrack extends GLMapTrackLayer
{
    /**
     * This delegates to GLMapTrackLayer's no-argument constructor.
     */
    public GLMapTrack() {super();}

    /**
     * Instantiates a new Gl map track.
     *
     * @param drawIndex z-index to draw
     */
    public GLMapTrack(int drawIndex) { super(drawIndex); }

    /**
     * data may be null. finishCallback may be null when no completion notice is needed.
     */
    public native void setData(@Nullable GLMapTrackData data, @NonNull GLMapVectorStyle style, @Nullable Runnable finishCallback);

    public native void setProgressColor(int colorRGBA);

    public native void setProgressIndex(double sec);

    public native void setProgressEndIndex(double sec);

    public native void setStyle(@NonNull GLMapVectorStyle style);
}
