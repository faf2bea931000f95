package globus.glmap;

import android.graphics.Bitmap;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A type of {@link GLMapDrawable} which renders a bitmap.
 */
public class GLMapImage extends GLMapDrawable {
	/**
	 * Initialize a new map image.
	 *
	 * @param drawOrder drawing order on map.
	 */
	public GLMapImage(int drawOrder) {
		super(create(drawOrder, false));
	}

	/**
	 * Creates a default square image.
	 */
	public GLMapImage() {
		// Default image, created with the lowest possible draw order.
		super(create(Integer.MIN_VALUE, true));
	}

	/**
	 * Returns the native handle that is passed to the GLMapDrawable constructor.
	 */
	private static native long create(int drawOrder, boolean isDefault);

	/**
	 * Sets the bitmap contents of this image.
	 *
	 * @param bitmap image to set.
	 * @param callback an optional callback indicating when the image is ready.
	 */
	public native void setBitmap(@NonNull Bitmap bitmap, @Nullable Runnable callback);

	/**
	 * Sets the bitmap contents of this image.
	 *
	 * @param bitmap image to set.
	 */
	public void setBitmap(@NonNull Bitmap bitmap) {
		// No completion callback.
		setBitmap(bitmap, null);
	}

	/**
	 * Set Tint
	 * @param color Color value in the form 0xAARRGGBB
	 */
	public native void setTint(@ColorInt int color);

	/**
	 * Get Tint
	 * @return Color value in the form 0xAARRGGBB
	 */
	@ColorInt
	public native int getTint();
}
