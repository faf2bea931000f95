/*
 * Robolectric tests that drive GLMapView and GLMapTextureView by firing surface callbacks by hand,
 * then read the engine shadow's fields to check the renderer. They cover how it keeps settings
 * made before a render thread exists, how it pauses and resumes when the surface is lost, how it
 * hands its texture to another view, how it drives the fps meter drawable, and how it captures
 * frames and camera state. initialize accepts a key before every test, and shownView is the helper
 * the marker and raster tests also use to get a renderer with a live, sized surface.
 */
package globus.glmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void initialize()
	{
		// Runs before every test, so each view below is built after the manager has accepted a
		// key.
		assertTrue(GLMapManager.Initialize(context, "view-key", null));
	}

	/**
	 * Records attach and detach calls in order, so the test can check that a source the renderer
	 * replaces is detached after it was attached.
	 */
	static class RecordingSource implements GLMapTileSource
	{
		final List<String> events = new ArrayList<>();
		@Override public void willAttach(GLMapViewRenderer mapView) { events.add("attach"); }
		@Override public void willDetach(GLMapViewRenderer mapView) { events.add("detach"); }
	}

	static ShadowHostSurfaceView.HostHolder host(GLMapView view)
	{
		// The surface view's shadow exposes a holder through which the test plays the system's
		// part, creating, sizing and destroying the surface on demand.
		return ((ShadowHostSurfaceView) Shadow.extract(view)).host();
	}

	/** A view whose surface the host has created at the given size. */
	static GLMapView shownView(Context context, int width, int height)
	{
		// Created, then sized, then the main looper is drained, so work posted back to the main
		// thread has run before the caller inspects the view.
		GLMapView view = new GLMapView(context);
		host(view).surfaceCreated();
		host(view).surfaceChanged(width, height);
		ShadowLooper.idleMainLooper();
		return view;
	}

	@Test
	public void surfaceViewLifecycle()
	{
		// Before any surface exists, the renderer already reports a default camera of lat 50, lon
		// 0, zoom 4, and the engine shadow already holds a style.
		GLMapView view = new GLMapView(context);
		GLMapViewRenderer renderer = view.renderer;
		ShadowGLMapViewRenderer engine = Shadow.extract(renderer);
		MapGeoPoint center = renderer.getMapGeoCenter();
		assertEquals(50, center.lat, 1e-9);
		assertEquals(0, center.lon, 1e-9);
		assertEquals(4, renderer.getMapZoom(), 0);
		assertNotNull(engine.style);

		RecordingSource base = new RecordingSource();
		RecordingSource overlay = new RecordingSource();
		// These setters run while there is no render thread, so the renderer has to keep them and
		// pass them on when the thread is made, as the asserts after surfaceChanged show.
		renderer.setBase(base);
		renderer.setOverlays(new GLMapTileSource[]{overlay});
		renderer.setDrawHillshades(true);
		renderer.setFps(30);

		// A zero size is ignored; the first sized surface makes the render thread with the cached settings.
		host(view).surfaceCreated();
		// surfaceCreated gives no size yet, so the thread id is still 0.
		assertEquals(0, engine.renderThread);
		host(view).surfaceChanged(320, 240);
		long thread = engine.renderThread;
		assertNotEquals(0, thread);
		assertSame(base, engine.base);
		assertSame(overlay, engine.overlays[0]);
		assertTrue(engine.drawHillshades);
		assertEquals(30, engine.fps, 0);
		// getActualFps reads 30 only after the looper is idled, so this value reaches the view
		// through the main thread.
		ShadowLooper.idleMainLooper();
		assertEquals(30, renderer.getActualFps(), 0);

		// Destroying the surface pauses the engine and drops its surface but keeps the thread; the
		// next sized surface resumes the same thread id at the new width of 640.
		host(view).surfaceDestroyed();
		assertTrue(engine.paused);
		assertNull(engine.surface);
		host(view).surfaceCreated();
		host(view).surfaceChanged(640, 480);
		assertFalse(engine.paused);
		assertEquals(thread, engine.renderThread);
		assertEquals(640, renderer.surfaceWidth);

		// Replacing the base and clearing overlays detaches the old sources, so each records
		// exactly one attach followed by one detach.
		RecordingSource newBase = new RecordingSource();
		renderer.setBase(newBase);
		renderer.setOverlays(null);
		assertSame(newBase, engine.base);
		assertEquals(List.of("attach", "detach"), base.events);
		assertEquals(List.of("attach", "detach"), overlay.events);

		// dispose zeroes the thread and unregisters the holder callbacks, and a second dispose
		// leaves the thread at 0 instead of failing.
		view.dispose();
		assertEquals(0, engine.renderThread);
		assertTrue(host(view).getCallbacks().isEmpty());
		view.dispose();
		assertEquals(0, engine.renderThread);
	}

	@Test
	public void textureViewKeepsItsTexture()
	{
		GLMapTextureView view = new GLMapTextureView(context);
		ShadowGLMapViewRenderer engine = Shadow.extract(view.renderer);
		SurfaceTexture texture = new SurfaceTexture(0);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 200, 100);
		assertNotEquals(0, engine.renderThread);
		// Returning false from onSurfaceTextureDestroyed tells the system not to release the
		// texture, so the engine pauses but keeps its surface for reuse.
		assertFalse(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture));
		assertTrue(engine.paused);
		assertNotNull(engine.surface);

		GLMapTextureView other = new GLMapTextureView(context);
		// The other view receives the same SurfaceTexture, and a size change it reports resumes
		// the engine at width 300.
		assertTrue(view.renderer.attachToTextureView(other));
		assertSame(texture, other.getSurfaceTexture());
		other.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 300, 150);
		assertFalse(engine.paused);
		assertEquals(300, view.renderer.surfaceWidth);
	}

	@Test
	public void fpsMeterFollowsFramesAndInsets()
	{
		GLMapView view = shownView(context, 320, 240);
		GLMapViewRenderer renderer = view.renderer;
		view.setShowsFpsMeter(true);
		// A rate of -1 is read back as 60.
		renderer.setFps(-1);
		assertEquals(60, renderer.getFps(), 0);
		renderer.setFps(25);
		ShadowLooper.idleMainLooper();
		assertEquals(25, view.getActualFps(), 0);
		// The meter drawable is private, so it is read by reflection; a non-null callback means it
		// is attached to a view.
		Drawable meter = ReflectionHelpers.getField(renderer, "fpsMeterDrawable");
		assertNotNull(meter.getCallback());
		assertEquals(25f, (float) ReflectionHelpers.getField(meter, "actualFps"), 0);
		// Insets given as left, top, right, bottom are kept on the meter as a Rect with the same
		// four values.
		view.setVisibleMapInsets(10, 20, 30, 40);
		assertEquals(new Rect(10, 20, 30, 40), ReflectionHelpers.getField(meter, "insets"));

		view.setShowsFpsMeter(false);
		assertNull(meter.getCallback());
		view.setShowsFpsMeter(true);
		Drawable.Callback onView = meter.getCallback();
		assertNotNull(onView);
		// Attaching elsewhere takes the meter off this view.
		renderer.attachToTextureView(new GLMapTextureView(context));
		// The meter still has a callback, but a different one, so it now follows the texture view.
		assertNotNull(meter.getCallback());
		assertNotSame(onView, meter.getCallback());
	}

	@Test
	public void captures()
	{
		GLMapView view = shownView(context, 320, 240);
		GLMapViewRenderer renderer = view.renderer;
		// One-element arrays let the lambdas store their result, and the asserts right after each
		// call rely on the callback having run before the call returns.
		Bitmap[] frame = new Bitmap[1];
		renderer.captureFrameWhenFinish(bitmap -> frame[0] = bitmap);
		assertEquals(320, frame[0].getWidth());
		assertEquals(240, frame[0].getHeight());

		GLMapViewState[] state = new GLMapViewState[1];
		// The state keeps the camera as it was at capture: after zooming to 7, it still converts
		// display point 10, 20 to the same internal point the renderer gave before the zoom.
		renderer.captureState(s -> state[0] = s);
		MapPoint atCapture = renderer.convertDisplayToInternal(10, 20);
		renderer.setMapZoom(7);
		MapPoint fromState = state[0].convertDisplayToInternal(10, 20, new MapPoint());
		assertEquals(atCapture.x, fromState.x, 1e-6);
		assertEquals(atCapture.y, fromState.y, 1e-6);
	}
}
