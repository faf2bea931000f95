// The engine's stand-in (see ../shared/standin.md): GLMapVectorCascadeStyle, a list of MapCSS rules.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(value = GLMapVectorCascadeStyle.class, callNativeMethodsByDefault = true)
public class ShadowGLMapVectorCascadeStyle extends ShadowGLNativeObject
{
	GLMapVectorCascadeStyle.TintFunction tintFunction;
	String tintKey;

	static ShadowGLMapVectorCascadeStyle of(GLMapVectorCascadeStyle style) { return Shadow.extract(style); }

	List<MapCssRule> rules() { return created(); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void setTintFunction(GLMapVectorCascadeStyle.TintFunction tintFunction, String key)
	{
		this.tintFunction = tintFunction;
		tintKey = key;
	}

	@Implementation
	protected String[] getAllIconNames()
	{
		Set<String> rv = new LinkedHashSet<>();
		for (MapCssRule rule : rules()) {
			String icon = rule.declarations.get("icon-image");
			if (icon != null) {
				rv.add(icon);
			}
		}
		return rv.toArray(new String[0]);
	}
}
