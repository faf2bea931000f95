// The engine's stand-in (see ../shared/standin.md): GLMapMarkerStyleCollection, its styles, and
// the marker slots that its data callback fills.
package globus.glmap;

import android.graphics.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

@Implements(value = GLMapMarkerStyleCollection.class, callNativeMethodsByDefault = true)
public class ShadowGLMapMarkerStyleCollection extends ShadowGLNativeObject
{
	/** What fillData or fillUnionData wrote for one marker or cluster. */
	static final class Slot
	{
		int style = -1;
		String text;
		int textStyleIndex = -1;
		Point textOffset;
		GLMapVectorStyle textStyle;
	}

	private static final Map<Long, Slot> slots = new ConcurrentHashMap<>();

	final List<Object[]> styles = new ArrayList<>();
	final List<String> names = new ArrayList<>();
	GLMapMarkerStyleCollectionDataCallback dataCallback;

	static ShadowGLMapMarkerStyleCollection of(GLMapMarkerStyleCollection styles) { return Shadow.extract(styles); }

	/** Hands fill a new slot and returns what it wrote there. */
	static Slot fill(LongConsumer fill)
	{
		long handle = ShadowGLNativeObjectPool.newHandle(null);
		Slot slot = new Slot();
		slots.put(handle, slot);
		fill.accept(handle);
		return slots.remove(handle);
	}

	@Implementation
	protected static long create() { return ShadowGLNativeObjectPool.newHandle(null); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected int addStyle(GLMapMarkerImage[] images, GLMapVectorStyle textStyle, Point offset)
	{
		styles.add(new Object[]{images.clone(), textStyle, offset});
		names.add(null);
		return styles.size() - 1;
	}

	@Implementation
	protected void setStyleName(int idx, String name) { names.set(idx, name); }

	@Implementation
	protected void setDataCallback(GLMapMarkerStyleCollectionDataCallback callback) { dataCallback = callback; }

	@Implementation
	protected static void setMarkerStyle(long marker, int styleIdx) { slots.get(marker).style = styleIdx; }

	@Implementation
	protected static void setMarkerText(long marker, String text, int styleIdx, Point offset, GLMapVectorStyle textStyle)
	{
		Slot slot = slots.get(marker);
		slot.text = text;
		slot.textStyleIndex = styleIdx;
		slot.textOffset = offset;
		slot.textStyle = textStyle;
	}
}
