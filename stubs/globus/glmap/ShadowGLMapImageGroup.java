// The engine's stand-in (see ../shared/standin.md): GLMapImageGroup, which asks its callback for
// its images in a frame after setNeedsUpdate(true).
package globus.glmap;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Holds the callback's images in Java arrays rather than in the engine's native memory.
 */
@Implements(value = GLMapImageGroup.class, callNativeMethodsByDefault = true)
public class ShadowGLMapImageGroup extends ShadowGLMapDrawObject
{
	boolean needsUpdate = true;
	MapPoint[] positions = new MapPoint[0];
	int[] indices = new int[0];
	Bitmap[] variants = new Bitmap[0];
	MapPoint[] variantOffsets = new MapPoint[0];

	static ShadowGLMapImageGroup of(GLMapImageGroup group) { return Shadow.extract(group); }

	private GLMapImageGroupCallback callback() { return (GLMapImageGroupCallback) this.<Object[]>created()[0]; }

	@Implementation
	protected static long create(GLMapImageGroupCallback callback, int drawOrder)
	{
		return ShadowGLNativeObjectPool.newHandle(new Object[]{callback, drawOrder});
	}

	@Override
	@Implementation
	protected int getDrawOrder()
	{
		if (drawOrder == null) {
			drawOrder = (Integer) this.<Object[]>created()[1];
		}
		return drawOrder;
	}

	/**
	 * Fixed at 1, where GLMap gives the address of its native dispose function.
	 */
	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void setNeedsUpdate(boolean needsUpdate)
	{
		this.needsUpdate = needsUpdate;
		if (needsUpdate) {
			changed();
		}
	}

	/** A frame's part: reads the images from the callback when it needs update. */
	void update()
	{
		if (!needsUpdate) {
			return;
		}
		needsUpdate = false;
		GLMapImageGroupCallback callback = callback();
		callback.updateStarted();
		positions = new MapPoint[callback.getImagesCount()];
		indices = new int[positions.length];
		for (int i = 0; i < positions.length; i++) {
			positions[i] = callback.getImagePos(i);
			indices[i] = callback.getImageIndex(i);
		}
		variants = new Bitmap[callback.getImageVariantsCount()];
		variantOffsets = new MapPoint[variants.length];
		for (int i = 0; i < variants.length; i++) {
			variants[i] = callback.getImageVariantBitmap(i);
			variantOffsets[i] = callback.getImageVariantOffset(i);
		}
		callback.updateFinished();
	}
}
