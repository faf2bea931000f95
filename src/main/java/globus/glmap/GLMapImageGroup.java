/*
 * Wraps a native image group drawn at drawOrder, whose images come from a GLMapImageGroupCallback;
 * the static block loads the native library when the class initializes.
 */
package globus.glmap;

import androidx.annotation.NonNull;

public final class GLMapImageGroup extends GLMapDrawObject {
	native static private long create(@NonNull GLMapImageGroupCallback callback, int drawOrder);

	public GLMapImageGroup(@NonNull GLMapImageGroupCallback callback, int drawOrder) {
		super(create(callback, drawOrder));
	}

	@Override protected native long getDisposeFunction();

	public native void setNeedsUpdate(boolean needsUpdate);
	
	static {
		GLMapManager.loadLibrary();
	}
}
