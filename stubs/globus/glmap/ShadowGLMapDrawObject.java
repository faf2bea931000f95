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
	/** The renderer the object is on, which a change of the object's makes draw a frame. */
	ShadowGLMapViewRenderer renderer;

	static ShadowGLMapDrawObject of(GLMapDrawObject obj) { return Shadow.extract(obj); }

	@Implementation
	protected int getDrawOrder()
	{
		if (drawOrder == null) {
			drawOrder = created();
		}
		return drawOrder;
	}

	void changed()
	{
		if (renderer != null) {
			renderer.changed();
		}
	}

	@Implementation
	protected void setHidden(boolean hidden) { this.hidden = hidden; }

	@Implementation
	protected boolean isHidden() { return hidden; }
}
