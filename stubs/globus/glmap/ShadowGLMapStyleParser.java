// The engine's stand-in (see ../shared/standin.md): GLMapStyleParser, reading MapCSS rules.
package globus.glmap;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(value = GLMapStyleParser.class, callNativeMethodsByDefault = true)
public class ShadowGLMapStyleParser extends ShadowGLNativeObject
{
	private final List<MapCssRule> rules = new ArrayList<>();

	@Implementation
	protected static long create(AssetManager assets, String bundleFolder)
	{
		return ShadowGLNativeObjectPool.newHandle(new Object[]{assets, bundleFolder});
	}

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void parseNextString(String style) { rules.addAll(MapCssRule.parse(style)); }

	@Implementation
	protected GLMapVectorCascadeStyle parseFromResources()
	{
		Object[] bundle = created();
		try (InputStream in = ((AssetManager) bundle[0]).open(bundle[1] + "/Style.mapcss")) {
			parseNextString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
		return finish();
	}

	@Implementation
	protected GLMapVectorCascadeStyle finish()
	{
		return rules.isEmpty() ? null : new GLMapVectorCascadeStyle(ShadowGLNativeObjectPool.newHandle(new ArrayList<>(rules)));
	}
}
