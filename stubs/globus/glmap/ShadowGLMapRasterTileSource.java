// The engine's stand-in (see ../shared/standin.md): GLMapRasterTileSource. In a frame it is asked
// for each visible tile it lacks at the camera's zoom: bitmapForTilePos first, then urlForTilePos,
// whose URL is read and decoded on a worker thread; tiles that come are held, and a frame follows.
// A tile that fails is asked again once the camera has moved.
package globus.glmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = GLMapRasterTileSource.class, callNativeMethodsByDefault = true)
public class ShadowGLMapRasterTileSource extends ShadowGLNativeObject
{
	@RealObject GLMapRasterTileSource source;
	/** Held tiles, "zoom/x/y", with their bytes. */
	final Map<String, Integer> tiles = new ConcurrentHashMap<>();
	final Set<String> loading = ConcurrentHashMap.newKeySet();
	/** Tiles that failed to load, asked again once the camera has moved. */
	private final Set<String> failed = new HashSet<>();
	private MapCamera lastCamera;
	long tileRefreshTimeInterval;
	int validZoomMask = -1;
	int tileSize = 256;
	String attributionText;
	boolean overzoom;
	float opacity = 1;

	static ShadowGLMapRasterTileSource of(GLMapRasterTileSource source) { return Shadow.extract(source); }

	@Implementation
	protected static long create(GLMapStorageFile storageFile) { return ShadowGLNativeObjectPool.newHandle(storageFile); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void init() {}

	@Implementation
	protected void setTileRefreshTimeInterval(long timeInterval) { tileRefreshTimeInterval = timeInterval; }

	@Implementation
	protected void dropCache()
	{
		tiles.clear();
		GLMapStorageFile storage = created();
		if (storage != null) {
			storage.file.delete();
		}
	}

	@Implementation
	protected long cacheSize() { return tiles.values().stream().mapToLong(Integer::longValue).sum(); }

	@Implementation
	protected void setValidZoomMask(int mask) { validZoomMask = mask; }

	@Implementation
	protected void setTileSize(int size) { tileSize = size; }

	@Implementation
	protected int getTileSize() { return tileSize; }

	@Implementation
	protected void setAttributionText(String text) { attributionText = text; }

	@Implementation
	protected void setOverzoom(boolean overzoom) { this.overzoom = overzoom; }

	@Implementation
	protected void setOpacity(float opacity) { this.opacity = opacity; }

	@Implementation
	protected float getOpacity() { return opacity; }

	/** Keeps a tile's bytes, in the storage file when one was given. */
	private void hold(String key, byte[] bytes)
	{
		GLMapStorageFile storage = created();
		if (storage != null) {
			try (FileOutputStream out = new FileOutputStream(storage.file, true)) {
				out.write(bytes);
			} catch (IOException e) {
				return;
			}
		}
		tiles.put(key, bytes.length);
	}

	/** A frame's part: asks for the visible tiles that are not held. */
	void loadVisibleTiles(ShadowGLMapViewRenderer renderer, MapCamera camera)
	{
		if (!camera.sameView(lastCamera)) {
			lastCamera = camera.copy();
			failed.clear();
		}
		int zoom = (int) Math.round(camera.zoom + Math.log(256.0 / tileSize) / Math.log(2));
		if (zoom < 0 || zoom > 30 || (validZoomMask & (1 << zoom)) == 0) {
			return;
		}
		int count = 1 << zoom;
		double span = MapCamera.WORLD_SIZE / count;
		GLMapBBox visible = camera.bbox(0, 0, 0, 0);
		for (int x = Math.max(0, (int) (visible.minX / span)); x <= Math.min(count - 1, (int) (visible.maxX / span)); x++) {
			for (int row = Math.max(0, (int) (visible.minY / span)); row <= Math.min(count - 1, (int) (visible.maxY / span)); row++) {
				int y = count - 1 - row;
				String key = zoom + "/" + x + "/" + y;
				if (tiles.containsKey(key) || failed.contains(key) || !loading.add(key)) {
					continue;
				}
				Bitmap bitmap = source.bitmapForTilePos(x, y, zoom);
				if (bitmap != null) {
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
					hold(key, png.toByteArray());
					loading.remove(key);
					continue;
				}
				String url = source.urlForTilePos(x, y, zoom);
				if (url == null) {
					loading.remove(key);
					continue;
				}
				ShadowGLMapManager.inBackground(() -> {
					try (InputStream in = ShadowGLMapManager.connect(url).getInputStream()) {
						byte[] bytes = in.readAllBytes();
						if (BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null) {
							hold(key, bytes);
						}
					} catch (IOException e) {
						// A tile that can't be read is not held.
					}
					ShadowGLMapManager.postToMain(() -> {
						loading.remove(key);
						if (tiles.containsKey(key)) {
							renderer.changed();
						} else {
							failed.add(key);
						}
					});
				});
			}
		}
	}
}
