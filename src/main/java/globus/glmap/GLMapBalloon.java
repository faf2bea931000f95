/*
 * A map drawable that shows a balloon with a background bitmap and styled text. The draw order is
 * fixed when the native object is created, and each setter passes its configuration straight to
 * native code.
 */
package globus.glmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapBalloon extends GLMapDrawable
{
	private static native long create(int drawOrder);
	
	public GLMapBalloon(int drawOrder)
	{
		super(create(drawOrder));
	}
	
	public native void setBackgroundBitmap(@NonNull Bitmap bitmap, @Nullable Rect allowedClientRect);
	public native void setText(@NonNull String text, @NonNull GLMapVectorStyle style, @Nullable Rect padding, @Nullable Runnable onClick);
	public native void setReferenceAngle(float angle);
	public native void setPossiblePositions(@NonNull double[] anchors);
	public native void setPlaceToCenter(boolean placeToCenter);
}
