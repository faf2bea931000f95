// The engine's stand-in (see ../shared/standin.md): GLMapAnimation.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GLMapAnimation.class, callNativeMethodsByDefault = true)
public class ShadowGLMapAnimation
{
	@RealObject GLMapAnimation real;
	Runnable onFinish;

	@Implementation
	protected static long create() { return ShadowGLNativeObjectPool.newHandle(null); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void setOnFinish(Runnable callback) { onFinish = callback; }
}
