// The engine's stand-in (see ../shared/standin.md): GeometryBuilder.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = GeometryBuilder.class, callNativeMethodsByDefault = true)
public class ShadowGeometryBuilder extends ShadowGLNativeObject
{
	private boolean polygon;
	private final List<List<MapPoint>> lines = new ArrayList<>();
	private final List<MapPoint> points = new ArrayList<>();

	@Implementation
	protected static long create() { return ShadowGLNativeObjectPool.newHandle(null); }

	/**
	 * Returns a fixed 1 in this stub, where the engine returns its native dispose function for the
	 * pool to call on release.
	 */
	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void beginPolygon() { polygon = true; }

	@Implementation
	protected void beginLine() { polygon = false; }

	@Implementation
	protected void addLine(MapPoint[] points)
	{
		List<MapPoint> line = new ArrayList<>();
		for (MapPoint point : points) {
			line.add(new MapPoint(point.x, point.y));
		}
		lines.add(line);
	}

	@Implementation
	protected void addLineCb(int count, GeometryBuilder.GetPointBlock getPointFunc)
	{
		MapPoint[] line = new MapPoint[count];
		for (int i = 0; i < count; i++) {
			MapPoint point = getPointFunc.getPoint(i);
			line[i] = new MapPoint(point.x, point.y);
		}
		addLine(line);
	}

	@Implementation
	protected void addPoint(MapPoint point) { points.add(new MapPoint(point.x, point.y)); }

	@Implementation
	protected void addPointLatLon(double lat, double lon) { points.add(MapCamera.geoToInternal(lat, lon)); }

	/** The lines as a polygon's rings or a multiline, whichever begin came last; else the points. */
	@Implementation
	protected GLMapVectorObject build()
	{
		VectorData data;
		if (!lines.isEmpty()) {
			data = new VectorData(polygon ? GLMapVectorObject.Type.Polygon : GLMapVectorObject.Type.Line);
			if (polygon) {
				data.addPolygon(lines);
			} else {
				for (List<MapPoint> line : lines) {
					data.addLine(line);
				}
			}
		} else if (!points.isEmpty()) {
			data = new VectorData(GLMapVectorObject.Type.Point);
			data.points.addAll(points);
		} else {
			return null;
		}
		return ShadowGLMapVectorObject.make(data.copy());
	}

	@Implementation
	protected void clear()
	{
		lines.clear();
		points.clear();
	}
}
