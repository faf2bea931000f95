/*
 * Sends synthetic MotionEvents to a 400 by 400 map view and checks how its gesture handling moves
 * the camera. One-finger drags pan only past a small threshold and fling when released fast;
 * pinches zoom by the change of spread. Two-finger twists rotate, wrap the angle and return to
 * north, parallel vertical moves pitch, and taps, double-tap drags, long presses and clicks each
 * get their response. Every event is built by touch() at the current time.
 */
package globus.glmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private View view;
	private GLMapViewRenderer renderer;

	@Before
	public void initialize()
	{
		assertTrue(GLMapManager.Initialize(context, "gestures-key", null));
		GLMapView mapView = MapViewTest.shownView(context, 400, 400);
		view = mapView;
		renderer = mapView.renderer;
	}

	/** Sends an event with pointers 0, 1, ... at the given x, y pairs. */
	private void touch(int action, float... xy)
	{
		// Value pairs become pointers with ids 0, 1, ..., all finger tools; an odd trailing value
		// is dropped by the integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, so each event gets a fresh down time; x and y
		// precision are 1 and the other fields 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static int second(int action)
	{
		// Puts pointer index 1 into the action's index bits, so POINTER_DOWN or POINTER_UP names
		// the second finger: for ACTION_POINTER_DOWN, 5 | 1 << 8 = 261.
		return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void dragPansPastTheGateAndFastDragFlings() throws Exception
	{
		MapPoint start = renderer.getMapCenter();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// A 5-pixel move stays under the threshold, so the centre has not moved.
		touch(MotionEvent.ACTION_MOVE, 105, 100);
		assertEquals(start.x, renderer.getMapCenter().x, 0);
		touch(MotionEvent.ACTION_MOVE, 160, 100);
		// Resting before the lift keeps the release from flinging, so the centre shows only the
		// pan.
		Thread.sleep(150);
		touch(MotionEvent.ACTION_UP, 160, 100);
		MapPoint panned = renderer.getMapCenter();
		// Only the 55 pixels from 105 to 160 pan: the centre moves by the internal delta of (-55,
		// 0), and y does not change.
		assertEquals(start.x + renderer.convertDisplayDeltaToInternal(-55, 0).x, panned.x, 1e-6);
		assertEquals(start.y, panned.y, 1e-6);

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 110, 100);
		touch(MotionEvent.ACTION_MOVE, 160, 100);
		touch(MotionEvent.ACTION_MOVE, 210, 100);
		touch(MotionEvent.ACTION_UP, 210, 100);
		// Quick moves cover 100 pixels from 110 to 210 with no rest; the centre ends past where a
		// 100-pixel pan would put it, so the map flung on.
		assertTrue(renderer.getMapCenter().x < panned.x + renderer.convertDisplayDeltaToInternal(-100, 0).x);
	}

	@Test
	public void pinchZoomsBySpread()
	{
		double zoom = renderer.getMapZoom();
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		// The spread starts at 200 pixels, from 100 to 300; the second finger then moves to 400
		// and 500, for spreads of 300 and 400.
		touch(second(MotionEvent.ACTION_POINTER_DOWN), 100, 200, 300, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 200, 400, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 200, 500, 200);
		// The expected factor is the ratio 300/200 = 1.5 divided by 1.01, times 400/300; zoom
		// rises by its base-2 logarithm, and a pinch along one line leaves the angle at 0.
		double expected = (1.5 / 1.01) * (400.0 / 300.0);
		assertEquals(zoom + Math.log(expected) / Math.log(2), renderer.getMapZoom(), 1e-4);
		assertEquals(0, renderer.getMapAngle(), 0);
	}

	@Test
	public void twistRotatesAndSnapsToNorth()
	{
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(second(MotionEvent.ACTION_POINTER_DOWN), 200, 200, 300, 200);
		// The second finger turns 60 degrees counter-clockwise on screen around the first, from
		// (300, 200) to (250, 113.4), where 86.6 = 100 × sin 60°.
		touch(MotionEvent.ACTION_MOVE, 200, 200, 250, 200 - 86.6025f);
		touch(second(MotionEvent.ACTION_POINTER_UP), 200, 200, 250, 200 - 86.6025f);
		touch(MotionEvent.ACTION_UP, 200, 200);
		// After both fingers lift, the angle is 50, ten less than the turn.
		assertEquals(50, renderer.getMapAngle(), 1e-3);

		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(second(MotionEvent.ACTION_POINTER_DOWN), 200, 200, 300, 200);
		// Next a 45-degree clockwise turn to (270.71, 270.71), 100 × cos 45° from the first finger
		// on each axis; during it the angle reads 15 = 50 − (45 − 10).
		touch(MotionEvent.ACTION_MOVE, 200, 200, 270.7107f, 270.7107f);
		assertEquals(15, renderer.getMapAngle(), 1e-3);
		touch(second(MotionEvent.ACTION_POINTER_UP), 200, 200, 270.7107f, 270.7107f);
		touch(MotionEvent.ACTION_UP, 200, 200);
		// Lifting at 15 degrees brings the angle back to 0.
		assertEquals(0, renderer.getMapAngle(), 0);
	}

	@Test
	public void twistKeepsTheMapUnderTheFingersAndWrapsTheAngle()
	{
		// The same gesture runs on a GLMapView and on a GLMapTextureView whose surface texture is
		// reported available at 400 by 400, each with its own renderer.
		GLMapTextureView texture = new GLMapTextureView(context);
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 400);
		for (View target : new View[]{view, texture}) {
			view = target;
			renderer = target == texture ? texture.renderer : renderer;
			// The second finger turns around the first, at 200, 200: 60 degrees counter-clockwise, then 110 back.
			touch(MotionEvent.ACTION_DOWN, 200, 200);
			touch(second(MotionEvent.ACTION_POINTER_DOWN), 200, 200, 300, 200);
			// The map point under the moving finger once rotation and pan have begun stays under it.
			MapPoint under = null;
			float x = 0, y = 0;
			for (int step = 1; step <= 85; step++) {
				// Steps 1 to 30 turn the finger 2 degrees each to −60, counter-clockwise on a
				// y-down screen; steps 31 to 85 turn it back 2 degrees each to +50, 110 in all.
				double a = Math.toRadians(step <= 30 ? -2 * step : -60 + 2 * (step - 30));
				x = 200 + (float) (100 * Math.cos(a));
				y = 200 + (float) (100 * Math.sin(a));
				touch(MotionEvent.ACTION_MOVE, 200, 200, x, y);
				// Sampled at step 6, −12 degrees.
				if (step == 6) {
					under = renderer.convertDisplayToInternal(x, y);
				} else if (step == 30) {
					// At −60 the angle is 50, as in twistRotatesAndSnapsToNorth.
					assertEquals(50, renderer.getMapAngle(), 1e-3);
					PointF shown = renderer.convertInternalToDisplay(under);
					assertEquals(x, shown.x, 2);
					assertEquals(y, shown.y, 2);
				}
			}
			touch(second(MotionEvent.ACTION_POINTER_UP), 200, 200, x, y);
			touch(MotionEvent.ACTION_UP, 200, 200);
			// Turning 110 degrees back from 50 gives −60, which wraps to 300.
			assertEquals(300, renderer.getMapAngle(), 1e-3);
		}
	}

	@Test
	public void twoFingerVerticalDragPitches()
	{
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(second(MotionEvent.ACTION_POINTER_DOWN), 100, 300, 300, 300);
		// Both fingers move up 100 pixels together, and the pitch becomes 30 degrees.
		touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
		assertEquals(30, renderer.getMapPitch(), 1e-4);
	}

	@Test
	public void tapsZoom() throws Exception
	{
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(MotionEvent.ACTION_UP, 150, 150);
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		// The second tap's drift of 2 and 3 pixels still counts as a double tap, which takes zoom
		// from 4 to 5.
		touch(MotionEvent.ACTION_MOVE, 151, 152);
		touch(MotionEvent.ACTION_MOVE, 152, 153);
		touch(MotionEvent.ACTION_UP, 152, 153);
		assertEquals(5, renderer.getMapZoom(), 0);

		// The pause keeps the next gesture from being read as part of the taps before it.
		Thread.sleep(400);
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(second(MotionEvent.ACTION_POINTER_DOWN), 150, 150, 250, 150);
		touch(second(MotionEvent.ACTION_POINTER_UP), 150, 150, 250, 150);
		touch(MotionEvent.ACTION_UP, 150, 150);
		// A tap with two fingers lowers zoom from 5 back to 4.
		assertEquals(4, renderer.getMapZoom(), 0);
	}

	@Test
	public void doubleTapDragZooms()
	{
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(MotionEvent.ACTION_UP, 150, 150);
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(MotionEvent.ACTION_MOVE, 150, 160);
		touch(MotionEvent.ACTION_MOVE, 150, 165);
		touch(MotionEvent.ACTION_MOVE, 150, 175);
		// Holding the second tap and dragging down 25 pixels, from 150 to 175, raises zoom by
		// log2(1.1) from 4.
		assertEquals(4 + Math.log(1.1) / Math.log(2), renderer.getMapZoom(), 1e-4);
	}

	@Test
	public void heldFingerLongPressesAndTapClicks()
	{
		float[] pressed = new float[3];
		// A gesture detector set as the touch listener stores each long press in pressed.
		view.setOnTouchListener(new GLMapGesturesDetector(renderer, new Handler()) {
			@Override
			public void onLongPress(int numberOfTouches, float cx, float cy)
			{
				pressed[0] = numberOfTouches;
				pressed[1] = cx;
				pressed[2] = cy;
			}
		});
		touch(MotionEvent.ACTION_DOWN, 120, 130);
		// Advancing the main looper 600 ms while the finger is down lets the delayed long press
		// run; it reports one touch at the down point.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, 120, 130);
		assertEquals(1, pressed[0], 0);
		assertEquals(120, pressed[1], 0);
		assertEquals(130, pressed[2], 0);

		// With the touch listener removed, a quick tap reaches the view's click listener.
		view.setOnTouchListener(null);
		boolean[] clicked = new boolean[1];
		view.setOnClickListener(v -> clicked[0] = true);
		touch(MotionEvent.ACTION_DOWN, 120, 130);
		touch(MotionEvent.ACTION_UP, 120, 130);
		assertTrue(clicked[0]);
	}
}
