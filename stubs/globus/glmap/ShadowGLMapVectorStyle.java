// The engine's stand-in (see ../shared/standin.md): GLMapVectorStyle, a set of MapCSS declarations.
package globus.glmap;

import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(value = GLMapVectorStyle.class, callNativeMethodsByDefault = true)
public class ShadowGLMapVectorStyle extends ShadowGLNativeObject
{
	static GLMapVectorStyle make(Map<String, String> declarations) { return new GLMapVectorStyle(ShadowGLNativeObjectPool.newHandle(declarations)); }

	static Map<String, String> declarations(GLMapVectorStyle style) { return ((ShadowGLMapVectorStyle) Shadow.extract(style)).declarations(); }

	Map<String, String> declarations() { return created(); }

	static int color(String value) { return Color.parseColor(value); }

	@Implementation
	protected static GLMapVectorStyle createStyle(String styleStr)
	{
		Map<String, String> declarations = MapCssRule.parseDeclarations(styleStr);
		return declarations.isEmpty() ? null : make(declarations);
	}

	@Implementation
	protected static GLMapVectorStyle createWithIconAndTint(String iconName, int tint)
	{
		Map<String, String> declarations = new LinkedHashMap<>();
		declarations.put("icon-image", iconName);
		declarations.put("icon-tint", String.format("#%08X", tint));
		return make(declarations);
	}

	/**
	 * Returns a fixed 1 in this stub, where the engine returns its native dispose function for the
	 * pool to call on release.
	 */
	@Implementation
	protected long getDisposeFunction() { return 1; }

	/** Its text and font declarations, or null when it has none. */
	@Implementation
	protected GLMapVectorStyle getTextStyleSubset()
	{
		Map<String, String> subset = new LinkedHashMap<>();
		for (Map.Entry<String, String> declaration : declarations().entrySet()) {
			if (declaration.getKey().startsWith("text") || declaration.getKey().startsWith("font")) {
				subset.put(declaration.getKey(), declaration.getValue());
			}
		}
		return subset.isEmpty() ? null : make(subset);
	}

	private GLMapValue value(String key)
	{
		String value = declarations().get(key);
		return value != null ? new GLMapValue(value) : null;
	}

	@Implementation
	protected GLMapValue getIconName() { return value("icon-image"); }

	@Implementation
	protected int getIconTint()
	{
		String tint = declarations().get("icon-tint");
		return tint != null ? color(tint) : 0;
	}

	@Implementation
	protected float getIconScale()
	{
		String scale = declarations().get("icon-scale");
		return scale != null ? Float.parseFloat(scale) : 1;
	}

	@Implementation
	protected GLMapValue getText() { return value("text"); }

	@Implementation
	protected GLMapValue getDetailsText() { return value("details-text"); }

	@Implementation
	protected GLMapValue getDetailsDescription() { return value("details-description"); }
}
