/*
 * Drives MapActivity through one lifecycle and prints what it shows. After setup() the test reads
 * the activity's package-visible mapView, objects and image fields and plays the surface host,
 * giving the view a 480 by 800 surface. It then pans with a synthetic drag and prints the centre
 * before and after, followed by the vector layer's names and box and the image's place on screen.
 * The surface calls come before any screen-space reading. The pause, stop and destroy chain comes
 * last, since onDestroy disposes the map view.
 */
package globus.glmap.example;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapView;
import globus.glmap.GLMapViewRenderer;
import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;
import globus.glmap.ShadowHostSurfaceView;

/**
 * Runs MapActivity under Robolectric, doing the host's part: the surface's creation and size, and
 * a finger dragged across the map. Prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner
{
	@Test
	public void run() throws Exception
	{
		// setup() runs create, start and resume, so onCreate has built the view, layer and image
		// before any field is read.
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		MapActivity activity = controller.get();
		GLMapView view = activity.mapView;
		GLMapViewRenderer renderer = view.renderer;

		// The view's Robolectric shadow hands out a holder through which this code plays the
		// surface host, reporting creation and then a 480 by 800 size.
		ShadowHostSurfaceView.HostHolder host = ((ShadowHostSurfaceView) Shadow.extract(view)).host();
		host.surfaceCreated();
		host.surfaceChanged(480, 800);
		// Runs what was posted to the main looper, so work queued by the surface calls is done
		// before the centre is read.
		ShadowLooper.idleMainLooper();
		print("centre before", renderer.getMapGeoCenter());

		// Drags 160 pixels to the right at mid-height, from (240, 400) to (400, 400); the two
		// printed centres show the pan.
		drag(view, 240, 400, 400, 400);
		print("centre after", renderer.getMapGeoCenter());

		GLMapBBox bbox = activity.objects.getBBox();
		// The box is in internal units, and MapGeoPoint's constructor applies the Web Mercator
		// inverse. Internal y grows northwards, so min gives the south-west corner and max the
		// north-east.
		MapGeoPoint min = new MapGeoPoint(new MapPoint(bbox.minX, bbox.minY));
		MapGeoPoint max = new MapGeoPoint(new MapPoint(bbox.maxX, bbox.maxY));
		System.out.printf(Locale.US, "vector layer: %d objects, %s and %s, bbox %.3f,%.3f to %.3f,%.3f%n", activity.objects.size(),
				activity.objects.get(0).valueForKey("name").getString(), activity.objects.get(1).valueForKey("name").getString(),
				min.lat, min.lon, max.lat, max.lon);
		// The pin's box in display pixels, with the renderer supplying the conversion.
		RectF onScreen = activity.image.getScreenBBox(renderer);
		System.out.printf(Locale.US, "image: %dx%d, on screen at %.1f,%.1f%n", activity.image.getWidth(), activity.image.getHeight(), onScreen.left, onScreen.top);

		// The capture callback is registered before the lifecycle ends; destroy leads to
		// onDestroy, which disposes the map view.
		renderer.captureFrameWhenFinish(bitmap -> System.out.printf("captured frame: %dx%d%n", bitmap.getWidth(), bitmap.getHeight()));
		controller.pause().stop().destroy();
	}

	private static void print(String what, MapGeoPoint pt)
	{
		System.out.printf(Locale.US, "%s: lat %.5f, lon %.5f%n", what, pt.lat, pt.lon);
	}

	/** A finger put down, moved in steps and lifted after resting. */
	private static void drag(GLMapView view, float fromX, float fromY, float toX, float toY) throws InterruptedException
	{
		// Every event carries this same down time, tying them into one gesture.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 4; step++) {
			// Linear steps in quarters: for 240 to 400 the moves go to x = 280, 320, 360 and 400
			// while y stays 400.
			float x = fromX + (toX - fromX) * step / 4, y = fromY + (toY - fromY) * step / 4;
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Resting 150 ms before the lift matches GesturesTest, where lifting right after fast
		// moves carries the map on further.
		Thread.sleep(150);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
		// Lets main-looper work from the gesture finish before the centre is read.
		ShadowLooper.idleMainLooper();
	}
}
