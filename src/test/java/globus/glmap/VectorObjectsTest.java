/*
 * Tests vector objects under Robolectric. It parses a three-feature GeoJSON (a cafe point, a
 * primary highway line and an untagged triangle), reads types, coordinates, tags and bounding
 * boxes, and writes each object back to GeoJSON and parses it again. It also builds objects from
 * points and through GeometryBuilder, and edits, searches and clusters lists. GEOJSON is also read
 * by StylesTest, so changing its features or tags changes what both files assert.
 */
package globus.glmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VectorObjectsTest
{
	/**
	 * Coordinates are lon, lat pairs, as GeoJSON orders them; the polygon's ring repeats its first
	 * point to close it, so four points give three corners.
	 */
	static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
			+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]},"
			+ "\"properties\":{\"name\":\"Berlin\",\"name:de\":\"Berlin DE\",\"amenity\":\"cafe\",\"cuisine\":[\"tea\",\"cake\"]}},"
			+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[13.0,52.0],[14.0,53.0]]},\"properties\":{\"highway\":\"primary\"}},"
			+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[10,50],[11,50],[11,51],[10,50]]]},\"properties\":{}}]}";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void initialize()
	{
		// The map manager is initialized before each test, as every object call here needs it.
		assertTrue(GLMapManager.Initialize(context, "vector-key", null));
	}

	@Test
	public void geoJSONInAndOut() throws Exception
	{
		GLMapVectorObjectList list = GLMapVectorObject.createFromGeoJSONOrThrow(GEOJSON);
		assertEquals(3, list.size());
		GLMapVectorObject point = list.get(0);
		assertEquals(GLMapVectorObject.Type.Point, point.getType());
		assertEquals(GLMapVectorObject.Type.Line, list.get(1).getType());
		assertEquals(GLMapVectorObject.Type.Polygon, list.get(2).getType());
		// point() is in internal units; converting back to geo gives the original 52.5 and 13.4.
		MapGeoPoint geo = new MapGeoPoint(point.point());
		assertEquals(52.5, geo.lat, 1e-9);
		assertEquals(13.4, geo.lon, 1e-9);
		assertEquals("cafe", point.valueForKey("amenity").getString());
		// An array property yields one value for each element, here tea and cake.
		assertEquals(2, point.valuesForKey("cuisine").length);
		assertNull(point.valueForKey("missing"));
		GLMapBBox bbox = list.getBBox();
		// The list bbox spans all three features: its minimum x comes from the polygon's lon 10
		// and its maximum y from the line's lat 53.
		assertEquals(MapCamera.geoToInternal(50, 10).x, bbox.minX, 1e-6);
		assertEquals(MapCamera.geoToInternal(53, 14).y, bbox.maxY, 1e-6);
		// The stored ring keeps its repeated first point, so the count of 4 minus 1 gives three
		// corners.
		assertEquals(3, list.get(2).getPointCount() - 1);
		assertEquals(1, list.get(2).getPolygonCount());

		// Each object goes through asGeoJSON and back, and its type, point count and bbox east
		// edge (within 1e-3) must survive.
		for (GLMapVectorObject obj : list.toArray()) {
			GLMapVectorObject back = GLMapVectorObject.createFromGeoJSONOrThrow(obj.asGeoJSON()).get(0);
			assertEquals(obj.getType(), back.getType());
			assertEquals(obj.getPointCount(), back.getPointCount());
			assertEquals(obj.getBBox().maxX, back.getBBox().maxX, 1e-3);
		}
		// A tag whose key holds a colon survives the round trip.
		assertEquals("Berlin DE", GLMapVectorObject.createFromGeoJSONOrThrow(point.asGeoJSON()).get(0).valueForKey("name:de").getString());
		GLMapVectorObjectList fromStream = GLMapVectorObject.createFromGeoJSONStreamOrThrow(new ByteArrayInputStream(GEOJSON.getBytes(StandardCharsets.UTF_8)));
		// The stream parse yields an object equal to the string-parsed one though they are
		// distinct instances, so equality compares content.
		assertEquals(point, fromStream.get(0));

		String bad = "{\"type\":\"Feature\",";
		String message = null;
		try {
			// The expected message is whatever org.json reports for the same cut-off text, and the
			// GeoJSON parser must throw with that same message.
			new JSONObject(bad);
		} catch (JSONException e) {
			message = e.getMessage();
		}
		assertEquals(message, assertThrows(Exception.class, () -> GLMapVectorObject.createFromGeoJSONOrThrow(bad)).getMessage());
	}

	@Test
	public void createdAndBuiltObjects()
	{
		// MapPoint coordinates are internal units, so x comes back as the 100 given.
		GLMapVectorObject point = GLMapVectorObject.createPoint(new MapPoint(100, 200));
		assertEquals(100, point.point().x, 0);
		// The ring is given without a closing point, and its line holds exactly the three points
		// passed.
		GLMapVectorObject polygon = GLMapVectorObject.createPolygonGeo(new MapGeoPoint[][]{{new MapGeoPoint(0, 0), new MapGeoPoint(0, 1), new MapGeoPoint(1, 1)}});
		assertEquals(3, polygon.getLinePointCount(polygon.getPolygonLineStart(0)));
		// About 111 km with a vertex at least every 10 km.
		GLMapVectorObject line = GLMapVectorObject.createGeoLine(new MapGeoPoint(0, 0), new MapGeoPoint(1, 0), 10000);
		// About 111 km in steps of at most 10 km takes 12 segments, hence 13 points, and the last
		// one, index 12, is the end point at latitude 1.
		assertEquals(13, line.getPointCount());
		MapPoint last = new MapPoint();
		line.getPointAtIndex(12, last);
		assertEquals(1, new MapGeoPoint(last).lat, 1e-9);

		GeometryBuilder builder = new GeometryBuilder();
		// A builder with nothing added builds null.
		assertNull(builder.build());
		builder.beginPolygon();
		MapPoint[] ring = {new MapPoint(0, 0), new MapPoint(10, 0), new MapPoint(10, 10)};
		builder.addLine(ring);
		// Changing ring[0] after addLine leaves built point 0 at x 0, which shows addLine copied
		// the coordinates.
		ring[0].x = 5;
		MapPoint reused = new MapPoint();
		// The callback hands back one reused MapPoint for every index, yet point 3 (the first of
		// the second line) reads 100, so each returned point is copied at once.
		builder.addLineCb(3, i -> {
			reused.x = 100 + i;
			return reused;
		});
		GLMapVectorObject built = builder.build();
		assertEquals(GLMapVectorObject.Type.Polygon, built.getType());
		// Both added lines belong to the single polygon begun above.
		assertEquals(2, built.getPolygonLineCount(0));
		built.getPointAtIndex(0, reused);
		assertEquals(0, reused.x, 0);
		built.getPointAtIndex(3, reused);
		assertEquals(100, reused.x, 0);
		// Beside the closing edge, from 10, 10 back to 0, 0.
		GLMapViewRenderer renderer = MapViewTest.shownView(context, 100, 100).renderer;
		assertNotNull(built.findNearestPoint(renderer, new MapPoint(2, 3), 0.03));
		// clear() empties the builder, so the next build holds the single point alone.
		builder.clear();
		builder.addPointLatLon(10, 20);
		assertEquals(GLMapVectorObject.Type.Point, builder.build().getType());
	}

	@Test
	public void listEditsAndSearches() throws Exception
	{
		GLMapVectorObjectList list = GLMapVectorObject.createFromGeoJSONOrThrow(GEOJSON);
		GLMapVectorObject line = list.get(1);
		// find returns the stored object itself, not a copy.
		assertSame(line, list.find("highway", "primary"));
		assertNull(list.find("highway", "secondary"));
		assertEquals(1, list.indexOf(line));
		// indexOf(null) gives -1 rather than failing.
		assertEquals(-1, list.indexOf(null));

		// Index 0 is accepted and the list grows to 4, while index 10 lies past the end and is
		// refused.
		assertTrue(list.addPoint(0, 5, 6));
		assertFalse(list.addPoint(10, 5, 6));
		// After the insert, index 0 holds the new point, but index 2 holds the highway line, so
		// updating it as a point fails.
		assertTrue(list.updatePoint(0, 7, 8));
		assertFalse(list.updatePoint(2, 7, 8));
		assertEquals(7, list.get(0).point().x, 0);
		// Removing index 0 leaves the three parsed features, and inserting at 3 appends, giving 4.
		list.remove(0);
		list.insertObject(3, GLMapVectorObject.createPoint(new MapPoint(1, 1)));
		assertEquals(4, list.size());
		// With width 4 and 2 lines, abcdefghij becomes abcd, then efg plus an ellipsis.
		list.setObjectTagTruncated(0, "note", "abcdefghij", 4, 2);
		assertEquals("abcd\nefg\u2026", list.get(0).valueForKey("note").getString());
		// A null value removes the tag.
		list.setObjectTag(0, "note", null);
		assertNull(list.get(0).valueForKey("note"));

		GLMapViewRenderer renderer = new GLMapViewRenderer(context);
		// Lat 52.5 and lon 13.5 lie midway, in degrees, between the highway's two ends.
		MapPoint nearLine = MapCamera.geoToInternal(52.5, 13.5);
		assertSame(line, list.findNearPoint(0, 0, renderer, nearLine, 10000));
		// Far from every feature, nothing is found.
		assertNull(list.findNearPoint(0, 0, renderer, MapCamera.geoToInternal(0, 0), 10000));

		GLMapVectorObjectList points = new GLMapVectorObjectList();
		// Four points on the x axis at 0, 1000, 5000 and 5500.
		points.addPoint(0, 0, 0);
		points.addPoint(1, 1000, 0);
		points.addPoint(2, 5000, 0);
		points.addPoint(3, 5500, 0);
		// At 600, only 5000 and 5500 (500 apart) join, giving three clusters with the pair last;
		// at 1000, 0 and 1000 also join, giving two.
		GLMapVectorObjectList[] clusters = points.cluster(600);
		assertEquals(3, clusters.length);
		assertEquals(2, clusters[2].size());
		assertEquals(2, points.cluster(1000).length);
	}
}
