// The engine's stand-in (see ../shared/standin.md): GLMapVectorObject, its geometry and tags.
package globus.glmap;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@Implements(value = GLMapVectorObject.class, callNativeMethodsByDefault = true)
public class ShadowGLMapVectorObject extends ShadowGLNativeObject
{
	static VectorData data(GLMapVectorObject obj) { return ((ShadowGLMapVectorObject) Shadow.extract(obj)).created(); }

	VectorData data() { return created(); }

	/** A new object, through its own constructor, holding data. */
	static GLMapVectorObject make(VectorData data)
	{
		return ReflectionHelpers.callConstructor(GLMapVectorObject.class, ClassParameter.from(long.class, ShadowGLNativeObjectPool.newHandle(data)));
	}

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected boolean isEqual(GLMapVectorObject other) { return data().equals(data(other)); }

	@Implementation
	public int hashCode() { return data().hashCode(); }

	@Implementation
	protected int compare(GLMapVectorObject other)
	{
		return other == null ? 1 : isEqual(other) ? 0 : hashCode() >= other.hashCode() ? 1 : -1;
	}

	// ------ Create ------
	@Implementation
	protected static Object createFromGeoJSONOrError(String geoJSON)
	{
		try {
			GLMapVectorObjectList rv = new GLMapVectorObjectList();
			for (VectorData data : VectorData.fromGeoJSON(geoJSON)) {
				ShadowGLMapVectorObjectList.objects(rv).add(make(data));
			}
			return rv;
		} catch (JSONException e) {
			return new GLMapError(e.getMessage());
		}
	}

	@Implementation
	protected static Object createFromGeoJSONStreamOrError(InputStream geoJSON)
	{
		try {
			return createFromGeoJSONOrError(new String(geoJSON.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new GLMapError(e.getMessage());
		}
	}

	@Implementation
	protected static GLMapVectorObject createPoint(MapPoint point)
	{
		VectorData data = new VectorData(GLMapVectorObject.Type.Point);
		data.points.add(new MapPoint(point.x, point.y));
		return make(data);
	}

	@Implementation
	protected static GLMapVectorObject createGeoPoint(MapGeoPoint point) { return createPoint(MapCamera.geoToInternal(point.lat, point.lon)); }

	@Implementation
	protected static GLMapVectorObject createMultiline(MapPoint[][] pp)
	{
		VectorData data = new VectorData(GLMapVectorObject.Type.Line);
		for (MapPoint[] line : pp) {
			data.addLine(copy(line));
		}
		return make(data);
	}

	@Implementation
	protected static GLMapVectorObject createMultilineGeo(MapGeoPoint[][] pp) { return createMultiline(internal(pp)); }

	@Implementation
	protected static GLMapVectorObject createPolygon(MapPoint[][] pp)
	{
		VectorData data = new VectorData(GLMapVectorObject.Type.Polygon);
		List<List<MapPoint>> rings = new ArrayList<>();
		for (MapPoint[] ring : pp) {
			rings.add(copy(ring));
		}
		data.addPolygon(rings);
		return make(data);
	}

	@Implementation
	protected static GLMapVectorObject createPolygonGeo(MapGeoPoint[][] pp) { return createPolygon(internal(pp)); }

	/** The great-circle line from start to end, with a vertex at least every vertMeters. */
	@Implementation
	protected static GLMapVectorObject createGeoLine(MapGeoPoint start, MapGeoPoint end, double vertMeters)
	{
		double[] a = unit(start), b = unit(end);
		double angle = Math.acos(Math.max(-1, Math.min(1, a[0] * b[0] + a[1] * b[1] + a[2] * b[2])));
		int segments = Math.max(1, (int) Math.ceil(angle * MapCamera.EARTH_RADIUS / vertMeters));
		MapPoint[] line = new MapPoint[segments + 1];
		for (int i = 0; i <= segments; i++) {
			double t = (double) i / segments;
			double ka = angle == 0 ? 1 - t : Math.sin((1 - t) * angle) / Math.sin(angle);
			double kb = angle == 0 ? t : Math.sin(t * angle) / Math.sin(angle);
			double x = ka * a[0] + kb * b[0], y = ka * a[1] + kb * b[1], z = ka * a[2] + kb * b[2];
			line[i] = MapCamera.geoToInternal(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x)));
		}
		return createMultiline(new MapPoint[][]{line});
	}

	private static double[] unit(MapGeoPoint pt)
	{
		double lat = Math.toRadians(pt.lat), lon = Math.toRadians(pt.lon);
		return new double[]{Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
	}

	private static List<MapPoint> copy(MapPoint[] line)
	{
		List<MapPoint> rv = new ArrayList<>();
		for (MapPoint pt : line) {
			rv.add(new MapPoint(pt.x, pt.y));
		}
		return rv;
	}

	private static MapPoint[][] internal(MapGeoPoint[][] pp)
	{
		MapPoint[][] rv = new MapPoint[pp.length][];
		for (int i = 0; i < pp.length; i++) {
			rv[i] = new MapPoint[pp[i].length];
			for (int j = 0; j < pp[i].length; j++) {
				rv[i][j] = MapCamera.geoToInternal(pp[i][j].lat, pp[i][j].lon);
			}
		}
		return rv;
	}

	// ------ Geometry ------
	@Implementation
	protected int getType() { return data().type; }

	@Implementation
	protected MapPoint point()
	{
		MapPoint pt = data().points.get(0);
		return new MapPoint(pt.x, pt.y);
	}

	@Implementation
	protected GLMapBBox getBBox() { return data().bbox(); }

	@Implementation
	protected String asGeoJSON()
	{
		try {
			return data().toGeoJSON();
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected MapPoint findNearestPoint(GLMapViewRenderer renderModel, MapPoint point, double maxDistMetersXY)
	{
		return data().nearest(point, renderModel, maxDistMetersXY);
	}

	@Implementation
	protected int getPointCount() { return data().points.size(); }

	@Implementation
	protected int getLineCount() { return data().lines.size(); }

	@Implementation
	protected int getPolygonCount() { return data().polygons.size(); }

	@Implementation
	protected int getLinePointStart(int line) { return data().lines.get(line)[0]; }

	@Implementation
	protected int getLinePointCount(int line) { return data().lines.get(line)[1]; }

	@Implementation
	protected int getPolygonLineStart(int polygon) { return data().polygons.get(polygon)[0]; }

	@Implementation
	protected int getPolygonLineCount(int polygon) { return data().polygons.get(polygon)[1]; }

	@Implementation
	protected void getPointAtIndex(int pointId, MapPoint point)
	{
		point.x = data().points.get(pointId).x;
		point.y = data().points.get(pointId).y;
	}

	// ------ Tags ------
	@Implementation
	protected GLMapValue valueForKey(String key)
	{
		String value = data().tag(key);
		return value != null ? new GLMapValue(value) : null;
	}

	@Implementation
	protected GLMapValue[] valuesForKey(String key)
	{
		List<String> values = data().tags.get(key);
		if (values == null) {
			return null;
		}
		GLMapValue[] rv = new GLMapValue[values.size()];
		for (int i = 0; i < rv.length; i++) {
			rv[i] = new GLMapValue(values.get(i));
		}
		return rv;
	}

	@Implementation
	protected void setValueForKey(String key, String value)
	{
		if (value == null) {
			data().tags.remove(key);
		} else {
			data().tags.put(key, new ArrayList<>(Arrays.asList(value)));
		}
	}

	/** The name in the first of the settings' languages that has one, else `name`; tag gives a key's value. */
	static String localizedName(Function<String, String> tag, GLMapLocaleSettings settings)
	{
		for (String language : settings.languages) {
			String name = tag.apply("name:" + language);
			if (name != null) {
				return name;
			}
		}
		return tag.apply("name");
	}

	@Implementation
	protected GLMapValue localizedName(GLMapLocaleSettings settings)
	{
		String name = localizedName(data()::tag, settings);
		return name != null ? new GLMapValue(name) : null;
	}

	@Implementation
	protected void copyProperties(GLMapTagsContainer another)
	{
		for (Map.Entry<String, List<String>> tag : data((GLMapVectorObject) another).tags.entrySet()) {
			data().tags.put(tag.getKey(), new ArrayList<>(tag.getValue()));
		}
	}

	// ------ Draw attributes ------
	@Implementation
	protected GLMapVectorStyle getDrawAttributes(GLMapViewRenderer mapView, GLMapVectorCascadeStyle overrideStyle)
	{
		ShadowGLMapViewRenderer renderer = Shadow.extract(mapView);
		return drawAttributes(overrideStyle != null ? overrideStyle : renderer.style, renderer.localeSettings, 0);
	}

	@Implementation
	protected GLMapVectorStyle getDrawAttributes2(GLMapVectorCascadeStyle overrideStyle, GLMapLocaleSettings localeSettings, int elideTextSize)
	{
		return drawAttributes(overrideStyle, localeSettings, elideTextSize);
	}

	/** The declarations of the rules that match, later ones winning; null when none does. */
	private GLMapVectorStyle drawAttributes(GLMapVectorCascadeStyle style, GLMapLocaleSettings localeSettings, int elideTextSize)
	{
		if (style == null) {
			return null;
		}
		ShadowGLMapVectorCascadeStyle cascade = ShadowGLMapVectorCascadeStyle.of(style);
		Map<String, String> attributes = new LinkedHashMap<>();
		boolean matched = false;
		for (MapCssRule rule : cascade.rules()) {
			if (rule.matches(data().type, data().firstTags())) {
				attributes.putAll(rule.declarations);
				matched = true;
			}
		}
		if (!matched) {
			return null;
		}
		String textKey = attributes.get("text");
		if (textKey != null) {
			String text = textKey.equals("name") ? localizedName(data()::tag, localeSettings) : data().tag(textKey);
			if (text != null && elideTextSize > 0) {
				text = ShadowGLMapValue.truncate(text, elideTextSize, 1);
			}
			attributes.put("text", text != null ? text : "");
		}
		if (cascade.tintFunction != null && attributes.containsKey("icon-tint")) {
			int tint = ShadowGLMapVectorStyle.color(attributes.get("icon-tint"));
			attributes.put("icon-tint", String.format("#%08X", cascade.tintFunction.apply(0xFFFFFFFF, tint)));
		}
		return ShadowGLMapVectorStyle.make(attributes);
	}
}
