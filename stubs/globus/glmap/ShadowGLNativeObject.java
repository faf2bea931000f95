// The engine's stand-in (see ../shared/standin.md): instruments GLNativeObject, so that a shadow
// exists when its constructor asks for the dispose function, and hands each shadow what its
// create native was given.
package globus.glmap;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GLNativeObject.class, callNativeMethodsByDefault = true)
public class ShadowGLNativeObject
{
	@RealObject GLNativeObject nativeObject;
	private Object created;
	private boolean taken;

	/** What the create native kept for this object's handle. */
	@SuppressWarnings("unchecked")
	synchronized <T> T created()
	{
		if (!taken) {
			created = ShadowGLNativeObjectPool.takeState(nativeObject.id);
			taken = true;
		}
		return (T) created;
	}
}
