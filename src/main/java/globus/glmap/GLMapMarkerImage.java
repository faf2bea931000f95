package globus.glmap;

import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Icon data for displaying with {@link GLMapMarkerStyleCollection}
 */
@SuppressWarnings("unused")
public class GLMapMarkerImage
{
    @NonNull
    public Bitmap bitmap;
    /**
     * This field stays null when the two-argument constructor is used.
     */
    @Nullable
    public Point offset;
    @NonNull
    public String name;

    /**
     * Instantiates a new Gl map marker image.
     *
     * @param name   the name
     * @param bitmap the bitmap
     * @param offset the offset
     */
    public GLMapMarkerImage(@NonNull String name, @NonNull Bitmap bitmap, @Nullable Point offset)
    {
        this.bitmap = bitmap;
        this.offset = offset;
        this.name = name;
    }

    /**
     * Instantiates a new Gl map marker image.
     *
     * @param name   the name
     * @param bitmap the bitmap
     */
    public GLMapMarkerImage(@NonNull String name, @NonNull Bitmap bitmap)
    {
        // offset is not set here, which gives the same result as passing null to the
        // three-argument constructor.
        this.bitmap = bitmap;
        this.name = name;
    }
}
