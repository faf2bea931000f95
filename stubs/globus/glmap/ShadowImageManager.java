// A plain stand-in (see ../shared/standin.md) for the engine's SVG renderer, which is not rebuilt:
// a bitmap of the SVG's width and height times screenScale times scale, filled with the colour
// given, or left clear where it is 0.
package globus.glmap;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = ImageManager.class, callNativeMethodsByDefault = true)
public class ShadowImageManager
{
	private static final Pattern SVG = Pattern.compile("<svg\\b[^>]*?\\bwidth=\"([\\d.]+)[^\"]*\"[^>]*?\\bheight=\"([\\d.]+)[^\"]*\"", Pattern.DOTALL);

	@Implementation
	protected Bitmap renderSVG(byte[] data, float screenScale, float scale, int color)
	{
		Matcher svg = SVG.matcher(new String(data, StandardCharsets.UTF_8));
		if (!svg.find()) {
			return null;
		}
		int width = Math.round(Float.parseFloat(svg.group(1)) * screenScale * scale);
		int height = Math.round(Float.parseFloat(svg.group(2)) * screenScale * scale);
		Bitmap rv = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		rv.eraseColor(color);
		return rv;
	}
}
