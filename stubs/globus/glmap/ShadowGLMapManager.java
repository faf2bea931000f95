// The engine's stand-in (see ../shared/standin.md): GLMapManager's natives. The map server is a
// folder named by SetServerList: maps.json, a data file <id>-<dataSet>.bin a data set and a file
// tile-<id>.bin a vector tile.
package globus.glmap;

import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongUnaryOperator;

/**
 * Stands in for GLMap's native map manager with static Java state and plain files. The map list,
 * data sets, tiles and elevation come from a local server folder and the storages rather than over
 * the network. Callbacks reach the main thread through the engine's own postFunctionOnMain.
 */
@Implements(value = GLMapManager.class, callNativeMethodsByDefault = true)
public class ShadowGLMapManager
{
	static final int TILE_ZOOM = 10;
	static final int CHUNK = 1024;

	static String userAgent;
	static String apiKey;
	static Object writeStorage;
	static Object[] readStorages;
	static String[] serverList;
	static List<MapData> maps = new ArrayList<>();
	static long mapListTimestamp;
	/** Data sets added from files or assets, and kept portions: {dataSet, bbox, fileName, Callable<InputStream>}. */
	static final List<Object[]> addedDataSets = new CopyOnWriteArrayList<>();
	static final Map<String, Float> elevationCache = new ConcurrentHashMap<>();
	static long elevationCacheSize;
	static final Set<Long> cachedTiles = ConcurrentHashMap.newKeySet();
	static long tileCacheSize;
	static boolean tileDownloadingAllowed = true;
	static long tileRefreshInterval;
	private static final Map<Long, Runnable> functions = new ConcurrentHashMap<>();
	private static final Set<Long> cancelledDownloads = ConcurrentHashMap.newKeySet();

	@Implementation
	protected static void SetApiKey(String userAgent, String key)
	{
		ShadowGLMapManager.userAgent = userAgent;
		apiKey = key;
	}

	@Implementation
	protected static boolean UpdateCaches(AssetManager assets, String filesDir, ConnectivityManager connectivityManager, GLMapManager.ProgressCallback progressCallback)
	{
		// Only creates and checks the files folder. The assets, connectivity manager and progress
		// callback, which GLMap takes to fill its caches, go unused here.
		File dir = new File(filesDir);
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	/** Keeps the storages; map states follow the data files found in them. */
	@Implementation
	protected static boolean UpdateMapFiles(Object writeStorage, Object[] paths)
	{
		ShadowGLMapManager.writeStorage = writeStorage;
		readStorages = paths;
		return true;
	}

	/** The storages, folders' paths and custom storages, the write storage first. */
	static Set<Object> storages()
	{
		Set<Object> rv = new LinkedHashSet<>();
		rv.add(writeStorage);
		if (readStorages != null) {
			rv.addAll(Arrays.asList(readStorages));
		}
		rv.remove(null);
		return rv;
	}

	/** Runs work on a worker thread, as the engine does downloads. */
	static void inBackground(Runnable work) { new Thread(work, "glmap-worker").start(); }

	/** A callback of the engine's own, run on the main thread through postFunctionOnMain. */
	static void postToMain(Runnable function)
	{
		long handle = ShadowGLNativeObjectPool.newHandle(null);
		functions.put(handle, function);
		ReflectionHelpers.callStaticMethod(GLMapManager.class, "postFunctionOnMain", ClassParameter.from(long.class, handle));
	}

	@Implementation
	protected static void RunFunctionAndDelete(long function) { functions.remove(function).run(); }

	/** A server's folder, from a path or a file: URL. */
	static File file(String location)
	{
		return new File(location.startsWith("file:") ? Uri.parse(location).getPath() : location);
	}

	static String server() { return serverList != null && serverList.length > 0 ? serverList[0] : null; }

	static File serverPath() { return server() != null ? file(server()) : null; }

	/** A connection to a URL of any scheme that java.net.URL opens, or to a plain path. */
	static URLConnection connect(String location) throws IOException
	{
		URL url;
		try {
			url = new URL(location);
		} catch (MalformedURLException e) {
			url = new File(location).toURI().toURL();
		}
		return url.openConnection();
	}

	// ------ Map list ------
	@Implementation
	protected static void SetServerList(String[] domains) { serverList = domains; }

	@Implementation
	protected static String[] GetServerList() { return serverList; }

	@Implementation
	protected static void UpdateMapList(GLMapManager.MapListUpdateCallback callback)
	{
		File server = serverPath();
		inBackground(() -> {
			GLMapError error = null;
			try {
				if (server == null) {
					throw new IOException("No map server");
				}
				JSONArray json = new JSONArray(new String(Files.readAllBytes(new File(server, "maps.json").toPath()), StandardCharsets.UTF_8));
				List<MapData> list = new ArrayList<>();
				for (int i = 0; i < json.length(); i++) {
					list.add(new MapData(json.getJSONObject(i)));
				}
				maps = list;
				mapListTimestamp = System.currentTimeMillis();
			} catch (IOException | JSONException e) {
				error = new GLMapError(e.toString());
			}
			GLMapError result = error;
			if (callback != null) {
				postToMain(() -> callback.onFinished(result == null, result));
			}
		});
	}

	@Implementation
	protected static long GetMapListTimestamp() { return mapListTimestamp; }

	static List<MapData> allMaps()
	{
		List<MapData> rv = new ArrayList<>(maps);
		for (int i = 0; i < rv.size(); i++) {
			rv.addAll(rv.get(i).children);
		}
		return rv;
	}

	@Implementation
	protected static GLMapInfo[] GetMaps() { return ShadowGLMapInfo.make(maps); }

	/** The maps that hold data, those with no children. */
	@Implementation
	protected static GLMapInfo[] GetChildMaps()
	{
		List<MapData> rv = new ArrayList<>();
		for (MapData map : allMaps()) {
			if (map.children.isEmpty()) {
				rv.add(map);
			}
		}
		return ShadowGLMapInfo.make(rv);
	}

	@Implementation
	protected static GLMapInfo GetMapWithID(long mapID)
	{
		for (MapData map : allMaps()) {
			if (map.id == mapID) {
				return ShadowGLMapInfo.make(map);
			}
		}
		return null;
	}

	@Implementation
	protected static GLMapInfo[] MapsAtPoint(MapPoint mapPoint)
	{
		List<MapData> rv = new ArrayList<>();
		for (MapData map : allMaps()) {
			if (map.contains(mapPoint)) {
				rv.add(map);
			}
		}
		return rv.isEmpty() ? null : ShadowGLMapInfo.make(rv);
	}

	@Implementation
	protected static GLMapInfo FindNearestMap(GLMapInfo[] mapInfos, MapPoint mapPoint)
	{
		GLMapInfo[] sorted = mapInfos.clone();
		SortMaps(sorted, mapPoint);
		return sorted[0];
	}

	@Implementation
	protected static void SortMaps(GLMapInfo[] mapInfos, MapPoint mapPoint)
	{
		Arrays.sort(mapInfos, Comparator.comparingDouble(info -> ShadowGLMapInfo.data(info).distance(mapPoint)));
	}

	@Implementation
	protected static int GetDownloadedMapsCount()
	{
		int rv = 0;
		for (MapData map : allMaps()) {
			if (ShadowGLMapInfo.make(map).dataSetsWithState(GLMapInfo.State.DOWNLOADED) != 0) {
				rv++;
			}
		}
		return rv;
	}

	/** Whether a downloaded map or an added data set covers the point. */
	static boolean hasDataAt(MapPoint pt)
	{
		for (MapData map : allMaps()) {
			if (map.contains(pt) && map.downloaded(GLMapInfo.DataSet.MAP) != null) {
				return true;
			}
		}
		MapGeoPoint geo = new MapGeoPoint(pt);
		for (Object[] added : addedDataSets) {
			if ((int) added[0] == GLMapInfo.DataSet.MAP && covers((GLMapBBox) added[1], geo)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a bbox in degrees (x lon, y lat) holds the point; a null one holds all. */
	static boolean covers(GLMapBBox bbox, MapGeoPoint pt)
	{
		return bbox == null || (pt.lon >= bbox.minX && pt.lon <= bbox.maxX && pt.lat >= bbox.minY && pt.lat <= bbox.maxY);
	}

	// ------ Downloads ------
	@Implementation
	protected static void DeleteDataSets(GLMapInfo mapInfo, int dataSets)
	{
		MapData map = ShadowGLMapInfo.data(mapInfo);
		for (int dataSet = 0; dataSet < GLMapInfo.DataSet.COUNT; dataSet++) {
			if ((dataSets & (1 << dataSet)) != 0) {
				for (Object storage : storages()) {
					StoredFile.delete(storage, map.fileName(dataSet));
				}
				StoredFile.delete(writeStorage, map.fileName(dataSet) + ".part");
				GLMapManager.onMapStateChanged(map.id, dataSet);
			}
		}
	}

	@Implementation
	protected static void StopDownloadingAll(long mapID)
	{
		for (GLMapDownloadTask task : new ArrayList<>(GLMapManager.getMapDownloadTasks())) {
			if (task.map.getMapID() == mapID) {
				task.cancel();
			}
		}
	}

	/**
	 * A data portion: the URL's bytes read in chunks on a worker thread, then kept in the write
	 * storage, where they serve the bbox for the data sets in the mask as an added data set does.
	 */
	@Implementation
	protected static long DownloadDataSet(int dataSets, String url, GLMapBBox bbox, GLMapManager.DownloadCallback callback)
	{
		long taskId = ShadowGLNativeObjectPool.newHandle(null);
		inBackground(() -> {
			GLMapError error = null;
			String name = "portion-" + taskId + ".bin";
			long start = System.nanoTime();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				URLConnection connection = connect(url);
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[CHUNK];
					long total = connection.getContentLengthLong();
					for (int n; (n = in.read(buffer)) > 0; ) {
						if (cancelledDownloads.contains(taskId)) {
							throw new IOException("Cancelled");
						}
						bytes.write(buffer, 0, n);
						long completed = bytes.size();
						double remaining = (System.nanoTime() - start) / 1e9 / completed * (total - completed);
						if (callback != null) {
							postToMain(() -> callback.onProgress(completed, total, remaining));
						}
					}
				}
				StoredFile kept = StoredFile.create(writeStorage, name);
				try (OutputStream out = kept.append()) {
					bytes.writeTo(out);
				}
				for (int dataSet = 0; dataSet < GLMapInfo.DataSet.COUNT; dataSet++) {
					if ((dataSets & (1 << dataSet)) != 0) {
						addedDataSets.add(new Object[]{dataSet, bbox, name, (Callable<InputStream>) kept::read});
					}
				}
			} catch (IOException e) {
				error = new GLMapError(e.toString());
			}
			GLMapError result = error;
			postToMain(() -> {
				ShadowGLMapViewRenderer.changedAll();
				if (callback != null) {
					callback.onFinished(result);
				}
			});
		});
		return taskId;
	}

	@Implementation
	protected static void CancelDownloadTask(long taskId) { cancelledDownloads.add(taskId); }

	// ------ Local data and elevation ------
	/** Reads the file through, telling the callback the fraction read, and serves it for its bbox. */
	@Implementation
	protected static boolean AddDataSet(int dataSet, GLMapBBox bbox, String fileName, AssetManager assets, GLMapManager.ProgressCallback callback)
	{
		Callable<InputStream> source = () -> assets != null ? assets.open(fileName) : new FileInputStream(fileName);
		try (InputStream in = source.call()) {
			double total = in.available();
			byte[] buffer = new byte[CHUNK];
			for (long done = 0, n; (n = in.read(buffer)) > 0; ) {
				done += n;
				if (callback != null) {
					callback.progress(done / total);
				}
			}
		} catch (Exception e) {
			return false;
		}
		addedDataSets.add(new Object[]{dataSet, bbox, fileName, source});
		ShadowGLMapViewRenderer.changedAll();
		return true;
	}

	@Implementation
	protected static void RemoveDataSet(int dataSet, String fileName)
	{
		addedDataSets.removeIf(added -> (int) added[0] == dataSet && added[2].equals(fileName));
		ShadowGLMapViewRenderer.changedAll();
	}

	/** The height that elevation data covering the point holds, NaN where none does. */
	@Implementation
	protected static float ElevationAtPoint(double latitude, double longitude)
	{
		MapGeoPoint pt = new MapGeoPoint(latitude, longitude);
		for (Object[] added : addedDataSets) {
			if ((int) added[0] == GLMapInfo.DataSet.ELEVATION && covers((GLMapBBox) added[1], pt)) {
				return elevation(String.valueOf(added[2]), (Callable<InputStream>) added[3]);
			}
		}
		MapPoint internal = MapCamera.geoToInternal(latitude, longitude);
		for (MapData map : allMaps()) {
			StoredFile file = map.downloaded(GLMapInfo.DataSet.ELEVATION);
			if (file != null && map.contains(internal)) {
				return elevation(file.toString(), file::read);
			}
		}
		return Float.NaN;
	}

	private static float elevation(String key, Callable<InputStream> source)
	{
		return elevationCache.computeIfAbsent(key, name -> {
			try (InputStream in = source.call()) {
				byte[] bytes = in.readAllBytes();
				elevationCacheSize += bytes.length;
				// Parses the whole file as one decimal number, so every point the file covers gets
				// the same height, where GLMap samples elevation data at the point.
				return Float.parseFloat(new String(bytes, StandardCharsets.UTF_8).trim());
			} catch (Exception e) {
				return Float.NaN;
			}
		});
	}

	@Implementation
	protected static void ElevationAtPointAsync(double latitude, double longitude, GLMapManager.ElevationCallback callback)
	{
		inBackground(() -> {
			float elevation = ElevationAtPoint(latitude, longitude);
			postToMain(() -> callback.onFinished(elevation));
		});
	}

	@Implementation
	protected static long GetElevationCacheSize() { return elevationCacheSize; }

	@Implementation
	protected static void DropElevationCache()
	{
		elevationCache.clear();
		elevationCacheSize = 0;
	}

	// ------ Vector tiles ------
	/** Ids (x * 2^zoom + y) of the tiles at TILE_ZOOM inside the world covering a bbox in degrees. */
	@Implementation
	protected static long[] VectorTilesAtBBox(GLMapBBox bbox)
	{
		MapPoint min = MapCamera.geoToInternal(bbox.minY, bbox.minX), max = MapCamera.geoToInternal(bbox.maxY, bbox.maxX);
		double tileSize = MapCamera.WORLD_SIZE / (1 << TILE_ZOOM);
		LongUnaryOperator inside = tile -> Math.max(0, Math.min((1 << TILE_ZOOM) - 1, tile));
		List<Long> rv = new ArrayList<>();
		for (long x = inside.applyAsLong((long) (min.x / tileSize)); x <= inside.applyAsLong((long) (max.x / tileSize)); x++) {
			for (long y = inside.applyAsLong((long) (min.y / tileSize)); y <= inside.applyAsLong((long) (max.y / tileSize)); y++) {
				rv.add((x << TILE_ZOOM) + y);
			}
		}
		return rv.stream().mapToLong(Long::longValue).toArray();
	}

	@Implementation
	protected static long[] NotCachedVectorTilesAtBBox(GLMapBBox bbox)
	{
		return Arrays.stream(VectorTilesAtBBox(bbox)).filter(tile -> !cachedTiles.contains(tile)).toArray();
	}

	/** Fetches each tile's file from the server folder on a worker thread. */
	@Implementation
	protected static void CacheTiles(long[] tiles, GLMapManager.TileDownloadProgress callback)
	{
		File server = serverPath();
		inBackground(() -> {
			for (long tile : tiles) {
				GLMapError error = null;
				if (!tileDownloadingAllowed) {
					error = new GLMapError("Tile downloading is not allowed");
				} else {
					// Looks only for a file in the server folder and records just its id and
					// length, with no tile data, where GLMap downloads and stores the tile.
					File file = server != null ? new File(server, "tile-" + tile + ".bin") : null;
					if (file != null && file.isFile()) {
						if (cachedTiles.add(tile)) {
							tileCacheSize += file.length();
						}
					} else {
						error = new GLMapError("No tile " + tile + " on the server");
					}
				}
				GLMapError result = error;
				if (callback != null) {
					postToMain(() -> {
						if (result == null) {
							callback.onSuccess(tile);
						} else {
							callback.onError(tile, result);
						}
					});
				}
			}
		});
	}

	@Implementation
	protected static long GetVectorTileCacheSize() { return tileCacheSize; }

	@Implementation
	protected static void DropVectorTileCache()
	{
		cachedTiles.clear();
		tileCacheSize = 0;
	}

	@Implementation
	protected static void SetTileDownloadingAllowed(boolean enabled) { tileDownloadingAllowed = enabled; }

	@Implementation
	protected static boolean GetTileDownloadingAllowed() { return tileDownloadingAllowed; }

	/**
	 * Only stored here; no cached tile is ever refreshed.
	 */
	@Implementation
	protected static void SetTileRefreshInterval(long timeInterval) { tileRefreshInterval = timeInterval; }

	@Implementation
	protected static long GetTileRefreshInterval() { return tileRefreshInterval; }
}
