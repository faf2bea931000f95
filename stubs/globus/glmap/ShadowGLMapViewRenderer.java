// The engine's stand-in (see ../shared/standin.md): GLMapViewRenderer's natives, its camera and
// its render thread. Frames run on the calling thread after each change while a surface is held.
package globus.glmap;

import android.graphics.PointF;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@Implements(value = GLMapViewRenderer.class, callNativeMethodsByDefault = true)
public class ShadowGLMapViewRenderer extends ShadowGLNativeObject
{
	static int enabledRenderers = GLMapViewRenderer.Renderer.All;
	static float terrainDrawDistance = 1;
	static boolean openGLBackgroundLoadingDisabled;
	/** The renderers with a render thread. */
	private static final Set<ShadowGLMapViewRenderer> rendering = Collections.newSetFromMap(new WeakHashMap<>());

	@RealObject GLMapViewRenderer real;
	final MapCamera camera = new MapCamera();
	double maxScale = Math.pow(2, 24);
	float fontScale = 1;
	GLMapVectorCascadeStyle style;
	GLMapLocaleSettings localeSettings;
	Runnable mapDidMoveCallback;
	Runnable centerTileStateCallback;
	int centerTileState = GLMapViewRenderer.GLMapTileState.Unknown;
	final List<GLMapDrawObject> objects = new ArrayList<>();
	final Map<Integer, Object[]> textForbiddenAreas = new HashMap<>();
	GLMapBBox clippingBBox;
	boolean clippingEnabled;
	int[] safeArea = new int[4];
	int[] visibleMapInsets = new int[4];
	int attributionPosition;

	// The render thread.
	long renderThread;
	Surface surface;
	boolean paused;
	float fps;
	GLMapTileSource base;
	GLMapTileSource[] overlays;
	boolean drawElevationLines, drawHillshades, drawSlopes, rotateHillshadesLight;
	float altitudeScale;
	int framesRendered;
	private final List<Runnable> surfaceCreatedWork = new ArrayList<>();
	private final List<GLMapViewRenderer.ScreenCaptureRawCallback> captures = new ArrayList<>();
	private MapCamera lastFrameCamera;
	private boolean inFrame;

	@Implementation
	protected static long createNative() { return ShadowGLNativeObjectPool.newHandle(null); }

	/**
	 * Returns a fixed 1 in this stub, where the engine returns its native dispose function for the
	 * pool to call on release.
	 */
	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void initNative(double screenScale) { camera.screenScale = (float) screenScale; }

	@Implementation
	protected void setLocaleSettingsImpl(GLMapLocaleSettings settings) { localeSettings = settings; changed(); }

	@Implementation
	protected void setStyle(GLMapVectorCascadeStyle style) { this.style = style; changed(); }

	// ------ Camera ------
	@Implementation
	protected MapPoint getMapCenter(MapPoint result) { result.x = camera.x; result.y = camera.y; return result; }

	@Implementation
	protected MapPoint getCurrentMapCenter(MapPoint result) { return getMapCenter(result); }

	@Implementation
	protected void setMapCenter(MapPoint point) { setMapCenterXY(point.x, point.y); }

	@Implementation
	protected void setMapCenterXY(double x, double y)
	{
		camera.x = x;
		camera.y = y;
		changed();
	}

	@Implementation
	protected void setMapGeoCenterLatLon(double lat, double lon) { setMapCenter(MapCamera.geoToInternal(lat, lon)); }

	@Implementation
	protected double getMapZoom() { return camera.zoom; }

	@Implementation
	protected double getCurrentMapZoom() { return camera.zoom; }

	@Implementation
	protected void setMapZoom(double zoom) { moveAroundFocus(zoom, camera.angle); }

	@Implementation
	protected double getMapScale() { return Math.pow(2, camera.zoom); }

	@Implementation
	protected double getCurrentMapScale() { return getMapScale(); }

	@Implementation
	protected void setMapScale(double scale) { setMapZoom(Math.log(scale) / Math.log(2)); }

	@Implementation
	protected void setMaxScale(double maxScale) { this.maxScale = maxScale; }

	@Implementation
	protected double getMaxScale() { return maxScale; }

	@Implementation
	protected float getMapAngle() { return (float) camera.angle; }

	@Implementation
	protected void setMapAngle(float angle) { moveAroundFocus(camera.zoom, angle); }

	@Implementation
	protected float getMapPitch() { return (float) camera.pitch; }

	@Implementation
	protected void setMapPitch(float pitch)
	{
		camera.pitch = pitch;
		changed();
	}

	@Implementation
	protected MapPoint getMapOrigin(MapPoint result) { result.x = camera.originX; result.y = camera.originY; return result; }

	@Implementation
	protected void setMapOrigin(float x, float y)
	{
		camera.originX = x;
		camera.originY = y;
		changed();
	}

	@Implementation
	protected void setFontScale(float scale) { fontScale = scale; changed(); }

	@Implementation
	protected float getFontScale() { return fontScale; }

	/** Sets zoom and angle; inside an animation with a focus point, that point keeps its place on screen. */
	private void moveAroundFocus(double zoom, double angle)
	{
		MapPoint focus = ShadowGLMapAnimation.configuring != null ? ShadowGLMapAnimation.configuring.focusPoint : null;
		PointF onScreen = focus != null ? camera().internalToDisplay(focus, new PointF()) : null;
		camera.zoom = zoom;
		camera.angle = (angle % 360 + 360) % 360;
		if (onScreen != null) {
			MapPoint moved = camera().displayToInternal(onScreen.x, onScreen.y, new MapPoint());
			camera.x += focus.x - moved.x;
			camera.y += focus.y - moved.y;
		}
		changed();
	}

	// ------ Conversions ------
	/** The camera with the surface's size. */
	MapCamera camera()
	{
		camera.width = real.surfaceWidth;
		camera.height = real.surfaceHeight;
		return camera;
	}

	@Implementation
	protected MapPoint convertDisplayDeltaToInternal(double dx, double dy, double zoom, float angle, MapPoint result)
	{
		return camera().deltaToInternal(dx, dy, zoom, angle, result);
	}

	@Implementation
	protected MapPoint convertDisplayToInternal(double x, double y, MapPoint result) { return camera().displayToInternal(x, y, result); }

	@Implementation
	protected PointF convertInternalToDisplay(MapPoint p, PointF result) { return camera().internalToDisplay(p, result); }

	@Implementation
	protected double convertMetersToInternal(double meters) { return MapCamera.metersToInternal(meters, camera.y); }

	@Implementation
	protected GLMapBBox getBBox() { return camera().bbox(0, 0, 0, 0); }

	@Implementation
	protected GLMapBBox getBBoxWithInsets(int dleft, int dtop, int dright, int dbottom) { return camera().bbox(dleft, dtop, dright, dbottom); }

	@Implementation
	protected double mapZoomForBBox(GLMapBBox bbox, int width, int height) { return camera().zoomForBBox(bbox, width, height); }

	// ------ Settings kept ------
	@Implementation
	protected void enableClipping(GLMapBBox bbox, float additionalZoomInEnter, float additionalZoomInExit)
	{
		clippingBBox = bbox;
		clippingEnabled = true;
		changed();
	}

	@Implementation
	protected void disableClipping() { clippingEnabled = false; changed(); }

	@Implementation
	protected boolean isClippingEnabled() { return clippingEnabled; }

	@Implementation
	protected void setSafeArea(int dleft, int dtop, int dright, int dbottom) { safeArea = new int[]{dleft, dtop, dright, dbottom}; changed(); }

	@Implementation
	protected void setNativeVisibleMapInsets(int left, int top, int right, int bottom) { visibleMapInsets = new int[]{left, top, right, bottom}; changed(); }

	@Implementation
	protected void setAttributionPosition(int placement) { attributionPosition = placement; changed(); }

	@Implementation
	protected void setMapDidMoveCallback(Runnable callback) { mapDidMoveCallback = callback; }

	@Implementation
	protected void setCenterTileStateChangedCallback(Runnable callback) { centerTileStateCallback = callback; }

	@Implementation
	protected int getCenterTileState() { return centerTileState; }

	@Implementation
	protected static void SetEnabledRenderers(int renderersMask) { enabledRenderers = renderersMask; }

	@Implementation
	protected static void SetTerrainDrawDistance(float drawDistance) { terrainDrawDistance = drawDistance; }

	@Implementation
	protected static void DisableOpenGLBackgroundLoading() { openGLBackgroundLoadingDisabled = true; }

	@Implementation
	protected static void crashNDK() { throw new Error("crashNDK"); }

	@Implementation
	protected static void crashNDK2() { throw new Error("crashNDK2"); }

	// ------ Objects ------
	@Implementation
	protected void add(GLMapDrawObject obj)
	{
		if (!objects.contains(obj)) {
			objects.add(obj);
		}
		ShadowGLMapDrawObject.of(obj).renderer = this;
		changed();
	}

	@Implementation
	protected void remove(GLMapDrawObject obj)
	{
		objects.remove(obj);
		ShadowGLMapDrawObject.of(obj).renderer = null;
		changed();
	}

	@Implementation
	protected void removeAllObjects()
	{
		for (GLMapDrawObject obj : objects) {
			ShadowGLMapDrawObject.of(obj).renderer = null;
		}
		objects.clear();
		changed();
	}

	@Implementation
	protected void changeDrawOrder(GLMapDrawObject obj, int order)
	{
		ShadowGLMapDrawObject.of(obj).drawOrder = order;
		changed();
	}

	@Implementation
	protected void addTextForbiddenArea(int id, MapPoint point, int ddx, int ddy, int w, int h)
	{
		textForbiddenAreas.put(id, new Object[]{point, ddx, ddy, w, h});
		changed();
	}

	@Implementation
	protected void removeTextForbiddenArea(int id) { textForbiddenAreas.remove(id); changed(); }

	@Implementation
	protected void reloadTiles() { changed(); }

	@Implementation
	protected void setNeedRedraw() { changed(); }

	// ------ Animations ------
	@Implementation
	protected static boolean AutoAnimationConfigBegin(GLMapAnimation anim)
	{
		if (ShadowGLMapAnimation.configuring != null) {
			return false;
		}
		ShadowGLMapAnimation.configuring = ShadowGLMapAnimation.of(anim);
		return true;
	}

	@Implementation
	protected static boolean AutoAnimationConfigEnd()
	{
		boolean rv = ShadowGLMapAnimation.configuring != null;
		ShadowGLMapAnimation.configuring = null;
		return rv;
	}

	@Implementation
	protected void startAnimation(GLMapAnimation animation) { ShadowGLMapAnimation.of(animation).start(this); }

	/**
	 * Cancels nothing in this stub, where the engine stops the map animations in progress.
	 */
	@Implementation
	protected void cancelMapAnimations() {}

	// ------ Capture ------
	@Implementation
	protected void captureFrameWhenFinish(GLMapViewRenderer.ScreenCaptureRawCallback callback)
	{
		captures.add(callback);
		changed();
	}

	@Implementation
	protected void captureState(GLMapViewRenderer.StateCaptureCallback callback)
	{
		callback.stateCaptured(new GLMapViewState(ShadowGLNativeObjectPool.newHandle(camera().copy())));
	}

	@Implementation
	protected void doWhenSurfaceCreated(Runnable proc)
	{
		surfaceCreatedWork.add(proc);
		changed();
	}

	// ------ Render thread ------
	@Implementation
	protected long createRenderThread(Surface surface, int width, int height, float scale, float initialFPS, GLMapTileSource tiles, GLMapTileSource[] overlays,
			boolean drawElevationLines, boolean drawHillshades, boolean drawSlopes, boolean rotateHillshadesLight, float altitudeScale)
	{
		renderThread = ShadowGLNativeObjectPool.newHandle(null);
		this.surface = surface;
		camera.screenScale = scale;
		fps = initialFPS;
		base = tiles;
		this.overlays = overlays;
		this.drawElevationLines = drawElevationLines;
		this.drawHillshades = drawHillshades;
		this.drawSlopes = drawSlopes;
		this.rotateHillshadesLight = rotateHillshadesLight;
		this.altitudeScale = altitudeScale;
		paused = false;
		rendering.add(this);
		changed();
		return renderThread;
	}

	@Implementation
	protected void destroyRenderThread(long renderThread)
	{
		this.renderThread = 0;
		surface = null;
		rendering.remove(this);
	}

	@Implementation
	protected void pauseRendering(long renderThread, boolean relieveWindow)
	{
		paused = true;
		if (relieveWindow) {
			surface = null;
		}
	}

	@Implementation
	protected void resumeRendering(long renderThread)
	{
		paused = false;
		changed();
	}

	@Implementation
	protected void resumeRenderingWithSurface(long renderThread, Surface window, int width, int height, float scale)
	{
		surface = window;
		camera.screenScale = scale;
		resumeRendering(renderThread);
	}

	@Implementation
	protected void setRenderThreadFPS(long renderThread, float fps) { this.fps = fps; changed(); }

	@Implementation
	protected void setBaseNative(GLMapTileSource base) { this.base = base; changed(); }

	@Implementation
	protected void setOverlaysNative(GLMapTileSource[] overlays) { this.overlays = overlays; changed(); }

	@Implementation
	protected void setDrawElevationLinesNative(boolean on) { drawElevationLines = on; changed(); }

	@Implementation
	protected void setDrawHillshadesNative(boolean on) { drawHillshades = on; changed(); }

	@Implementation
	protected void setRotateHillshadesLightNative(boolean on) { rotateHillshadesLight = on; changed(); }

	@Implementation
	protected void setDrawSlopesNative(boolean on) { drawSlopes = on; changed(); }

	@Implementation
	protected void setAltitudeScaleNative(float scale) { altitudeScale = scale; changed(); }

	/** A change of data that every renderer shows, such as a data set added or removed. */
	static void changedAll()
	{
		for (ShadowGLMapViewRenderer renderer : new ArrayList<>(rendering)) {
			renderer.changed();
		}
	}

	/** A change: a frame follows while the render thread holds a surface. */
	void changed()
	{
		if (renderThread == 0 || surface == null || paused || inFrame) {
			return;
		}
		inFrame = true;
		try {
			frame();
		} finally {
			inFrame = false;
		}
	}

	private List<GLMapTileSource> sources()
	{
		List<GLMapTileSource> rv = new ArrayList<>(Arrays.asList(overlays != null ? overlays : new GLMapTileSource[0]));
		rv.add(0, base);
		return rv;
	}

	private void frame()
	{
		framesRendered++;
		List<Runnable> work = new ArrayList<>(surfaceCreatedWork);
		surfaceCreatedWork.clear();
		for (Runnable proc : work) {
			proc.run();
		}
		MapCamera cam = camera();
		for (GLMapTileSource source : sources()) {
			if (source instanceof GLMapRasterTileSource) {
				ShadowGLMapRasterTileSource.of((GLMapRasterTileSource) source).loadVisibleTiles(this, cam);
			}
		}
		for (GLMapDrawObject obj : new ArrayList<>(objects)) {
			if (obj instanceof GLMapImageGroup) {
				ShadowGLMapImageGroup.of((GLMapImageGroup) obj).update();
			} else if (obj instanceof GLMapTrackLayer) {
				ShadowGLMapTrackLayer.of((GLMapTrackLayer) obj).frame(cam.bbox(0, 0, 0, 0));
			} else if (obj instanceof GLMapMarkerLayer) {
				ShadowGLMapMarkerLayer.of((GLMapMarkerLayer) obj).cluster(cam);
			}
		}
		int tileState = ShadowGLMapManager.hasDataAt(new MapPoint(cam.x, cam.y))
				? GLMapViewRenderer.GLMapTileState.Loaded : GLMapViewRenderer.GLMapTileState.NoData;
		if (tileState != centerTileState) {
			centerTileState = tileState;
			if (centerTileStateCallback != null) {
				centerTileStateCallback.run();
			}
		}
		if (!cam.sameView(lastFrameCamera)) {
			lastFrameCamera = cam.copy();
			if (mapDidMoveCallback != null) {
				mapDidMoveCallback.run();
			}
		}
		real.onActualFpsChanged(fps);
		List<GLMapViewRenderer.ScreenCaptureRawCallback> answered = new ArrayList<>(captures);
		captures.clear();
		for (GLMapViewRenderer.ScreenCaptureRawCallback callback : answered) {
			int[] pixels = new int[cam.width * cam.height];
			// Every capture gets opaque white pixels at the surface's size in this stub, where the
			// engine hands back the pixels of the frame it drew.
			Arrays.fill(pixels, 0xffffffff);
			callback.screenCaptured(pixels, cam.width, cam.height);
		}
	}
}
