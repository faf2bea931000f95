// The engine's stand-in (see ../shared/standin.md): GLMapValue, a string.
package globus.glmap;

import android.text.SpannableString;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Objects;

@Implements(value = GLMapValue.class, callNativeMethodsByDefault = true)
public class ShadowGLMapValue extends ShadowGLMapDrawObject
{
	private String string() { return created(); }

	@Implementation
	protected static long create(String value) { return ShadowGLNativeObjectPool.newHandle(value); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected String getString() { return string(); }

	@Implementation
	protected float getNumber()
	{
		try {
			return Float.parseFloat(string());
		} catch (RuntimeException e) {
			return Float.NaN;
		}
	}

	/** The string's first maxLines lines. */
	@Implementation
	protected SpannableString getSpanned(Object fontSpanKey, Object newLineSpanRef, int maxLines)
	{
		String[] lines = string().split("\n", -1);
		return new SpannableString(TextUtils.join("\n", Arrays.copyOf(lines, Math.min(lines.length, maxLines))));
	}

	@Implementation
	public int hashCode() { return Objects.hashCode(string()); }

	@Implementation
	protected boolean nativeEquals(GLMapValue rhs) { return Objects.equals(string(), ((ShadowGLMapValue) Shadow.extract(rhs)).string()); }

	/** Wraps label every maxWidth characters into at most maxLines lines; a cut ends with an ellipsis. */
	@Implementation
	protected static String truncate(String label, int maxWidth, int maxLines)
	{
		StringBuilder rv = new StringBuilder();
		for (int line = 0; line < maxLines && line * maxWidth < label.length(); line++) {
			int end = Math.min(label.length(), (line + 1) * maxWidth);
			if (line > 0) {
				rv.append('\n');
			}
			if (line == maxLines - 1 && end < label.length()) {
				rv.append(label, line * maxWidth, end - 1).append('\u2026');
			} else {
				rv.append(label, line * maxWidth, end);
			}
		}
		return rv.toString();
	}
}
