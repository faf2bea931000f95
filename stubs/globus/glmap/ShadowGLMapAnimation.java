// The engine's stand-in (see ../shared/standin.md): GLMapAnimation. Its end values are applied
// when it starts, and then it finishes.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.Map;

@Implements(value = GLMapAnimation.class, callNativeMethodsByDefault = true)
public class ShadowGLMapAnimation extends ShadowGLNativeObject
{
	static final double DEFAULT_DURATION = 1;
	/** The animation whose configuration is open. */
	static ShadowGLMapAnimation configuring;

	Runnable onFinish;
	int transition = GLMapAnimation.Linear;
	double duration = DEFAULT_DURATION;
	MapPoint focusPoint;
	int flyToMode = GLMapAnimation.FlyToMode.Disabled;
	MapPoint velocity;
	boolean cancelled;
	boolean finished;
	// The drawables animated, with the values they start from (NaN: their current one).
	final Map<GLMapDrawable, Object[]> drawableStarts = new HashMap<>();

	static ShadowGLMapAnimation of(GLMapAnimation animation) { return Shadow.extract(animation); }

	@Implementation
	protected static long create() { return ShadowGLNativeObjectPool.newHandle(null); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void setOnFinish(Runnable callback) { onFinish = callback; }

	@Implementation
	protected void setTransition(int transition) { this.transition = transition; }

	@Implementation
	protected void setDuration(double duration) { this.duration = duration; }

	@Implementation
	protected void setFocusPoint(MapPoint pt) { focusPoint = new MapPoint(pt.x, pt.y); }

	@Implementation
	protected void setFlyToMode(int mode) { flyToMode = mode; }

	@Implementation
	protected int getFlyToMode() { return flyToMode; }

	@Implementation
	protected void setPosition(GLMapDrawable drawable, MapPoint pt) { drawableStart(drawable)[0] = new MapPoint(pt.x, pt.y); }

	@Implementation
	protected void setScale(GLMapDrawable drawable, double scale) { drawableStart(drawable)[1] = scale; }

	@Implementation
	protected void setAngle(GLMapDrawable drawable, float radians) { drawableStart(drawable)[2] = radians; }

	@Implementation
	protected void setOffset(GLMapDrawable drawable, short offsetX, short offsetY) { drawableStart(drawable)[3] = new MapPoint(offsetX, offsetY); }

	/** Position, scale, angle and offset the drawable is animated from; null: not animated. */
	private Object[] drawableStart(GLMapDrawable drawable) { return drawableStarts.computeIfAbsent(drawable, d -> new Object[4]); }

	@Implementation
	protected void decelerate(MapPoint velocity) { this.velocity = new MapPoint(velocity.x, velocity.y); }

	@Implementation
	protected void cancel(boolean immediate) { cancelled = true; }

	/** Applies the end values on the renderer and finishes. */
	void start(ShadowGLMapViewRenderer renderer)
	{
		if (velocity != null) {
			renderer.setMapCenterXY(renderer.camera.x + velocity.x * duration, renderer.camera.y + velocity.y * duration);
		}
		renderer.changed();
		finished = true;
		if (onFinish != null) {
			onFinish.run();
		}
	}
}
