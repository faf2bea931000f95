// The engine's stand-in (see ../shared/standin.md): GLMapDrawObject, the order and visibility of
// everything a renderer draws.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = GLMapDrawObject.class, callNativeMethodsByDefault = true)
public class ShadowGLMapDrawObject extends ShadowGLNativeObject
{
	Integer drawOrder;
	boolean hidden;

	static ShadowGLMapDrawObject of(GLMapDrawObject obj) { return Shadow.extract(obj); }

	@Implementation
	protected int getDrawOrder()
	{
		if (drawOrder == null) {
			drawOrder = created();
		}
		return drawOrder;
	}

	@Implementation
	protected void setHidden(boolean hidden) { this.hidden = hidden; }

	@Implementation
	protected boolean isHidden() { return hidden; }
}
