/*
 * Wraps a native map renderer and connects it to an Android TextureView or SurfaceView. The
 * constructor creates the native object, rounds the screen scale and sets the initial locale,
 * center, zoom and default style. Every surface callback from the attached view leads into
 * setSurface. The first call with a usable size starts the native render thread, and later calls
 * resume that thread on the new surface. Tile sources, terrain flags and the FPS target are kept
 * in Java fields, because they are handed to createRenderThread when the thread starts; their
 * setters forward to native only once a thread exists. Animation setup is checked for the main
 * thread, and the FPS meter overlay is only updated on the main thread.
 */
package globus.glmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.annotation.WorkerThread;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Класс для отображения карты на {@link TextureView} или {@link SurfaceView}, а так же 
 * контейнер для объектов, тайлов и анимаций, которые она отображает.
 */
@SuppressLint("ClickableViewAccessibility")
public class GLMapViewRenderer extends GLNativeObject implements SurfaceHolder.Callback2, TextureView.SurfaceTextureListener {

	/**
	 * Текстура, сохранённая после уничтожения {@link TextureView}, чтобы снова
	 * подключить её при следующем {@link #attachToTextureView(TextureView)}.
	 */
	@Nullable
	private SurfaceTexture savedSurfaceTexture;
	
	/**
	 * Представление, на котором подключен {@link GLMapViewRenderer renderer}.
	 * Может быть {@link TextureView} или {@link SurfaceView}.
	 */
	@Nullable
	public View attachedView;
	
	/**
	 * Коэффициент скалирования, учитывающий {@link R.dimen#one_dp} конкретного
	 * устройства, по которому идет перемасштабирование рендера.
	 */
	public float screenScale;
	/**
	 * Pixel insets of the map area that is not covered by other UI. A Java copy is kept so that
	 * mapZoomForBBox can subtract the insets and the FPS meter can be given them;
	 * setVisibleMapInsets also mirrors them to native.
	 */
	private final Rect visibleMapInsets = new Rect();

	/**
	 * Последние заданные настройки локали.
	 */
	private GLMapLocaleSettings localeSettings;
	
	/**
	 * Указатель на нативный объект рендер-потока. Если в этом поле ноль - значит
	 * рендер-поток не запущен и будет создан при первой
	 * {@link #setSurface(Surface, int, int, float) установке} окна под рендер.
	 */
	private long renderThread = 0;
	
	/**
	 * Stored so that createRenderThread receives the sources if they were set before any surface
	 * existed. Before that point setBase and setOverlays do not call into native.
	 */
	private GLMapTileSource base;
	private GLMapTileSource[] overlays;
	
	/**
	 * Terrain settings follow the same rule as the tile sources: they are cached here and passed
	 * as arguments to createRenderThread when the thread is first created.
	 */
	private boolean drawSlopes = false;
	private boolean drawHillshades = false;
	private boolean drawElevationLines = false;
	private boolean rotateHillshadesLight = true;
	private float altitudeScale = 0f;
	
	private static final float DEFAULT_FPS = 60f;
	/**
	 * Target frame rate. setFps replaces non-finite or non-positive values with DEFAULT_FPS, so
	 * this field always holds a positive finite number.
	 */
	private float fps = DEFAULT_FPS;
	/**
	 * Measured frame rate. It is written only by updateActualFps, which onActualFpsChanged always
	 * runs on the main thread.
	 */
	private float actualFps = 0f;
	
	private boolean showsFpsMeter = false;
	
	@Nullable
	private GLMapFpsMeterDrawable fpsMeterDrawable; 

	/**
	 * Last accepted surface size. setSurface writes it only when both sides are positive, and
	 * attachToSurfaceView takes it from the holder's frame when the surface is already valid.
	 */
	public int surfaceWidth = 0;

	public int surfaceHeight = 0;

	static {
		// Runs before the constructor can reach its native createNative call, so the library is
		// loaded before any native method of this class is used.
		GLMapManager.loadLibrary();
	}

	public GLMapViewRenderer(Context context) {
		super(createNative());

		// Rounds the one_dp size to the nearest half step. For example, 2.625 becomes 5.25 when
		// doubled, rounds to 5 and ends as 2.5; 3.0 stays 3.0.
		screenScale = Math.round((context.getResources().getDimension(R.dimen.one_dp) * 2f))/2f;
		initNative(screenScale);
		// Goes through setLocaleSettings rather than the native call alone, so the Java field is
		// filled and getLocaleSettings does not return null after construction.
		setLocaleSettings(new GLMapLocaleSettings());
		setMapGeoCenter(new MapGeoPoint(50, 0));
		setMapZoom(4);
		
		// The bundled default style is applied only if it parses; if the parser returns null, no
		// style is set here.
		GLMapStyleParser styleParser = new GLMapStyleParser(context.getAssets(), "DefaultStyle.bundle");
		GLMapVectorCascadeStyle style = styleParser.parseFromResources();
		if (style != null) {
			setStyle(style);
		}
	}

	@Override
	public void dispose() {
		// Detaching first unregisters the view listeners, so no surface callback can restart
		// rendering during teardown. renderThread is reset to zero after the thread is destroyed,
		// so later checks treat the thread as gone.
		detachAttachedView();
		removeAllObjects();
		setCenterTileStateChangedCallback(null);
		setMapDidMoveCallback(null);
		if (renderThread != 0) {
			destroyRenderThread(renderThread);
			renderThread = 0;
		}

		// A texture kept from a destroyed TextureView can no longer be reattached once the
		// renderer is disposed, so it is released here before the native object goes.
		if (savedSurfaceTexture != null) {
			savedSurfaceTexture.release();
			savedSurfaceTexture = null;
		}
		super.dispose();
	}

	public native void setCenterTileStateChangedCallback(@Nullable Runnable callback);

	/**
	 * Values returned by getCenterTileState.
	 */
	public @Retention(RetentionPolicy.SOURCE) @interface GLMapTileState {
		int NoData = 0;
		int Unknown = 1;
		int Loaded = 2;
	}

	public native int getCenterTileState();

	/**
	 * Переводит смещение в экранных координатах в смещение во внутренних координатах.
	 */
	public @NonNull MapPoint convertDisplayDeltaToInternal(double dx, double dy) {
		// Uses the values returned by getMapZoom and getMapAngle and allocates a fresh result; the
		// five-argument overload lets callers pass another zoom or angle.
		return convertDisplayDeltaToInternal(dx, dy, this.getMapZoom(), this.getMapAngle(), new MapPoint());
	}

	/**
	 * Writes into the caller's point instead of allocating one, which helps when the conversion
	 * runs often.
	 */
	public @NonNull MapPoint convertDisplayDeltaToInternal(double dx, double dy, @NonNull MapPoint result) {
		return convertDisplayDeltaToInternal(dx, dy, this.getMapZoom(), this.getMapAngle(), result);
	}

	public native @NonNull MapPoint convertDisplayDeltaToInternal(double dx, double dy, double zoom, float angle, @NonNull MapPoint result);

	/**
	 * Convenience overload that allocates a new MapPoint for each call.
	 */
	public @NonNull MapPoint convertDisplayToInternal(double x, double y) {
		return convertDisplayToInternal(x, y, new MapPoint());
	}

	public native @NonNull MapPoint convertDisplayToInternal(double x, double y, @NonNull MapPoint result);

	public native @NonNull PointF convertInternalToDisplay(@NonNull MapPoint p, @NonNull PointF result);

	public @NonNull PointF convertInternalToDisplay(@NonNull MapPoint p) {
		return convertInternalToDisplay(p, new PointF());
	}


	/**
	 * Переводит длину в метрах во {@link MapPoint внутренние координаты} карты.
	 */
	public native double convertMetersToInternal(double external);

	/**
	 * Вызывает заданный блок кода, когда окно для рендера создано.
	 */
	public native void doWhenSurfaceCreated(@NonNull @WorkerThread Runnable proc);

	public native void setStyle(@NonNull GLMapVectorCascadeStyle style);

	/**
	 * Keeps a Java reference to the last settings so getLocaleSettings can return them without a
	 * native call.
	 */
	public void setLocaleSettings(@NonNull GLMapLocaleSettings settings) {
		this.localeSettings = settings;
		setLocaleSettingsImpl(settings);
	}

	private native void setLocaleSettingsImpl(@NonNull GLMapLocaleSettings settings);

	public @NonNull GLMapLocaleSettings getLocaleSettings() {
		return localeSettings;
	}

	/**
	 * The old source is told it is leaving before the new one is told it is joining; if the same
	 * object is passed again, it gets willDetach and then willAttach. Without a render thread the
	 * source is only stored and reaches native through createRenderThread.
	 */
	public void setBase(@NonNull GLMapTileSource base) {
		if (this.base != null) {
			this.base.willDetach(this);
		}
		base.willAttach(this);
		this.base = base;
		if (renderThread != 0) {
			setBaseNative(base);
		}
	}

	/**
	 * Every previous overlay gets willDetach and every new one gets willAttach; passing null
	 * removes them all. The array reference itself is stored, and getOverlays returns that same
	 * array.
	 */
	public void setOverlays(@Nullable GLMapTileSource[] overlays) {
		if (this.overlays != null) {
			for (GLMapTileSource overlay: this.overlays) {
				overlay.willDetach(this);
			}
		}
		this.overlays = overlays;
		if (overlays != null) {
			for (GLMapTileSource overlay: overlays) {
				overlay.willAttach(this);
			}
		}
		if (renderThread != 0) {
			setOverlaysNative(overlays);
		}
	}

	public @Nullable GLMapTileSource[] getOverlays() {
		return overlays;
	}

	public @Nullable GLMapTileSource getBase() {
		return base;
	}

	/**
	 * Each terrain setter first updates its Java field, which createRenderThread uses later, and
	 * forwards the value to native only when a render thread exists.
	 */
	public void setDrawElevationLines(boolean on) {
		this.drawElevationLines = on;
		if (renderThread != 0) {
			setDrawElevationLinesNative(on);
		}
	}

	public boolean getDrawElevationLines() { return this.drawElevationLines; }

	public void setDrawHillshades(boolean on) {
		this.drawHillshades = on;
		if (renderThread != 0) {
			setDrawHillshadesNative(on);
		}
	}

	public boolean getDrawHillshades() { return this.drawHillshades; }

	public void setRotateHillshadesLight(boolean on) {
		this.rotateHillshadesLight = on;
		if (renderThread != 0) {
			setRotateHillshadesLightNative(on);
		}
	}

	public boolean getRotateHillshadesLight() { return this.rotateHillshadesLight; }

	public void setDrawSlopes(boolean on) {
		this.drawSlopes = on;
		if (renderThread != 0) {
			setDrawSlopesNative(on);
		}
	}

	/**
	 * Stored in the same way as the terrain flags, so a scale set before the first surface is
	 * applied when the thread starts.
	 */
	public void setAltitudeScale(float scale) {
		this.altitudeScale = scale;
		if (renderThread != 0) {
			setAltitudeScaleNative(scale);
		}
	}

	public float getAltitudeScale() { return this.altitudeScale; }

	public boolean getDrawSlopes() { return this.drawSlopes; }

	private native void setBaseNative(GLMapTileSource base);

	private native void setOverlaysNative(@Nullable GLMapTileSource[] overlays);

	private native void setDrawElevationLinesNative(boolean on);

	private native void setDrawHillshadesNative(boolean on);

	private native void setRotateHillshadesLightNative(boolean on);

	private native void setDrawSlopesNative(boolean on);

	private native void setAltitudeScaleNative(float scale);

	/**
	 * Захватывает картинку карты, когда кадр отрисован, и передает пиксели в коллбек.
	 */
	private native void captureFrameWhenFinish(@NonNull ScreenCaptureRawCallback callback);

	public interface ScreenCaptureRawCallback {
		/**
		 * @param pixels All pixels for Bitmap creation, or null
		 * @param width Picture captured bound width
		 * @param height Picture captured bound height
		 */
		void screenCaptured(@Nullable int[] pixels, int width, int height);
	}
	public interface ScreenCaptureCallback {
		void screenCaptured(@Nullable Bitmap bitmap);
	}
	/**
	 * Adapts the raw pixel callback into a Bitmap callback. If the pixels are null, the caller
	 * receives null instead of a Bitmap.
	 */
	public void captureFrameWhenFinish(@NonNull ScreenCaptureCallback callback) {
		class Callback implements ScreenCaptureRawCallback {
			@Override
			public void screenCaptured(@Nullable int[] pixels, int width, int height) {
				if (pixels == null) {
					callback.screenCaptured(null);
					return;
				}
				// Builds an ARGB_8888 bitmap from a pixel array holding at least width times
				// height entries; a 100 by 50 capture needs 5000 ints.
				Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
				callback.screenCaptured(bmp);
			}
		}
		captureFrameWhenFinish(new Callback());
	}

	/**
	 * Экспорт состояния рендер-потока.
	 */
	public native void captureState(@NonNull StateCaptureCallback callback);

	public interface StateCaptureCallback {
		void stateCaptured(GLMapViewState state);
	}

	public native double mapZoomForBBox(@NonNull GLMapBBox bbox, int width, int height);

	/**
	 * Fits the box into the part of the surface inside the insets. For example, a 1080 by 1920
	 * surface with a top inset of 200 and a bottom inset of 300 gives 1080 by 1420. If the insets
	 * leave no positive width or height, the whole surface size is used instead; before any
	 * surface exists that size is 0 by 0.
	 */
	public double mapZoomForBBox(@NonNull GLMapBBox bbox) {
		int w = surfaceWidth - visibleMapInsets.left - visibleMapInsets.right;
		int h = surfaceHeight - visibleMapInsets.top - visibleMapInsets.bottom;
		if (w < 1 || h < 1) {
			w = surfaceWidth;
			h = surfaceHeight;
		}
		return mapZoomForBBox(bbox, w, h);
	}

	public native @NonNull MapPoint getMapCenter(@NonNull MapPoint result);
	public native @NonNull MapPoint getCurrentMapCenter(@NonNull MapPoint result);

	/**
	 * То же, что {@link #getMapCenter(MapPoint)}, но создает новый {@link MapPoint}.
	 */
	public @NonNull MapPoint getMapCenter() {
		// Allocates a new result for each call.
		return getMapCenter(new MapPoint());
	}
	
	public native void setMapCenter(MapPoint point);
	public native void setMapCenterXY(@FloatRange(from = 0, to = 1<<30) double x, @FloatRange(from = 0, to = 1<<30) double y);
	/**
	 * Reads the center through getMapCenter and converts it with the MapGeoPoint constructor.
	 */
	public @NonNull MapGeoPoint getMapGeoCenter() { return new MapGeoPoint(getMapCenter()); }
	public native void setMapGeoCenterLatLon(@FloatRange(from = -90, to = 90) double lat, @FloatRange(from = -180, to = 180) double lon);
	/**
	 * Splits the point into latitude and longitude for the native setter.
	 */
	public void setMapGeoCenter(@NonNull MapGeoPoint value) { setMapGeoCenterLatLon(value.lat, value.lon); }

	/**
	 * Точка опоры для центра карты в долях ширины и высоты {@link GLMapViewRenderer}.
	 */
	public native @NonNull MapPoint getMapOrigin(@NonNull MapPoint result);

	public @NonNull MapPoint getMapOrigin() {
		return getMapOrigin(new MapPoint());
	}

	public native void setMapOrigin(@FloatRange(from = 0, to = 1) float x, float y);

	public native void setSafeArea(int dleft, int dtop, int dright, int dbottom);
	private native void setNativeVisibleMapInsets(int left, int top, int right, int bottom);

	public native @NonNull GLMapBBox getBBox();
	public native @NonNull GLMapBBox getBBoxWithInsets(int dleft, int dtop, int dright, int dbottom);
	public native void enableClipping(@NonNull GLMapBBox bbox, @FloatRange(from = 0) float additionalZoomInEnter, @FloatRange(from = 0) float additionalZoomInExit);
	public native void disableClipping();
	public native boolean isClippingEnabled();
	public native void setFontScale(float scale);
	public native float getFontScale();
	public native float getMapAngle();
	public native void setMapAngle(float angle);
	public native float getMapPitch();
	public native void setMapPitch(float pitch);
	public native double getMapZoom();
	/**
	 * Возвращает текущий фактический зум карты.
	 */
	public native double getCurrentMapZoom();
	public native double getCurrentMapScale();
	public native double getMapScale();
	public native void setMapZoom(double zoom);
	
	public native void setMaxScale(double maxScale);
	public native double getMaxScale();
	public native void setMapScale(double scale);

	/**
	 * Values accepted by setAttributionPosition; Hidden is the choice that does not match a screen
	 * corner or edge.
	 */
	public @Retention(RetentionPolicy.SOURCE) @interface GLMapPlacement {
		int TopLeft = 0;
		int TopCenter = 1;
		int TopRight = 2;
		int BottomLeft = 3;
		int BottomCenter = 4;
		int BottomRight = 5;
		int Hidden = 6;
	}
	public native void setAttributionPosition(int placement);

	public native void removeAllObjects();
	public native void add(@NonNull GLMapDrawObject obj);
	public native void remove(@NonNull GLMapDrawObject obj);

	/**
	 * Вставить объект под номером order в единой очереди отображения.
	 */
	public native void changeDrawOrder(@NonNull GLMapDrawObject obj, int order);

	public native void startAnimation(@NonNull GLMapAnimation animation);

	public native void cancelMapAnimations();

	/**
	 * The id is the key that removeTextForbiddenArea later uses. The offsets are annotated to the
	 * short range, and the width and height to 1 through Short.MAX_VALUE.
	 */
	public native void addTextForbiddenArea(int id, @NonNull MapPoint point, @IntRange(from = Short.MIN_VALUE, to = Short.MAX_VALUE) int ddx, @IntRange(from = Short.MIN_VALUE, to = Short.MAX_VALUE) int ddy, @IntRange(from = 1, to = Short.MAX_VALUE) int w, @IntRange(from = 1, to = Short.MAX_VALUE) int h);
	public native void removeTextForbiddenArea(int id);

	public native void reloadTiles();

	/**
	 * Инициировать перерисовку кадра.
	 */
	public native void setNeedRedraw();
	
	public native void setMapDidMoveCallback(@Nullable Runnable callback);

	public interface AnimateCallback {
		void run(@NonNull GLMapAnimation anim);
	}

	/**
	 * Настраивает и запускает анимацию в главном потоке. Нельзя вкладывать.
	 */
	public @NonNull GLMapAnimation animate(@NonNull AnimateCallback callback) {
		return animate(callback, null);
	}

	/**
	 * @param onFinish Вызывается по окончании анимации.
	 */
	public @NonNull GLMapAnimation animate(@NonNull AnimateCallback callback, @Nullable Runnable onFinish) {
		// Configuration is allowed only on the main looper; any other thread gets an
		// IllegalStateException before any native state is touched.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Animations must be configured on the main thread");
		}
		GLMapAnimation rv = new GLMapAnimation();
		// A false result from the begin call is treated as a nested configuration and rejected, so
		// only one animation can be set up at a time.
		if (!GLMapViewRenderer.AutoAnimationConfigBegin(rv)) {
			throw new IllegalStateException("Nested animation configuration is not supported");
		}
		// The end call sits in finally, so a callback that throws still closes the configuration
		// and a later animate call is not rejected as nested. startAnimation comes after that
		// block, so an animation whose callback threw is never started.
		try {
			if (onFinish != null) {
				rv.setOnFinish(onFinish);
			}
			callback.run(rv);
		} finally {
			GLMapViewRenderer.AutoAnimationConfigEnd();
		}
		startAnimation(rv);
		return rv;
	}

	private native static boolean AutoAnimationConfigBegin(@NonNull GLMapAnimation anim);
	private native static boolean AutoAnimationConfigEnd();

	static private native long createNative();
	private native void initNative(double metersToOGL);
	@Override
	protected native long getDisposeFunction();

	private native double pixelWorldSizeForZoom(int tileSize, double zoom);

	/**
	 * Values passed to SetEnabledRenderers.
	 */
	public static @Retention(RetentionPolicy.SOURCE) @interface Renderer {
		int OpenGLES_2_0 = 0;
		int OpenGLES_3_0 = 1;
		int Vulkan_1_1 = 2;
		int All = 3;
	}
	static public native void SetEnabledRenderers(int renderersMask);
	static public native void SetTerrainDrawDistance(@FloatRange(from = 1, to = 2) float drawDistance);
	static public native void DisableOpenGLBackgroundLoading();

	private native long createRenderThread(@NonNull Surface renderWindowSurface, int width, int height, float scale, float initialFPS, GLMapTileSource tiles, @Nullable GLMapTileSource[] overlays, boolean drawElevationLines, boolean drawHillshades, boolean drawSlopes, boolean rotateHillshadesLight, float altitudeScale);
	
	public float getFps() {
		return fps;
	}

	/**
	 * For example, setFps(0) or setFps(NaN) is stored as 60. Setting the same value again returns
	 * early, and a changed value reaches native only when a render thread exists; otherwise it is
	 * passed to createRenderThread later.
	 */
	public void setFps(float fps) {
		if (!Float.isFinite(fps) || fps <= 0) {
			fps = DEFAULT_FPS;
		}
		if (this.fps == fps) {
			return;
		}
		this.fps = fps;
		if (renderThread != 0) {
			setRenderThreadFPS(renderThread, fps);
		}
	}
	
	private native void setRenderThreadFPS(long renderThread, @FloatRange(from = 0, fromInclusive = false) float fps);

	/**
	 * Возвращает фактически достигнутый FPS.
	 */
	public float getActualFps() {
		return actualFps;
	}

	private native void destroyRenderThread(long renderThread);
	private native void pauseRendering(long renderThread, boolean relieveWindow);
	private native void resumeRendering(long renderThread);
	private native void resumeRenderingWithSurface(long renderThread, Surface window, int width, int height, float scale);

	/**
	 * Pauses the render thread with relieveWindow true, which is the same call that
	 * surfaceDestroyed makes.
	 */
	public void destroySurface() {
		pauseRendering(renderThread, true);
	}

	/**
	 * Подключает рендер к {@link TextureView}. Возвращает true, если была
	 * подключена сохраненная текстура.
	 *
	 * @see #attachToSurfaceView(SurfaceView)
	 */
	public boolean attachToTextureView(@NonNull TextureView v) {
		// Detaching the previous view first means only one view sends surface callbacks to this
		// renderer. A texture kept from onSurfaceTextureDestroyed is handed to the new view and
		// the field is cleared, so the renderer no longer holds it.
		detachAttachedView();
		attachedView = v;
		updateFpsMeterOverlay();
		v.setSurfaceTextureListener(this);
		boolean rv = savedSurfaceTexture != null;
		if (rv) {
			v.setSurfaceTexture(savedSurfaceTexture);
			savedSurfaceTexture = null;
		}
		return rv;
	}

	/**
	 * @see #attachToTextureView(TextureView)
	 */
	public void attachToSurfaceView(@NonNull SurfaceView v) {
		// The RGB_888 format is set when the holder is registered. If the surface is already
		// valid, its creation callback has happened before this registration, so the frame size is
		// read and surfaceCreated is called directly.
		detachAttachedView();
		attachedView = v;
		updateFpsMeterOverlay();
		SurfaceHolder holder = v.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGB_888);
		Surface surface = holder.getSurface();
		if (surface.isValid()) {
			Rect frame = holder.getSurfaceFrame();
			surfaceWidth = frame.width();
			surfaceHeight = frame.height();
			surfaceCreated(holder);
		} else {
			// White background until the surface is created, then cleared on the main thread.
			v.setBackgroundColor(Color.WHITE);
			// doWhenSurfaceCreated is annotated for a worker thread, so the background change is
			// posted to the main thread.
			doWhenSurfaceCreated(() -> GLMapManager.postOnMain(() -> v.setBackgroundColor(Color.TRANSPARENT)));
		}
	}

	/**
	 * The field is cleared before the listeners are removed. The FPS meter is also taken off the
	 * old view's overlay so it does not stay drawn there.
	 */
	private void detachAttachedView() {
		View oldAttachedView = attachedView;
		attachedView = null;
		
		removeFpsMeterFromView(oldAttachedView);
		
		if (oldAttachedView instanceof TextureView) {
			((TextureView) oldAttachedView).setSurfaceTextureListener(null);
		} else if (oldAttachedView instanceof SurfaceView) {
			((SurfaceView) oldAttachedView).getHolder().removeCallback(this);
		}
	}

	@Override
	public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
		// A size change feeds straight into setSurface, which either starts the thread or resumes
		// it at the new size.
		setSurface(holder.getSurface(), width, height, screenScale);
	}
	@Override
	public void surfaceCreated(@NonNull SurfaceHolder holder) {
		// Uses the stored size. After a fresh creation that size may be zero, in which case
		// setSurface returns early and the thread starts on the following surfaceChanged.
		setSurface(holder.getSurface(), surfaceWidth, surfaceHeight, screenScale);
	}
	@Override
	public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
		// Pauses with relieveWindow true because a SurfaceView surface is gone after this
		// callback.
		pauseRendering(renderThread, true);
	}
	@Override public void surfaceRedrawNeededAsync(@NonNull SurfaceHolder holder, @NonNull Runnable drawingFinished) {
		setNeedRedraw();
		// Requests a frame and then reports completion right away, so the holder does not wait for
		// the frame to be drawn.
		drawingFinished.run();
	}
	@Override public void surfaceRedrawNeeded(@NonNull SurfaceHolder holder) {
		setNeedRedraw();
	}

	@Override public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
		// Wraps the texture in a new Surface on each callback and passes the reported size to
		// setSurface.
		setSurface(new Surface(surface), width, height, screenScale);
	}
	@Override public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
		setSurface(new Surface(surface), width, height, screenScale);
	}
	@Override public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
		// Returning false tells TextureView not to release the texture. The renderer keeps it for
		// the next attachToTextureView or releases it in dispose, and it pauses with relieveWindow
		// false.
		this.savedSurfaceTexture = surface;
		pauseRendering(renderThread, false);
		return false;
	}
	@Override public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

	}

	/**
	 * Calls with a zero or negative size are ignored and leave the stored size unchanged. The
	 * first valid call creates the render thread with every cached setting; later calls resume the
	 * existing thread on the given surface.
	 */
	public void setSurface(@NonNull Surface surface, int width, int height, float screenScale) {
		if (width <= 0 || height <= 0) {
			return;
		}
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		this.screenScale = screenScale;
		updateFpsMeterBounds(width, height);
		if (renderThread == 0) {
			renderThread = createRenderThread(surface, width, height, screenScale, fps, base, overlays, drawElevationLines, drawHillshades, drawSlopes, rotateHillshadesLight, altitudeScale);
		} else {
			resumeRenderingWithSurface(renderThread, surface, width, height, screenScale);
		}
	}

	
	public boolean isShowsFpsMeter() {
		return showsFpsMeter;
	}

	/**
	 * Включает оверлей {@link GLMapFpsMeterDrawable}, показывающий FPS.
	 */
	public void setShowsFpsMeter(boolean showsFpsMeter) {
		// Returns early when the value is unchanged; otherwise the overlay is added to or removed
		// from the attached view.
		if (this.showsFpsMeter == showsFpsMeter) {
			return;
		}
		this.showsFpsMeter = showsFpsMeter;
		updateFpsMeterOverlay();
	}

	/**
	 * Returns early when all four insets are unchanged. Otherwise the new values update the Java
	 * copy, the native renderer and the FPS meter, if one exists.
	 */
	public void setVisibleMapInsets(@Px int left, @Px int top, @Px int right, @Px int bottom) {
		if (visibleMapInsets.left == left && visibleMapInsets.top == top && visibleMapInsets.right == right && visibleMapInsets.bottom == bottom) {
			return;
		}
		this.visibleMapInsets.set(left, top, right, bottom);
		setNativeVisibleMapInsets(left, top, right, bottom);
		if (fpsMeterDrawable != null) {
			fpsMeterDrawable.setInsets(left, top, right, bottom);
		}
	}

	/**
	 * Обновляет фактический FPS в главном потоке.
	 */
	void onActualFpsChanged(float fps) {
		// The measured rate may be reported from any thread. It is applied on the main thread so
		// that the field and the drawable are changed from that thread only.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateActualFps(fps);
		} else {
			GLMapManager.postOnMain(() -> updateActualFps(fps));
		}
	}

	private void updateActualFps(float actualFps) {
		this.actualFps = actualFps;
		if (this.fpsMeterDrawable != null) {
			this.fpsMeterDrawable.setActualFps(actualFps);
		}
	}


	/**
	 * Does nothing without an attached view, but the flag stays stored, so the attach methods
	 * apply it on the next attach. The bounds are taken from the view here and later replaced with
	 * the surface size by setSurface.
	 */
	private void updateFpsMeterOverlay() {
		View view = attachedView;
		if (view == null) {
			return;
		}
		if (showsFpsMeter) {
			GLMapFpsMeterDrawable fpsMeterDrawable = getFpsMeterDrawable(view);
			fpsMeterDrawable.setActualFps(actualFps);
			fpsMeterDrawable.setInsets(visibleMapInsets.left, visibleMapInsets.top, visibleMapInsets.right, visibleMapInsets.bottom);
			fpsMeterDrawable.setBounds(0, 0, view.getWidth(), view.getHeight());
			// In case it is already added. Otherwise the same instance can stay on top of the previous one.
			view.getOverlay().remove(fpsMeterDrawable);
			view.getOverlay().add(fpsMeterDrawable);
			fpsMeterDrawable.invalidateSelf();
		} else {
			removeFpsMeterFromView(view);
		}
	}

	/**
	 * Called from setSurface so the meter covers the whole surface after each size change.
	 */
	private void updateFpsMeterBounds(int surfaceWidth, int surfaceHeight) {
		if (fpsMeterDrawable != null) {
			fpsMeterDrawable.setBounds(0, 0, surfaceWidth, surfaceHeight);
		}
	}

	/**
	 * Tolerates a null view because detachAttachedView passes whatever view was attached, which
	 * may be none.
	 */
	private void removeFpsMeterFromView(@Nullable View view) {
		if (view == null) {
			return;
		}
		if (fpsMeterDrawable != null) {
			view.getOverlay().remove(fpsMeterDrawable);
		}
	}

	@NonNull
	private GLMapFpsMeterDrawable getFpsMeterDrawable(@NonNull View v) {
		// The drawable is created once, on first need, and the same instance is reused on every
		// view attached later.
		if (fpsMeterDrawable == null) {
			fpsMeterDrawable = new GLMapFpsMeterDrawable(v.getResources());
		}
		return fpsMeterDrawable;
	}
	
	public static native void crashNDK();
	public static native void crashNDK2();

}
