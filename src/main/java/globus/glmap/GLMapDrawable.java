package globus.glmap;

import android.graphics.RectF;

import androidx.annotation.IntDef;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//A base class for drawable objects on the map. See the derived classes for details.
public abstract class GLMapDrawable extends GLMapDrawObject
{
	/**
	 * Ensures the native library is loaded before any native method of a drawable subclass runs.
	 */
	static
	{
		GLMapManager.loadLibrary();
	}
	
	
	
	/**
	 * Subclasses pass in the native handle from their own create().
	 */
	protected GLMapDrawable(long ptr)
	{
		super(ptr);
	}
	
	@Override
	protected native long getDisposeFunction();
	
	
	//Returns display rectangle occupied by the drawable.
	@NonNull public native RectF getScreenBBox(@NonNull GLMapViewRenderer renderer);
	
	public native void setPosition(@NonNull MapPoint pt);
	public native MapPoint getPosition();
	public native void setScale(double scale);
	public native double getScale();
	public native void setAngle(float radians);
	public native float getAngle();
	
	public native int getWidth();
	public native int getHeight();
	
	//Defines where drawable appears.
	public native void setDrawTarget(@DrawTarget int target);
	/**
	 * Returns a plain int, expected to be one of the DrawTarget values.
	 */
	public native int getDrawTarget();
	
	//Controls whether the drawable rotates with the map.
	public native void setRotatesWithMap(boolean value);
	public native boolean getRotatesWithMap();
	
	
	//Offset defines a point on the screen where a drawable is depicted.
	//The point is placed relatively to position and scaled with angle and scale increment transforms.
	//It's a second (the first one is position) way of drawable depiction coordinates translation.
	public native void setOffset(@IntRange(from = -32768, to = 32767) int offsetX, @IntRange(from = -32768, to = 32767) int offsetY);
	
	//Controls how offset is sheared with map transforms
	public native void setTransformMode(@TransformMode int type);

	//Returns current offset as a {x, y} pair
	@NonNull public native MapPoint getOffset();
	
	
	/**
	 * These modes are plain sequential values and can't be combined.
	 */
	@IntDef({TransformMode.Off, TransformMode.Custom, TransformMode.Screen})
	@Retention(RetentionPolicy.SOURCE)
	public @interface TransformMode
	{
		int Off = 0x00;
		int Custom = 0x01;
		int Screen = 0x02;
	}
	
	/**
	 * These values work as bits: All = Unbound | Terrain (0x01 | 0x02 = 0x03).
	 */
	@IntDef({DrawTarget.Unbound, DrawTarget.Terrain, DrawTarget.All})
	@Retention(RetentionPolicy.SOURCE)
	public @interface DrawTarget
	{
		int Unbound = 0x01;
		int Terrain = 0x02;
		int All = 0x03;
	}
}
