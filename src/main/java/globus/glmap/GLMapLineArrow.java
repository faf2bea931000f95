/*
 * Native drawable at a draw order that renders a vector object's line using a style and bitmap,
 * with setLine taking a texture width.
 */
package globus.glmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class GLMapLineArrow extends GLMapDrawable {
	public GLMapLineArrow(int drawOrder) {
		super(create(drawOrder));
	}

	private static native long create(int drawOrder);

	public native void setLineStyle(@NonNull GLMapVectorStyle style, @NonNull Bitmap bitmap);

	public native void setLine(@NonNull GLMapVectorObject object, int textureWidth);
}
