/*
 * Checks the renderer's camera on a 400 by 300 view. It covers values read back after being set,
 * conversions between display and internal coordinates in both directions, and how visible insets
 * change the zoom that fits a box. It also covers the rules animate() enforces, how an animation
 * completes here, and which changes fire the move callback. Each test gets a fresh view from
 * MapViewTest.shownView after GLMapManager.Initialize.
 */
package globus.glmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private GLMapViewRenderer renderer;

	@Before
	public void initialize()
	{
		assertTrue(GLMapManager.Initialize(context, "camera-key", null));
		renderer = MapViewTest.shownView(context, 400, 300).renderer;
	}

	@Test
	public void valuesAndConversions()
	{
		renderer.setMapGeoCenter(new MapGeoPoint(40, -3));
		renderer.setMapZoom(10.5);
		renderer.setMapAngle(30);
		renderer.setMapPitch(15);
		// The origin is a fraction of the view size: 0.5 × 400 = 200 and 0.75 × 300 = 225, the
		// display point used below.
		renderer.setMapOrigin(0.5f, 0.75f);
		MapGeoPoint center = renderer.getMapGeoCenter();
		assertEquals(40, center.lat, 1e-9);
		assertEquals(-3, center.lon, 1e-9);
		assertEquals(10.5, renderer.getMapZoom(), 0);
		// Scale is 2 to the power of zoom: zoom 10.5 gives 2^10.5, about 1448.15.
		assertEquals(Math.pow(2, 10.5), renderer.getMapScale(), 1e-9);
		assertEquals(30, renderer.getMapAngle(), 0);
		assertEquals(15, renderer.getMapPitch(), 0);
		assertEquals(0.75, renderer.getMapOrigin().y, 0);

		// A display point converted to internal units and back lands within a thousandth of a
		// pixel of where it started.
		MapPoint internal = renderer.convertDisplayToInternal(35, 260);
		PointF back = renderer.convertInternalToDisplay(internal);
		assertEquals(35, back.x, 1e-3);
		assertEquals(260, back.y, 1e-3);
		// The origin's point is the centre; a display delta is the difference of two conversions.
		MapPoint origin = renderer.convertDisplayToInternal(200, 225);
		assertEquals(renderer.getMapCenter().x, origin.x, 1e-6);
		// The delta from (200, 225) to (35, 260) is (-165, 35); converted alone, it must equal the
		// difference of the two converted points, so the angle and pitch set above apply to deltas
		// as they do to points.
		MapPoint delta = renderer.convertDisplayDeltaToInternal(35 - 200, 260 - 225);
		assertEquals(internal.x - origin.x, delta.x, 1e-6);
		assertEquals(internal.y - origin.y, delta.y, 1e-6);
	}

	@Test
	public void zoomForBBoxTakesTheInsetsOff()
	{
		GLMapBBox bbox = renderer.getBBox();
		// The box of what the view shows now fits at exactly the current zoom.
		assertEquals(renderer.getMapZoom(), renderer.mapZoomForBBox(bbox), 1e-9);
		// The asserted drop of one zoom level matches halving the 400-pixel width: an inset of 200
		// leaves 200, and 2^-1 = 1/2.
		renderer.setVisibleMapInsets(0, 0, 200, 0);
		assertEquals(renderer.getMapZoom() - 1, renderer.mapZoomForBBox(bbox), 1e-9);
		// Insets that cover the surface are not taken off.
		renderer.setVisibleMapInsets(0, 0, 400, 0);
		assertEquals(renderer.getMapZoom(), renderer.mapZoomForBBox(bbox), 1e-9);
	}

	@Test
	public void animations() throws Exception
	{
		AtomicReference<Throwable> offMain = new AtomicReference<>();
		// animate() called off the main thread throws IllegalStateException; the thread stores it
		// and join() makes it visible to the assert.
		Thread thread = new Thread(() -> {
			try {
				renderer.animate(animation -> {});
			} catch (Throwable e) {
				offMain.set(e);
			}
		});
		thread.start();
		thread.join();
		assertTrue(offMain.get() instanceof IllegalStateException);

		// An animate() inside another animate() block throws IllegalStateException, and an
		// exception thrown by a block reaches the caller as the same type.
		assertThrows(IllegalStateException.class, () -> renderer.animate(outer -> renderer.animate(inner -> {})));
		assertThrows(ArithmeticException.class, () -> renderer.animate(animation -> { throw new ArithmeticException(); }));

		boolean[] finished = new boolean[1];
		MapPoint focus = renderer.convertDisplayToInternal(100, 50);
		// A two-second animation that raises zoom by 2 around a focus point; by the time animate()
		// returns, it has finished and its completion callback has run.
		GLMapAnimation animation = renderer.animate(anim -> {
			anim.setDuration(2);
			anim.setFocusPoint(focus);
			renderer.setMapZoom(renderer.getMapZoom() + 2);
		}, () -> finished[0] = true);
		assertNotNull(animation);
		assertTrue(finished[0]);
		// The focus point stays where it was on screen.
		PointF onScreen = renderer.convertInternalToDisplay(focus);
		assertEquals(100, onScreen.x, 1e-3);
		assertEquals(50, onScreen.y, 1e-3);
	}

	@Test
	public void callbacksFollowTheCamera()
	{
		int[] moves = new int[1];
		// Of three changes only the first zoom to 6 counts as a move: setting the same zoom again
		// and changing the font scale leave the count at 1.
		renderer.setMapDidMoveCallback(() -> moves[0]++);
		renderer.setMapZoom(6);
		renderer.setMapZoom(6);
		renderer.setFontScale(2);
		assertEquals(1, moves[0]);
		// With no map data loaded, the centre tile reports NoData.
		assertEquals(GLMapViewRenderer.GLMapTileState.NoData, renderer.getCenterTileState());
	}
}
