/*
 * Tests marker layers and track data against a renderer with a live 400 by 300 surface, made in
 * initialize through MapViewTest.shownView. The marker test registers image styles and a callback
 * that picks one style for single markers and another for groups. It then checks grouping against
 * zoom, queries by distance, modify, replace, and restyling by name, reading each marker's chosen
 * style from the layer shadow. The track test builds three points along the equator and checks
 * length, byte size, bounding box, sampling, distance lookups, and how a track layer asks for data
 * covering the view.
 */
package globus.glmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MarkersAndTracksTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set afresh in initialize, so each test starts with a new shown view.
	 */
	private GLMapViewRenderer renderer;

	@Before
	public void initialize()
	{
		assertTrue(GLMapManager.Initialize(context, "markers-key", null));
		renderer = MapViewTest.shownView(context, 400, 300).renderer;
	}

	private static int style(GLMapMarkerLayer layer, Object marker)
	{
		// The shadow keeps an array per marker whose second element is the style slot, and this
		// returns the style index written into that slot.
		return ((ShadowGLMapMarkerStyleCollection.Slot) ShadowGLMapMarkerLayer.of(layer).markers.get(marker)[1]).style;
	}

	@Test
	public void markersArePlacedStyledAndClustered() throws Exception
	{
		GLMapMarkerStyleCollection styles = new GLMapMarkerStyleCollection();
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// dot is the first style added and group the second; group also gets the point 4, 4 on the
		// 8 by 8 bitmap.
		int dot = styles.addStyle(new GLMapMarkerImage("dot", bitmap));
		styles.setStyleName(dot, "dot");
		int group = styles.addStyle(new GLMapMarkerImage("group", bitmap, new Point(4, 4)));
		// The callback returns each object as its own location, writes dot for single markers and
		// group for unions, and ignores the style argument of fillUnionData.
		styles.setDataCallback(new GLMapMarkerStyleCollectionDataCallback() {
			@Override public MapPoint getLocation(Object data) { return (MapPoint) data; }
			@Override public void fillUnionData(int style, long data) { GLMapMarkerStyleCollection.setMarkerStyle(data, group); }
			@Override public void fillData(Object mapObject, long data) { GLMapMarkerStyleCollection.setMarkerStyle(data, dot); }
		});
		MapPoint center = renderer.getMapCenter();
		// a and b lie 100 internal units apart and c lies 1e8 away, so at the default zoom a and b
		// are grouped while c stays single with style dot.
		MapPoint a = new MapPoint(center.x, center.y), b = new MapPoint(center.x + 100, center.y), c = new MapPoint(center.x + 1e8, center.y);
		GLMapMarkerLayer layer = new GLMapMarkerLayer(new Object[]{a, b, c}, styles, 30, 5);
		renderer.add(layer);
		assertEquals(dot, style(layer, c));
		assertTrue(layer.markerIsGrouped(a));
		assertFalse(layer.markerIsGrouped(c));
		// At zoom 22 the same gap no longer groups a.
		renderer.setMapZoom(22);
		assertFalse(layer.markerIsGrouped(a));

		// Near a the query returns two objects, and it returns null rather than an empty array
		// when nothing lies near the point.
		assertEquals(2, layer.objectsNearPoint(renderer, a, 5).length);
		assertNull(layer.objectsNearPoint(renderer, new MapPoint(0, 0), 1));
		boolean[] modified = new boolean[1];
		MapPoint d = new MapPoint(center.x, center.y + 5);
		// modify adds d, removes c, and runs its completion before returning; d, 5 units from a,
		// is grouped.
		layer.modify(new Object[]{d}, Set.of(c), false, () -> modified[0] = true);
		assertTrue(modified[0]);
		assertTrue(layer.haveObject(d));
		assertFalse(layer.haveObject(c));
		assertTrue(layer.markerIsGrouped(d));
		// replace swaps in a whole new object set, so a is gone afterwards.
		layer.replace(new Object[]{c}, styles, 30);
		assertFalse(layer.haveObject(a));

		GLMapVectorObjectList objects = GLMapVectorObject.createFromGeoJSONOrThrow(VectorObjectsTest.GEOJSON);
		// Markers are made for all three vector objects, but only the first matches the cascade
		// rule and gets dot, while the second gets -1.
		GLMapMarkerLayer fromObjects = new GLMapMarkerLayer(objects, GLMapVectorCascadeStyle.createStyle("node[amenity=cafe] { icon-image: dot; }"), styles, 0, 6);
		assertEquals(3, ShadowGLMapMarkerLayer.of(fromObjects).markers.size());
		assertEquals(dot, style(fromObjects, objects.get(0)));
		assertEquals(-1, style(fromObjects, objects.get(1)));
		// In this collection group comes first, so dot has index 1; changeStyle looks the name up
		// again and moves the first object to 1.
		GLMapMarkerStyleCollection renamed = new GLMapMarkerStyleCollection();
		renamed.addStyle(new GLMapMarkerImage("group", bitmap));
		renamed.setStyleName(renamed.addStyle(new GLMapMarkerImage("dot", bitmap)), "dot");
		fromObjects.changeStyle(renamed);
		assertEquals(1, style(fromObjects, objects.get(0)));
	}

	@Test
	public void tracksMeasureTheirPoints()
	{
		// Three points at lat 0 and lon 0, 0.01 and 0.02, built through a callback that fills each
		// point by index.
		GLMapTrackData data = new GLMapTrackData((i, ptr) -> GLMapTrackData.setPointDataGeo(ptr, 0, i * 0.01, 0xff0000ff), 3);
		// Meters per degree along a great circle, so the 0.02-degree track should measure 0.02
		// times this, within 1 meter.
		double degree = 2 * Math.PI * MapCamera.EARTH_RADIUS / 360;
		assertEquals(0.02 * degree, data.calculateLength(), 1);
		// Three points take 36 bytes, 12 per point; one more point gives 48, and passing true
		// instead of false gives 60.
		assertEquals(36, data.getByteCount());
		GLMapBBox bbox = data.getBBox();
		assertEquals(MapCamera.geoToInternal(0, 0.02).x, bbox.maxX, 1);
		// sample takes distances along the line and returns coordinates; the first value is the x
		// of the point 0.01 degrees along.
		double[] samples = data.sample(new double[]{0.01 * degree});
		assertEquals(MapCamera.geoToInternal(0, 0.01).x, samples[0], 1);

		// pointAtLineDistance and lineDistanceToPoint invert each other: 0.015 degrees along lands
		// at lon 0.015, and that point maps back to the same distance.
		MapPoint at = data.pointAtLineDistance(0.015 * degree);
		assertEquals(0.015, new MapGeoPoint(at).lon, 1e-6);
		assertEquals(0.015 * degree, data.lineDistanceToPoint(at, null, 0), 1);
		// Offset by 50 meters in y, the point is found within a radius of 100 at the same x, and
		// not found within 10.
		MapPoint off = new MapPoint(at.x, at.y + renderer.convertMetersToInternal(50));
		assertEquals(at.x, data.findNearestPoint(renderer, off, 100).x, 1e-6);
		assertNull(data.findNearestPoint(renderer, off, 10));

		GLMapTrackData longer = data.copyTrackAndAddGeoPoint(0, 0.03, 0xff0000ff, false);
		assertEquals(0.03 * degree, longer.calculateLength(), 1);
		assertEquals(48, longer.copyTrackAndAddGeoPoint(0, 0.03, 0, false).getByteCount());
		assertEquals(60, longer.copyTrackAndAddGeoPoint(0, 0.03, 0, true).getByteCount());

		// Native-order ints read as two points of three values each (x, y and a third int), giving
		// a bbox from 10, 20 to 30, 40.
		ByteBuffer bytes = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder());
		bytes.putInt(10).putInt(20).putInt(1).putInt(30).putInt(40).putInt(2);
		GLMapTrackData fromBytes = new GLMapTrackData(List.of(bytes.array()));
		assertArrayEquals(new double[]{10, 20, 30, 40}, new double[]{fromBytes.getBBox().minX, fromBytes.getBBox().minY, fromBytes.getBBox().maxX, fromBytes.getBBox().maxY}, 0);

		GLMapVectorStyle style = GLMapVectorStyle.createStyle("width: 4;");
		boolean[] set = new boolean[1];
		GLMapTrack track = new GLMapTrack(3);
		track.setData(data, style, () -> set[0] = true);
		assertTrue(set[0]);
		GLMapBBox[] asked = new GLMapBBox[1];
		GLMapTrackLayer layer = new GLMapTrackLayer();
		// The layer callback is handed the view's bbox, and adding the layer calls it at once with
		// the renderer's own bounds.
		layer.setStyleAndCallback(style, viewBbox -> {
			asked[0] = viewBbox;
			return List.of(data);
		});
		renderer.add(track);
		renderer.add(layer);
		assertEquals(renderer.getBBox().minX, asked[0].minX, 1e-6);
		assertEquals(renderer.getBBox().maxY, asked[0].maxY, 1e-6);
	}
}
