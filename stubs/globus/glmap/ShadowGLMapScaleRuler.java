// The engine's stand-in (see ../shared/standin.md): GLMapScaleRuler, whose bottom text sits at the
// bottom left of its placement.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLMapScaleRuler.class, callNativeMethodsByDefault = true)
public class ShadowGLMapScaleRuler extends ShadowGLMapDrawObject
{
	int originX, originY, width;
	double height;
	String bottomText;
	GLMapVectorStyle bottomTextStyle;

	@Implementation
	protected static long create(int drawIndex) { return ShadowGLNativeObjectPool.newHandle(drawIndex); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void setPlacement(int originX, int originY, int width, double height)
	{
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
	}

	@Implementation
	protected void setBottomText(String bottomText) { this.bottomText = bottomText; }

	@Implementation
	protected void setBottomTextStyle(GLMapVectorStyle bottomTextStyle) { this.bottomTextStyle = bottomTextStyle; }

	@Implementation
	protected boolean hitTestBottomText(float x, float y)
	{
		if (bottomText == null) {
			return false;
		}
		int[] size = ShadowGLMapDrawable.textSize(bottomText, bottomTextStyle);
		double bottom = originY + height;
		return x >= originX && x <= originX + size[0] && y >= bottom - size[1] && y <= bottom;
	}
}
