/*
 * Supplies a native image group with image positions, per-image indices, variant bitmaps with
 * offsets, and update notifications.
 */
package globus.glmap;

import android.graphics.Bitmap;

public interface GLMapImageGroupCallback {
	int getImagesCount();
	MapPoint getImagePos(int i);
	int getImageIndex(int i);

	int getImageVariantsCount();
	Bitmap getImageVariantBitmap(int i);
	MapPoint getImageVariantOffset(int i);

	void updateStarted();
	void updateFinished();
}
