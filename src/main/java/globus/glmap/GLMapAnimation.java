package globus.glmap;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//Allows to animate map drawable objects position, angle and scale. Can be used alone or with GLMapView.animate*() methods.
public class GLMapAnimation extends GLNativeObject
{
	/**
	 * None is accepted by TransitionType alongside the four curves listed for setTransition. The
	 * int is handed to native code unchanged, so these values must stay in step with it.
	 */
	public static final int None = 0;
	public static final int Linear = 1;
	public static final int EaseIn = 2;
	public static final int EaseOut = 3;
	public static final int EaseInOut = 4;
	
	/**
	 * Returns the native handle that the constructor passes up to GLNativeObject.
	 */
	static private native long create();
	
	public GLMapAnimation()
	{
		super(create());
	}
	
	/**
	 * Native code supplies the routine used to release the handle that create() made.
	 */
	@Override
	protected native long getDisposeFunction();
	
	//Setups a callback to be called when an animation is finished
	public native void setOnFinish(@NonNull Runnable callback);
	
	//Specifies an animation transition type.
	//Type can be one of the following:
	//Linear
	//EaseIn
	//EaseOut
	//EaseInOut
	public native void setTransition(@TransitionType int transition);
	
	//Defines an animation steps duration in seconds.
	public native void setDuration(double duration);
	
	//Defines a point to scale/rotate or translate the map around.
	public native void setFocusPoint(@NonNull MapPoint pt);
	
	//Defines how getPositioAt method behaves when invoked at the beginning of the new step.
	public native void setFlyToMode(@FlyToMode int mode);
	/**
	 * Returns one of the FlyToMode values, the same int space that setFlyToMode takes.
	 */
	public native @FlyToMode int getFlyToMode();
	
	//Setups an animation of the position property. location contains
	//a drawable's position to animate from.
	public native void setPosition(@NonNull GLMapDrawable drawable, @NonNull MapPoint pt);
	
	//Setups an animation of the scale property. scale can contain
	//a drawable's initial scale value or NaN to use current drawable's scale.
	//Scale > 1 means a drawable is magnified and < 1 means its scaled down.
	public native void setScale(@NonNull GLMapDrawable drawable, double scale);
	
	//Setups an animation of the angle property. rotation can contain
	//a drawable's initial angle or NaN to use current drawable's angle.
	//Rotation property can be animated to larger values when you want a rotation effect to be repeated,
	//for example: 5*M_PI, 7*M_PI and so on. Value of 17*M_PI will make a drawable rotate 8 full circles
	//and then rotate a half of a circle more. Value of 3*M_PI will do 1 full circle and rotate 180 degrees more.
	//With transformMode set to kTransformCustom, drawable's angle is interpolated similar to position property only
	//around the common focusPoint, so values of 5*M_PI and -5*M_PI looks similar, but will result in
	//different results as the angle is interpolate in different directions. First will diverge and second will converge.
	//Rotation angle values of 2*M_PI*N will result in zero rotation and produce completely unpredictable results.
	public native void setAngle(@NonNull GLMapDrawable drawable, float radians);
	
	//Setups an animation of the offset property of the drawable
	//Offset is similar to position of the drawable but it's scaled and rotated around focus point along with the drawable's animation.
	public native void setOffset(@NonNull GLMapDrawable drawable, short offsetX, short offsetY);
	
	//Initiates a decelerate-kind of animation, moving to the point with linearly scaled transition.
	//Deceleration is tilt and scale independent.
	//It operates on screen distances and doesn't allow camera properties to translate around focus point
	//thus making map location look like friction is applied to it.
	//The location slowly slide to a stopat some natural position. Point in this case is a focus point.
	public native void decelerate(@NonNull MapPoint velocity);
	
	//Stops running animation optionally with callback.
	//If immediate is true then animation is stopped immediately
	//and state is not restored to the method call point.
	//If immediate is false then animation will run one final step until the end
	//restoring all animated values to final state. Further cancellation is ignored.
	public native void cancel(boolean immediate);
	
	/**
	 * SOURCE retention means the check runs only at compile and lint time. At runtime any int
	 * reaches setTransition.
	 */
	@IntDef({None, Linear, EaseIn, EaseOut, EaseInOut})
	@Retention(RetentionPolicy.SOURCE)
	public @interface TransitionType
	{
	}
	
	/**
	 * The FlyToMode constants live inside the annotation itself, so callers write
	 * FlyToMode.Continue and so on. Their values 0 to 2 go to native code as-is.
	 */
	@IntDef({FlyToMode.Disabled, FlyToMode.Continue, FlyToMode.Enabled})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FlyToMode
	{
		int Disabled = 0;
		int Continue = 1;
		int Enabled = 2;
	}
}
