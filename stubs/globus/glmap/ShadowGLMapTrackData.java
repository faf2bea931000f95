// The engine's stand-in (see ../shared/standin.md): GLMapTrackData, points with colours, lengths in
// meters along the line.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = GLMapTrackData.class, callNativeMethodsByDefault = true)
public class ShadowGLMapTrackData extends ShadowGLNativeObject
{
	static final int POINT_BYTES = 12;
	/** The point slots that a PointsCallback is handed: {x, y, colour}. */
	private static final Map<Long, double[]> slots = new ConcurrentHashMap<>();

	/** Points as {x, y, colour}. */
	List<double[]> points() { return created(); }

	static List<double[]> points(GLMapTrackData data) { return ((ShadowGLMapTrackData) Shadow.extract(data)).points(); }

	private static GLMapTrackData make(List<double[]> points) { return new GLMapTrackData(ShadowGLNativeObjectPool.newHandle(points)); }

	@Implementation
	protected static long createWithCallback(GLMapTrackData.PointsCallback cb, int pointCount)
	{
		List<double[]> points = new ArrayList<>();
		for (int i = 0; i < pointCount; i++) {
			long slot = ShadowGLNativeObjectPool.newHandle(null);
			slots.put(slot, new double[3]);
			cb.fillData(i, slot);
			points.add(slots.remove(slot));
		}
		return ShadowGLNativeObjectPool.newHandle(points);
	}

	/** Chunks of int x, int y, int colour in the machine's byte order. */
	@Implementation
	protected static long createWithData(List<byte[]> data)
	{
		List<double[]> points = new ArrayList<>();
		for (byte[] chunk : data) {
			ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
			while (buffer.remaining() >= POINT_BYTES) {
				points.add(new double[]{buffer.getInt(), buffer.getInt(), buffer.getInt()});
			}
		}
		return ShadowGLNativeObjectPool.newHandle(points);
	}

	@Implementation
	protected static void setPointData(long ptr, int x, int y, int color)
	{
		double[] slot = slots.get(ptr);
		slot[0] = x;
		slot[1] = y;
		slot[2] = color;
	}

	@Implementation
	protected static void setPointDataGeo(long ptr, double lat, double lon, int color)
	{
		MapPoint pt = MapCamera.geoToInternal(lat, lon);
		setPointData(ptr, (int) Math.round(pt.x), (int) Math.round(pt.y), color);
	}

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected int getByteCount() { return points().size() * POINT_BYTES; }

	@Implementation
	protected GLMapBBox getBBox()
	{
		GLMapBBox rv = null;
		for (double[] pt : points()) {
			rv = MapCamera.addPoint(rv, new MapPoint(pt[0], pt[1]));
		}
		return rv != null ? rv : new GLMapBBox();
	}

	private static MapPoint at(double[] pt) { return new MapPoint(pt[0], pt[1]); }

	/** Meters of the segment from point i to point i + 1. */
	private double segment(int i)
	{
		MapPoint a = at(points().get(i)), b = at(points().get(i + 1));
		return VectorData.dist(a, b) / MapCamera.metersToInternal(1, (a.y + b.y) / 2);
	}

	@Implementation
	protected double calculateLength()
	{
		double rv = 0;
		for (int i = 0; i + 1 < points().size(); i++) {
			rv += segment(i);
		}
		return rv;
	}

	/** The x and y of the point at each distance in meters along the line. */
	@Implementation
	protected double[] sample(double[] step)
	{
		double[] rv = new double[step.length * 2];
		for (int i = 0; i < step.length; i++) {
			MapPoint pt = pointAtLineDistance(step[i]);
			rv[2 * i] = pt.x;
			rv[2 * i + 1] = pt.y;
		}
		return rv;
	}

	@Implementation
	protected GLMapTrackData copyTrackAndAddPoint(double x, double y, int color, boolean preserveDuplicatePoints)
	{
		List<double[]> points = new ArrayList<>(points());
		double[] last = points.isEmpty() ? null : points.get(points.size() - 1);
		if (preserveDuplicatePoints || last == null || last[0] != Math.round(x) || last[1] != Math.round(y)) {
			points.add(new double[]{Math.round(x), Math.round(y), color});
		}
		return make(points);
	}

	@Implementation
	protected GLMapTrackData copyTrackAndAddGeoPoint(double lat, double lon, int color, boolean preserveDuplicatePoints)
	{
		MapPoint pt = MapCamera.geoToInternal(lat, lon);
		return copyTrackAndAddPoint(pt.x, pt.y, color, preserveDuplicatePoints);
	}

	/** The line as vector data, to measure against. */
	private VectorData line()
	{
		VectorData rv = new VectorData(GLMapVectorObject.Type.Line);
		List<MapPoint> line = new ArrayList<>();
		for (double[] pt : points()) {
			line.add(at(pt));
		}
		rv.addLine(line);
		return rv;
	}

	/** The point of the line nearest to point, within maxDistance meters. */
	@Implementation
	protected MapPoint findNearestPoint(GLMapViewRenderer view, MapPoint point, double maxDistance)
	{
		return line().nearest(point, view, maxDistance);
	}

	@Implementation
	protected MapPoint pointAtLineDistance(double distance)
	{
		List<double[]> points = points();
		for (int i = 0; i + 1 < points.size(); i++) {
			double length = segment(i);
			if (distance <= length) {
				double t = length == 0 ? 0 : distance / length;
				double[] a = points.get(i), b = points.get(i + 1);
				return new MapPoint(a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]));
			}
			distance -= length;
		}
		return at(points.get(points.size() - 1));
	}

	/** Meters along the line to the point of it nearest to at; prev and result are not used. */
	@Implementation
	protected double lineDistanceToPoint(MapPoint at, MapPoint prev, double result)
	{
		MapPoint nearest = line().nearest(at);
		double rv = 0;
		for (int i = 0; i + 1 < points().size(); i++) {
			MapPoint a = at(points().get(i)), b = at(points().get(i + 1));
			double along = VectorData.dist(a, nearest), length = VectorData.dist(a, b);
			if (Math.abs(along + VectorData.dist(nearest, b) - length) < 1e-6) {
				return rv + along / MapCamera.metersToInternal(1, (a.y + b.y) / 2);
			}
			rv += segment(i);
		}
		return rv;
	}
}
