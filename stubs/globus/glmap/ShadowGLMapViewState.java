// The engine's stand-in (see ../shared/standin.md): GLMapViewState, the camera as it was captured.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLMapViewState.class, callNativeMethodsByDefault = true)
public class ShadowGLMapViewState extends ShadowGLNativeObject
{
	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected MapPoint convertDisplayToInternal(double x, double y, MapPoint result)
	{
		return this.<MapCamera>created().displayToInternal(x, y, result);
	}
}
