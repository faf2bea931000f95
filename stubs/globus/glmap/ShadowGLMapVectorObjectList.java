// The engine's stand-in (see ../shared/standin.md): GLMapVectorObjectList.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(value = GLMapVectorObjectList.class, callNativeMethodsByDefault = true)
public class ShadowGLMapVectorObjectList extends ShadowGLNativeObject
{
	final List<GLMapVectorObject> objects = new ArrayList<>();

	static List<GLMapVectorObject> objects(GLMapVectorObjectList list)
	{
		return ((ShadowGLMapVectorObjectList) Shadow.extract(list)).objects;
	}

	@Implementation
	protected static long create() { return ShadowGLNativeObjectPool.newHandle(null); }

	/**
	 * Returns a fixed 1 in this stub, where the engine returns its native dispose function for the
	 * pool to call on release; the release shadow ignores the value here.
	 */
	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected GLMapBBox getBBox()
	{
		GLMapBBox rv = null;
		for (GLMapVectorObject obj : objects) {
			for (MapPoint pt : ShadowGLMapVectorObject.data(obj).points) {
				rv = MapCamera.addPoint(rv, pt);
			}
		}
		return rv != null ? rv : new GLMapBBox();
	}

	@Implementation
	protected GLMapVectorObject[] toArray() { return objects.toArray(new GLMapVectorObject[0]); }

	@Implementation
	protected long size() { return objects.size(); }

	@Implementation
	protected GLMapVectorObject get(long index) { return objects.get((int) index); }

	@Implementation
	protected GLMapVectorObject find(String key, String value)
	{
		for (GLMapVectorObject obj : objects) {
			if (value.equals(ShadowGLMapVectorObject.data(obj).tag(key))) {
				return obj;
			}
		}
		return null;
	}

	@Implementation
	protected long indexOf(GLMapVectorObject obj) { return objects.indexOf(obj); }

	/** The object nearest to searchPoint within searchRadius meters; the screen point is not used. */
	@Implementation
	protected GLMapVectorObject findNearPoint(long screenX, long screenY, GLMapViewRenderer renderModel, MapPoint searchPoint, double searchRadius)
	{
		GLMapVectorObject rv = null;
		double best = renderModel.convertMetersToInternal(searchRadius);
		for (GLMapVectorObject obj : objects) {
			MapPoint nearest = ShadowGLMapVectorObject.data(obj).nearest(searchPoint);
			if (nearest != null && VectorData.dist(nearest, searchPoint) <= best) {
				best = VectorData.dist(nearest, searchPoint);
				rv = obj;
			}
		}
		return rv;
	}

	@Implementation
	protected void insertObject(long index, GLMapVectorObject obj) { objects.add((int) index, obj); }

	/** Inserts a point object at index. */
	@Implementation
	protected boolean addPoint(long index, double x, double y)
	{
		if (index < 0 || index > objects.size()) {
			return false;
		}
		objects.add((int) index, GLMapVectorObject.createPoint(new MapPoint(x, y)));
		return true;
	}

	/** Moves the point object at index. */
	@Implementation
	protected boolean updatePoint(long index, double x, double y)
	{
		if (index < 0 || index >= objects.size()) {
			return false;
		}
		VectorData data = ShadowGLMapVectorObject.data(objects.get((int) index));
		if (data.type != GLMapVectorObject.Type.Point) {
			return false;
		}
		data.points.set(0, new MapPoint(x, y));
		return true;
	}

	@Implementation
	protected void remove(long index) { objects.remove((int) index); }

	@Implementation
	protected void setObjectTag(long index, String key, String value) { objects.get((int) index).setValueForKey(key, value); }

	@Implementation
	protected void setObjectTagTruncated(long index, String key, String value, int maxWidth, int maxLines)
	{
		setObjectTag(index, key, value != null ? ShadowGLMapValue.truncate(value, maxWidth, maxLines) : null);
	}

	/** Groups objects whose points lie within scale internal units of each other, in the order of their first member. */
	@Implementation
	protected GLMapVectorObjectList[] cluster(double scale)
	{
		List<GLMapVectorObjectList> rv = new ArrayList<>();
		for (List<GLMapVectorObject> group : VectorData.group(objects, GLMapVectorObject::point, scale)) {
			GLMapVectorObjectList list = new GLMapVectorObjectList();
			objects(list).addAll(group);
			rv.add(list);
		}
		return rv.toArray(new GLMapVectorObjectList[0]);
	}
}
