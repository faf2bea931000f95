// The engine's stand-in (see ../shared/standin.md): the geometry and tags of a vector object, in
// internal units, with GeoJSON in and out through org.json.
package globus.glmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class VectorData
{
	int type;
	final List<MapPoint> points = new ArrayList<>();
	/** Lines as {first point, point count}; polygons as {first line, line count}, their rings. */
	final List<int[]> lines = new ArrayList<>();
	final List<int[]> polygons = new ArrayList<>();
	final Map<String, List<String>> tags = new LinkedHashMap<>();

	VectorData(int type) { this.type = type; }

	VectorData copy()
	{
		VectorData rv = new VectorData(type);
		for (MapPoint pt : points) {
			rv.points.add(new MapPoint(pt.x, pt.y));
		}
		rv.lines.addAll(lines);
		rv.polygons.addAll(polygons);
		for (Map.Entry<String, List<String>> tag : tags.entrySet()) {
			rv.tags.put(tag.getKey(), new ArrayList<>(tag.getValue()));
		}
		return rv;
	}

	void addLine(List<MapPoint> line)
	{
		lines.add(new int[]{points.size(), line.size()});
		points.addAll(line);
	}

	void addPolygon(List<List<MapPoint>> rings)
	{
		polygons.add(new int[]{lines.size(), rings.size()});
		for (List<MapPoint> ring : rings) {
			addLine(ring);
		}
	}

	List<MapPoint> line(int i)
	{
		return points.subList(lines.get(i)[0], lines.get(i)[0] + lines.get(i)[1]);
	}

	String tag(String key)
	{
		List<String> values = tags.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** Key to first value, as style rules test them. */
	Map<String, String> firstTags()
	{
		Map<String, String> rv = new LinkedHashMap<>();
		for (String key : tags.keySet()) {
			rv.put(key, tag(key));
		}
		return rv;
	}

	GLMapBBox bbox()
	{
		GLMapBBox rv = null;
		for (MapPoint pt : points) {
			rv = MapCamera.addPoint(rv, pt);
		}
		return rv != null ? rv : new GLMapBBox();
	}

	/** The point of the geometry nearest to pt: a vertex of a point object, else on a segment, a ring's closing one too. */
	MapPoint nearest(MapPoint pt)
	{
		MapPoint best = null;
		if (type == GLMapVectorObject.Type.Point) {
			for (MapPoint p : points) {
				if (best == null || dist(p, pt) < dist(best, pt)) {
					best = p;
				}
			}
			return best;
		}
		for (int i = 0; i < lines.size(); i++) {
			List<MapPoint> line = line(i);
			for (int j = 0; j < line.size(); j++) {
				MapPoint a = line.get(j), b = line.get(type == GLMapVectorObject.Type.Polygon ? (j + 1) % line.size() : Math.min(j + 1, line.size() - 1));
				double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
				double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((pt.x - a.x) * dx + (pt.y - a.y) * dy) / len));
				MapPoint p = new MapPoint(a.x + t * dx, a.y + t * dy);
				if (best == null || dist(p, pt) < dist(best, pt)) {
					best = p;
				}
			}
		}
		return best;
	}

	/** The nearest point, where it lies within maxMeters, turned into internal units as the renderer turns them. */
	MapPoint nearest(MapPoint pt, GLMapViewRenderer renderer, double maxMeters)
	{
		MapPoint nearest = nearest(pt);
		return nearest != null && dist(nearest, pt) <= renderer.convertMetersToInternal(maxMeters) ? nearest : null;
	}

	/** Items whose points lie within maxDistance of each other, chained, in groups ordered by their first member. */
	static <T> List<List<T>> group(List<T> items, Function<T, MapPoint> at, double maxDistance)
	{
		int[] first = new int[items.size()];
		for (int i = 0; i < first.length; i++) {
			first[i] = i;
			for (int j = 0; j < i; j++) {
				if (dist(at.apply(items.get(i)), at.apply(items.get(j))) <= maxDistance) {
					int from = Math.max(first[i], first[j]), to = Math.min(first[i], first[j]);
					for (int k = 0; k <= i; k++) {
						if (first[k] == from) {
							first[k] = to;
						}
					}
				}
			}
		}
		Map<Integer, List<T>> rv = new LinkedHashMap<>();
		for (int i = 0; i < first.length; i++) {
			rv.computeIfAbsent(first[i], f -> new ArrayList<>()).add(items.get(i));
		}
		return new ArrayList<>(rv.values());
	}

	static double dist(MapPoint a, MapPoint b) { return Math.hypot(a.x - b.x, a.y - b.y); }

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VectorData)) {
			return false;
		}
		VectorData other = (VectorData) obj;
		return type == other.type && Arrays.equals(coords(), other.coords()) && tags.equals(other.tags)
				&& Arrays.deepEquals(lines.toArray(), other.lines.toArray()) && Arrays.deepEquals(polygons.toArray(), other.polygons.toArray());
	}

	@Override
	public int hashCode() { return 31 * Arrays.hashCode(coords()) + tags.hashCode(); }

	private double[] coords()
	{
		double[] rv = new double[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			rv[2 * i] = points.get(i).x;
			rv[2 * i + 1] = points.get(i).y;
		}
		return rv;
	}

	// ------ GeoJSON ------
	/** The objects of a FeatureCollection, a Feature or a geometry. */
	static List<VectorData> fromGeoJSON(String text) throws JSONException
	{
		JSONObject json = new JSONObject(text);
		List<VectorData> rv = new ArrayList<>();
		switch (json.getString("type")) {
			case "FeatureCollection":
				JSONArray features = json.getJSONArray("features");
				for (int i = 0; i < features.length(); i++) {
					rv.add(fromFeature(features.getJSONObject(i)));
				}
				break;
			case "Feature":
				rv.add(fromFeature(json));
				break;
			default:
				rv.add(fromGeometry(json));
		}
		return rv;
	}

	private static VectorData fromFeature(JSONObject feature) throws JSONException
	{
		VectorData rv = fromGeometry(feature.getJSONObject("geometry"));
		JSONObject properties = feature.optJSONObject("properties");
		if (properties != null) {
			for (String key : properties.keySet()) {
				Object value = properties.get(key);
				List<String> values = new ArrayList<>();
				if (value instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) value).length(); i++) {
						values.add(((JSONArray) value).getString(i));
					}
				} else {
					values.add(String.valueOf(value));
				}
				rv.tags.put(key, values);
			}
		}
		return rv;
	}

	private static VectorData fromGeometry(JSONObject geometry) throws JSONException
	{
		String type = geometry.getString("type");
		JSONArray c = geometry.getJSONArray("coordinates");
		VectorData rv;
		switch (type) {
			case "Point":
				rv = new VectorData(GLMapVectorObject.Type.Point);
				rv.points.add(point(c));
				break;
			case "MultiPoint":
				rv = new VectorData(GLMapVectorObject.Type.Point);
				rv.points.addAll(line(c));
				break;
			case "LineString":
				rv = new VectorData(GLMapVectorObject.Type.Line);
				rv.addLine(line(c));
				break;
			case "MultiLineString":
				rv = new VectorData(GLMapVectorObject.Type.Line);
				for (int i = 0; i < c.length(); i++) {
					rv.addLine(line(c.getJSONArray(i)));
				}
				break;
			case "Polygon":
				rv = new VectorData(GLMapVectorObject.Type.Polygon);
				rv.addPolygon(rings(c));
				break;
			case "MultiPolygon":
				rv = new VectorData(GLMapVectorObject.Type.Polygon);
				for (int i = 0; i < c.length(); i++) {
					rv.addPolygon(rings(c.getJSONArray(i)));
				}
				break;
			default:
				throw new JSONException("Unsupported geometry type " + type);
		}
		return rv;
	}

	private static MapPoint point(JSONArray lonLat) throws JSONException
	{
		return MapCamera.geoToInternal(lonLat.getDouble(1), lonLat.getDouble(0));
	}

	private static List<MapPoint> line(JSONArray c) throws JSONException
	{
		List<MapPoint> rv = new ArrayList<>();
		for (int i = 0; i < c.length(); i++) {
			rv.add(point(c.getJSONArray(i)));
		}
		return rv;
	}

	private static List<List<MapPoint>> rings(JSONArray c) throws JSONException
	{
		List<List<MapPoint>> rv = new ArrayList<>();
		for (int i = 0; i < c.length(); i++) {
			rv.add(line(c.getJSONArray(i)));
		}
		return rv;
	}

	String toGeoJSON() throws JSONException
	{
		JSONObject geometry = new JSONObject();
		JSONArray c = new JSONArray();
		if (type == GLMapVectorObject.Type.Point) {
			geometry.put("type", points.size() == 1 ? "Point" : "MultiPoint");
			c = points.size() == 1 ? lonLat(points.get(0)) : lonLats(points);
		} else if (type == GLMapVectorObject.Type.Line) {
			geometry.put("type", "MultiLineString");
			for (int i = 0; i < lines.size(); i++) {
				c.put(lonLats(line(i)));
			}
		} else {
			geometry.put("type", "MultiPolygon");
			for (int[] polygon : polygons) {
				JSONArray rings = new JSONArray();
				for (int i = polygon[0]; i < polygon[0] + polygon[1]; i++) {
					rings.put(lonLats(line(i)));
				}
				c.put(rings);
			}
		}
		geometry.put("coordinates", c);
		JSONObject properties = new JSONObject();
		for (Map.Entry<String, List<String>> tag : tags.entrySet()) {
			properties.put(tag.getKey(), tag.getValue().size() == 1 ? tag.getValue().get(0) : new JSONArray(tag.getValue()));
		}
		return new JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", properties).toString();
	}

	private static JSONArray lonLat(MapPoint pt) throws JSONException
	{
		MapGeoPoint geo = new MapGeoPoint(pt);
		return new JSONArray().put(geo.lon).put(geo.lat);
	}

	private static JSONArray lonLats(List<MapPoint> line) throws JSONException
	{
		JSONArray rv = new JSONArray();
		for (MapPoint pt : line) {
			rv.put(lonLat(pt));
		}
		return rv;
	}
}
