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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
	/** Data sets added from files or assets: {dataSet, bbox, fileName, assets}. */
	static final List<Object[]> addedDataSets = new ArrayList<>();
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

	static String writePath() { return writeStorage instanceof String ? (String) writeStorage : null; }

	/** The storages that are folders, the write storage first. */
	static Set<String> storagePaths()
	{
		List<Object> storages = new ArrayList<>();
		storages.add(writeStorage);
		if (readStorages != null) {
			storages.addAll(Arrays.asList(readStorages));
		}
		Set<String> rv = new LinkedHashSet<>();
		for (Object storage : storages) {
			if (storage instanceof String) {
				rv.add((String) storage);
			}
		}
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

	static File serverPath() { return serverList != null && serverList.length > 0 ? file(serverList[0]) : null; }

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
			if (covers((GLMapBBox) added[1], geo)) {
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
				for (String dir : storagePaths()) {
					new File(dir, map.fileName(dataSet)).delete();
				}
				map.partial(dataSet).delete();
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

	/** A data portion: the URL's bytes read in chunks on a worker thread. */
	@Implementation
	protected static long DownloadDataSet(int dataSets, String url, GLMapBBox bbox, GLMapManager.DownloadCallback callback)
	{
		long taskId = ShadowGLNativeObjectPool.newHandle(null);
		inBackground(() -> {
			GLMapError error = null;
			File file = file(url);
			long start = System.nanoTime();
			try (InputStream in = new FileInputStream(file)) {
				byte[] buffer = new byte[CHUNK];
				long total = file.length(), done = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelledDownloads.contains(taskId)) {
						throw new IOException("Cancelled");
					}
					done += n;
					long completed = done;
					double remaining = (System.nanoTime() - start) / 1e9 / done * (total - done);
					if (callback != null) {
						postToMain(() -> callback.onProgress(completed, total, remaining));
					}
				}
			} catch (IOException e) {
				error = new GLMapError(e.toString());
			}
			GLMapError result = error;
			if (callback != null) {
				postToMain(() -> callback.onFinished(result));
			}
		});
		return taskId;
	}

	@Implementation
	protected static void CancelDownloadTask(long taskId) { cancelledDownloads.add(taskId); }

	// ------ Local data and elevation ------
	@Implementation
	protected static boolean AddDataSet(int dataSet, GLMapBBox bbox, String fileName, AssetManager assets, GLMapManager.ProgressCallback callback)
	{
		try (InputStream in = open(fileName, assets)) {
			addedDataSets.add(new Object[]{dataSet, bbox, fileName, assets});
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static InputStream open(String fileName, AssetManager assets) throws IOException
	{
		return assets != null ? assets.open(fileName) : new FileInputStream(fileName);
	}

	@Implementation
	protected static void RemoveDataSet(int dataSet, String fileName)
	{
		addedDataSets.removeIf(added -> (int) added[0] == dataSet && added[2].equals(fileName));
	}

	/** The height that elevation data covering the point holds, NaN where none does. */
	@Implementation
	protected static float ElevationAtPoint(double latitude, double longitude)
	{
		MapGeoPoint pt = new MapGeoPoint(latitude, longitude);
		for (Object[] added : addedDataSets) {
			if ((int) added[0] == GLMapInfo.DataSet.ELEVATION && covers((GLMapBBox) added[1], pt)) {
				return elevation((String) added[2], (AssetManager) added[3]);
			}
		}
		MapPoint internal = MapCamera.geoToInternal(latitude, longitude);
		for (MapData map : allMaps()) {
			File file = map.downloaded(GLMapInfo.DataSet.ELEVATION);
			if (file != null && map.contains(internal)) {
				return elevation(file.getPath(), null);
			}
		}
		return Float.NaN;
	}

	private static float elevation(String fileName, AssetManager assets)
	{
		return elevationCache.computeIfAbsent(fileName, name -> {
			try (InputStream in = open(name, assets)) {
				byte[] bytes = in.readAllBytes();
				elevationCacheSize += bytes.length;
				return Float.parseFloat(new String(bytes, StandardCharsets.UTF_8).trim());
			} catch (IOException | NumberFormatException e) {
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
	/** Ids (x * 2^zoom + y) of the tiles at TILE_ZOOM covering a bbox in degrees. */
	@Implementation
	protected static long[] VectorTilesAtBBox(GLMapBBox bbox)
	{
		MapPoint min = MapCamera.geoToInternal(bbox.minY, bbox.minX), max = MapCamera.geoToInternal(bbox.maxY, bbox.maxX);
		double tileSize = MapCamera.WORLD_SIZE / (1 << TILE_ZOOM);
		List<Long> rv = new ArrayList<>();
		for (long x = (long) (min.x / tileSize); x <= (long) (max.x / tileSize); x++) {
			for (long y = (long) (min.y / tileSize); y <= (long) (max.y / tileSize); y++) {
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
					File file = server != null ? new File(server, "tile-" + tile + ".bin") : null;
					if (file != null && file.isFile()) {
						cachedTiles.add(tile);
						tileCacheSize += file.length();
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

	@Implementation
	protected static void SetTileRefreshInterval(long timeInterval) { tileRefreshInterval = timeInterval; }

	@Implementation
	protected static long GetTileRefreshInterval() { return tileRefreshInterval; }
}
