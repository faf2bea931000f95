package globus.glmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapDataTest
{
	/**
	 * Germany (id 1) is a collection holding Berlin (2) and Bavaria (3); only Germany has an ISO
	 * code and a German name.
	 */
	static final String MAPS = "[{\"id\":1,\"name\":\"Germany\",\"name:de\":\"Deutschland\",\"iso\":\"DE\",\"lat\":51,\"lon\":10,"
			+ "\"bbox\":[47,5,55,15],\"maps\":["
			+ "{\"id\":2,\"name\":\"Berlin\",\"lat\":52.5,\"lon\":13.4,\"bbox\":[52,13,53,14]},"
			+ "{\"id\":3,\"name\":\"Bavaria\",\"lat\":48.8,\"lon\":11.5,\"bbox\":[47,9,50,14]}]}]";

	private final Context context = RuntimeEnvironment.getApplication();
	private File server;
	private File storage;
	/**
	 * One string per event: start and finish carry the data set number, and finish adds whether an
	 * error was set and whether the manager had already dropped the task; state carries map id and
	 * new state.
	 */
	private final List<String> events = new ArrayList<>();
	private final GLMapManager.StateListener listener = new GLMapManager.StateListener() {
		@Override public void onStartDownloading(GLMapDownloadTask task) { events.add("start " + task.dataSet); }
		@Override public void onDownloadProgress(GLMapDownloadTask task) { events.add("progress"); }
		@Override public void onFinishDownloading(GLMapDownloadTask task)
		{
			events.add("finish " + task.dataSet + " " + (task.error != null) + " " + (GLMapManager.getDownloadTask(task.map.getMapID(), task.dataSet) == null));
		}
		@Override public void onStateChanged(GLMapInfo info, int dataSet) { events.add("state " + info.getMapID() + " " + info.getState(dataSet)); }
	};

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 2000 times 5 ms, about ten seconds, idling the main looper each round so
		// callbacks posted there run; the final assert fails if the condition never came true.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	static File write(File dir, String name, byte[] data) throws Exception
	{
		File file = new File(dir, name);
		// Files.write creates the file or truncates an existing one.
		Files.write(file.toPath(), data);
		return file;
	}

	/** A server on this machine for the folder's files; 404 for others. */
	static HttpServer serve(File dir) throws Exception
	{
		// Port 0 lets the system pick a free port on the loopback address; url() reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath());
			// The request path is resolved inside dir, and a missing file gets 404 with an empty
			// body. A length of -1 tells HttpExchange there is no body, so an existing empty file
			// is also sent without one.
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server)
	{
		// Scheme, loopback host and chosen port, with a trailing slash so a file name can be
		// appended.
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	/** A custom storage over a folder, whose handles are its files. */
	static class FolderStorage implements GLMapCustomStorage
	{
		final File dir;

		FolderStorage(File dir) { this.dir = dir; }
		/**
		 * Each handle is a File; File.listFiles returns null when dir is not a readable directory.
		 */
		@Override public Object[] listFiles() { return dir.listFiles(); }
		@Override public String getName(Object file) { return ((File) file).getName(); }
		@Override public boolean setName(Object file, String name) { return ((File) file).renameTo(new File(dir, name)); }
		@Override public int openForReading(Object file) { return open(file, ParcelFileDescriptor.MODE_READ_ONLY); }
		@Override public int openForWriting(Object file) { return open(file, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE); }
		@Override public boolean deleteFile(Object file) { return ((File) file).delete(); }
		@Override public Object createFile(String name) { return new File(dir, name); }
		@Override public Object findFile(String name) { return new File(dir, name).isFile() ? new File(dir, name) : null; }
		/**
		 * Returns null, so this storage offers no nested storages.
		 */
		@Override public Object createStorage(String name) { return null; }

		private static int open(Object file, int mode)
		{
			try {
				// Hands back the raw descriptor number; a file that cannot be opened gives -1.
				return ParcelFileDescriptor.open((File) file, mode).getFd();
			} catch (FileNotFoundException e) {
				return -1;
			}
		}
	}

	@Before
	public void setUp() throws Exception
	{
		assertTrue(GLMapManager.Initialize(context, "data-key", null));
		server = Files.createTempDirectory("server").toFile();
		storage = Files.createTempDirectory("storage").toFile();
		write(server, "maps.json", MAPS.getBytes(StandardCharsets.UTF_8));
		// Server files: Berlin's map of 3000 bytes, Bavaria's map of 4 << 20 bytes (4 MiB) and
		// Berlin's elevation holding the text 34.5.
		write(server, "2-0.bin", new byte[3000]);
		write(server, "3-0.bin", new byte[4 << 20]);
		write(server, "2-2.bin", "34.5".getBytes(StandardCharsets.UTF_8));
		// Maps go to the temporary storage folder, with no extra folders to read from.
		assertTrue(GLMapManager.SetStorages(context, storage.getPath(), Collections.emptySet()));
		GLMapManager.SetServerList(new String[]{"file://" + server.getPath()});
		boolean[] loaded = new boolean[2];
		// The first flag says the callback ran, the second whether the update succeeded.
		GLMapManager.UpdateMapList((success, error) -> { loaded[0] = true; loaded[1] = success; });
		waitFor(() -> loaded[0]);
		assertTrue(loaded[1]);
	}

	@After
	public void tearDown()
	{
		// Adding the listener twice still gives one start event, so one removal here is enough.
		GLMapManager.removeStateListener(listener);
	}

	@Test
	public void mapList() throws Exception
	{
		GLMapInfo[] maps = GLMapManager.GetMaps();
		assertEquals(1, maps.length);
		GLMapInfo germany = maps[0];
		assertTrue(germany.isCollection());
		assertEquals(2, germany.getMaps().length);
		assertTrue(germany.hasChild(3));
		assertEquals("DE", germany.getIsoCode());
		GLMapLocaleSettings german = new GLMapLocaleSettings();
		// Replaces the first device language with German so names are looked up in de first; this
		// needs at least one device language.
		german.languages[0] = "de";
		assertEquals("Deutschland", germany.getLocalizedName(german));
		GLMapInfo berlin = GLMapManager.GetMapWithID(2);
		// Berlin has no German name, so the lookup falls back to its plain name.
		assertEquals("Berlin", berlin.getLocalizedName(german));
		assertEquals(germany, berlin.getParent());
		assertEquals(52.5, berlin.getLat(), 0);
		assertEquals(2, GLMapManager.GetChildMaps().length);
		assertTrue(GLMapManager.GetMapListTimestamp() > 0);

		MapPoint inBerlin = MapCamera.geoToInternal(52.5, 13.5);
		// The point lies in Berlin (distance 0) and not in Bavaria (positive distance), so the two
		// maps holding it are Berlin and Germany.
		assertEquals(2, GLMapManager.MapsAtPoint(inBerlin).length);
		assertEquals(0, berlin.distanceToMapBorders(inBerlin), 0);
		GLMapInfo bavaria = GLMapManager.GetMapWithID(3);
		assertTrue(bavaria.distanceToMapBorders(inBerlin) > 0);
		GLMapInfo[] children = {bavaria, berlin};
		// Both the nearest-map search and the sort rank by this point, and Berlin, which contains
		// it, comes first in each.
		assertEquals(berlin, GLMapManager.FindNearestMap(children, inBerlin));
		GLMapManager.SortMaps(children, inBerlin);
		assertEquals(berlin, children[0]);
		assertEquals(4, berlin.getPolygons()[0][0].length);

		// With no servers, updating the list calls back with an error.
		GLMapManager.SetServerList(null);
		GLMapError[] error = new GLMapError[1];
		GLMapManager.UpdateMapList((success, e) -> error[0] = e);
		waitFor(() -> error[0] != null);
	}

	@Test
	public void downloadsAndDeletes() throws Exception
	{
		GLMapManager.addStateListener(listener);
		// The same listener registered a second time.
		GLMapManager.addStateListener(listener);
		GLMapInfo berlin = GLMapManager.GetMapWithID(2);
		assertNull(GLMapManager.getDownloadTasks(2, GLMapInfo.DataSetMask.ALL));
		GLMapDownloadTask task = GLMapManager.DownloadDataSet(berlin, GLMapInfo.DataSet.MAP);
		// Asking again for a data set that is already downloading returns the same task.
		assertSame(task, GLMapManager.DownloadDataSet(berlin, GLMapInfo.DataSet.MAP));
		assertEquals(1, GLMapManager.getDownloadTasks(2, GLMapInfo.DataSetMask.MAP).size());
		// A finish for data set 0 with no error, sent after the manager has dropped the task.
		waitFor(() -> events.contains("finish 0 false true"));
		assertEquals("start 0", events.get(0));
		assertEquals(1, Collections.frequency(events, "start 0"));
		assertTrue(events.contains("state 2 " + GLMapInfo.State.DOWNLOADED));
		// The 3000-byte file is reported as 3 in total and 3 downloaded.
		assertEquals(3, task.total);
		assertEquals("file://" + server.getPath(), task.serverID);
		assertEquals(3, task.downloaded);
		// The downloaded file keeps the server's name in the storage folder.
		assertTrue(new File(storage, "2-0.bin").isFile());
		assertEquals(GLMapInfo.State.DOWNLOADED, berlin.getState(GLMapInfo.DataSet.MAP));
		assertEquals(1, GLMapManager.GetDownloadedMapsCount());
		assertTrue(GLMapManager.getMapDownloadTasks().isEmpty());

		// Bits 0 and 2: the server has no elevation file for Bavaria.
		List<GLMapDownloadTask> tasks = GLMapManager.DownloadDataSets(GLMapManager.GetMapWithID(3), 0b101);
		assertEquals(2, tasks.size());
		// Cancels the 4 MiB map download; the elevation task fails by itself.
		tasks.get(0).cancel();
		waitFor(() -> GLMapManager.getMapDownloadTasks().isEmpty());
		// Data set 2 finished with an error, its file being absent.
		assertTrue(events.contains("finish 2 true true"));
		assertTrue(tasks.get(0).cancelled);
		GLMapInfo bavaria = GLMapManager.GetMapWithID(3);
		// The partly fetched map is left resumable, with less than the full 4 MiB in its temporary
		// file.
		assertEquals(GLMapInfo.State.NEED_RESUME, bavaria.getState(GLMapInfo.DataSet.MAP));
		assertTrue(bavaria.getTempSize(GLMapInfo.DataSet.MAP) < (4 << 20));

		// Deleting removes the file and resets the state.
		GLMapManager.DeleteDataSets(berlin, GLMapInfo.DataSetMask.MAP);
		assertFalse(new File(storage, "2-0.bin").exists());
		assertEquals(GLMapInfo.State.NOT_DOWNLOADED, berlin.getState(GLMapInfo.DataSet.MAP));

		File other = Files.createTempDirectory("other").toFile();
		write(other, "3-0.bin", new byte[10]);
		// Adding a folder that already holds Bavaria's map file makes that map count as downloaded
		// with no download; the returned mask has only the MAP bit.
		assertTrue(GLMapManager.SetStorages(context, storage.getPath(), Collections.singleton(other.getPath())));
		assertEquals(GLMapInfo.DataSetMask.MAP, bavaria.dataSetsWithState(GLMapInfo.State.DOWNLOADED));
	}

	@Test
	public void customStoragesAreUsedThroughTheirCalls() throws Exception
	{
		File folder = Files.createTempDirectory("custom").toFile();
		File other = Files.createTempDirectory("other").toFile();
		// Berlin's elevation, holding 12, exists only in the extra custom storage.
		write(other, "2-2.bin", "12".getBytes(StandardCharsets.UTF_8));
		assertTrue(GLMapManager.SetStorages(context, new FolderStorage(folder), Collections.singleton(new FolderStorage(other))));
		GLMapInfo berlin = GLMapManager.GetMapWithID(2);
		// Found through the custom storage's calls, the file counts as downloaded and answers
		// elevation in Berlin.
		assertEquals(GLMapInfo.State.DOWNLOADED, berlin.getState(GLMapInfo.DataSet.ELEVATION));
		assertEquals(12, GLMapManager.ElevationAtPoint(52.5, 13.5), 0);
		GLMapDownloadTask task = GLMapManager.DownloadDataSet(berlin, GLMapInfo.DataSet.MAP);
		waitFor(() -> GLMapManager.getMapDownloadTasks().isEmpty());
		assertNull(task.error);
		// The download is written through the main storage's calls into its folder, all 3000
		// bytes.
		assertEquals(3000, new File(folder, "2-0.bin").length());
		assertEquals(GLMapInfo.State.DOWNLOADED, berlin.getState(GLMapInfo.DataSet.MAP));
		GLMapManager.DeleteDataSets(berlin, GLMapInfo.DataSetMask.MAP);
		// Deletion also goes through the custom storage.
		assertFalse(new File(folder, "2-0.bin").exists());
	}

	@Test
	public void localDataAndElevation() throws Exception
	{
		// A local elevation file holding 120.5, added for longitude 7 to 8 and latitude 45 to 46,
		// with x as longitude as in GLMapBBox.
		File elevation = write(storage, "hill.elev", "120.5".getBytes(StandardCharsets.UTF_8));
		GLMapBBox bbox = new GLMapBBox();
		bbox.minX = 7;
		bbox.maxX = 8;
		bbox.minY = 45;
		bbox.maxY = 46;
		GLMapViewRenderer renderer = MapViewTest.shownView(context, 100, 100).renderer;
		renderer.setMapGeoCenter(new MapGeoPoint(45.5, 7.5));
		List<Double> read = new ArrayList<>();
		assertTrue(GLMapManager.AddDataSet(GLMapInfo.DataSet.ELEVATION, bbox, elevation.getPath(), null, read::add));
		// The progress callback got a single value, 1.0.
		assertEquals(List.of(1.0), read);
		// Only map data loads the centre, and it follows at once.
		assertEquals(GLMapViewRenderer.GLMapTileState.NoData, renderer.getCenterTileState());
		assertTrue(GLMapManager.AddDataSet(GLMapInfo.DataSet.MAP, bbox, elevation.getPath(), null, null));
		// Adding the same file as map data loads the centre tile.
		assertEquals(GLMapViewRenderer.GLMapTileState.Loaded, renderer.getCenterTileState());
		GLMapManager.RemoveDataSet(GLMapInfo.DataSet.MAP, elevation.getPath());
		assertEquals(GLMapViewRenderer.GLMapTileState.NoData, renderer.getCenterTileState());
		// A path that does not exist is refused.
		assertFalse(GLMapManager.AddDataSet(GLMapInfo.DataSet.ELEVATION, bbox, "missing", null, null));
		assertEquals(120.5f, GLMapManager.ElevationAtPoint(45.5, 7.5), 0);
		// Latitude 40 is outside the box, so there is no elevation: NaN.
		assertTrue(Float.isNaN(GLMapManager.ElevationAtPoint(40, 7.5)));
		assertTrue(GLMapManager.GetElevationCacheSize() > 0);
		GLMapManager.DropElevationCache();
		// Dropping the elevation cache empties it.
		assertEquals(0, GLMapManager.GetElevationCacheSize());

		float[] async = {0};
		boolean[] onMain = new boolean[1];
		// The result arrives on the main looper, which waitFor keeps idling; 0 stands for no
		// answer yet, as the real value is 120.5.
		GLMapManager.ElevationAtPointAsync(45.5, 7.5, value -> { async[0] = value; onMain[0] = Looper.myLooper() == Looper.getMainLooper(); });
		waitFor(() -> async[0] != 0);
		assertEquals(120.5f, async[0], 0);
		assertTrue(onMain[0]);
		GLMapManager.RemoveDataSet(GLMapInfo.DataSet.ELEVATION, elevation.getPath());
		// Once removed, the file no longer answers inside its box.
		assertTrue(Float.isNaN(GLMapManager.ElevationAtPoint(45.5, 7.5)));

		// A downloaded elevation data set serves its map's bbox.
		GLMapManager.DownloadDataSet(GLMapManager.GetMapWithID(2), GLMapInfo.DataSet.ELEVATION);
		waitFor(() -> GLMapManager.getMapDownloadTasks().isEmpty());
		// 34.5 is the content of the server's elevation file for Berlin.
		assertEquals(34.5f, GLMapManager.ElevationAtPoint(52.5, 13.5), 0);
	}

	@Test
	public void dataPortions() throws Exception
	{
		// 2500 bytes: the text 77 followed by 2498 spaces.
		write(server, "portion.bin", ("77" + " ".repeat(2498)).getBytes(StandardCharsets.UTF_8));
		List<Long> progress = new ArrayList<>();
		GLMapError[] result = new GLMapError[1];
		boolean[] finished = new boolean[3];
		GLMapBBox bbox = new GLMapBBox();
		bbox.minX = bbox.minY = 30;
		// A box from 30 to 31 in both longitude and latitude.
		bbox.maxX = bbox.maxY = 31;
		HttpServer http = serve(server);
		// Fetched over HTTP from the loopback server, with progress and completion reported
		// through the callback.
		GLMapManager.DownloadDataSet(GLMapInfo.DataSetMask.ELEVATION, url(http) + "portion.bin", bbox, new GLMapManager.DownloadCallback() {
			@Override public void onProgress(long completed, long completedExpected, double remaining) { progress.add(completed); }
			@Override public void onFinished(GLMapError error) { result[0] = error; finished[0] = true; }
		});
		waitFor(() -> finished[0]);
		// Stops the server at once, without waiting for open exchanges.
		http.stop(0);
		assertNull(result[0]);
		// The last progress report counts all 2500 bytes.
		assertEquals(2500L, (long) progress.get(progress.size() - 1));
		// The portion is kept and serves elevation over its bbox.
		assertEquals(77, GLMapManager.ElevationAtPoint(30.5, 30.5), 0);

		// A path to a file that does not exist finishes with an error.
		GLMapManager.DownloadDataSet(GLMapInfo.DataSetMask.MAP, new File(server, "missing").getPath(), new GLMapBBox(), new GLMapManager.DownloadCallback() {
			@Override public void onProgress(long completed, long completedExpected, double remaining) {}
			@Override public void onFinished(GLMapError error) { finished[1] = error != null; }
		});
		long id = GLMapManager.DownloadDataSet(GLMapInfo.DataSetMask.MAP, new File(server, "3-0.bin").getPath(), new GLMapBBox(), new GLMapManager.DownloadCallback() {
			@Override public void onProgress(long completed, long completedExpected, double remaining) {}
			@Override public void onFinished(GLMapError error) { finished[2] = error != null; }
		});
		// The returned id cancels the 4 MiB download, and a cancelled portion also finishes with
		// an error.
		GLMapManager.CancelDownloadTask(id);
		waitFor(() -> finished[1] && finished[2]);
	}

	@Test
	public void vectorTileCache() throws Exception
	{
		GLMapBBox bbox = new GLMapBBox();
		bbox.minX = 13;
		bbox.maxX = 13.2;
		bbox.minY = 52.3;
		bbox.maxY = 52.4;
		// This 0.2 by 0.1 degree box covers two vector tiles.
		long[] tiles = GLMapManager.VectorTilesAtBBox(bbox);
		assertEquals(2, tiles.length);
		// Only the first tile has a file on the server, 100 bytes long.
		write(server, "tile-" + tiles[0] + ".bin", new byte[100]);
		GLMapManager.DropVectorTileCache();
		List<String> results = new ArrayList<>();
		GLMapManager.TileDownloadProgress progress = new GLMapManager.TileDownloadProgress() {
			@Override public boolean onSuccess(long tileID) { return results.add("ok " + tileID); }
			@Override public boolean onError(long tileID, GLMapError error) { return results.add("error " + tileID); }
		};
		GLMapManager.CacheTiles(tiles, progress);
		waitFor(() -> results.size() == 2);
		// Results come in tile order: the first loads, and the second errors for lack of a file.
		assertEquals(List.of("ok " + tiles[0], "error " + tiles[1]), results);
		// The cache size is the one cached tile's 100 bytes.
		assertEquals(100, GLMapManager.GetVectorTileCacheSize());
		assertArrayEquals(new long[]{tiles[1]}, GLMapManager.NotCachedVectorTilesAtBBox(bbox));
		GLMapManager.CacheTiles(tiles, progress);
		waitFor(() -> results.size() == 4);
		// Caching again leaves the size at 100, so a tile is not stored twice.
		assertEquals(100, GLMapManager.GetVectorTileCacheSize());

		GLMapManager.SetTileDownloadingAllowed(false);
		assertFalse(GLMapManager.GetTileDownloadingAllowed());
		GLMapManager.CacheTiles(tiles, progress);
		waitFor(() -> results.size() == 6);
		// With tile downloading off, even the already cached first tile reports an error.
		assertEquals("error " + tiles[0], results.get(4));
		GLMapManager.SetTileDownloadingAllowed(true);
		GLMapManager.DropVectorTileCache();
		assertEquals(0, GLMapManager.GetVectorTileCacheSize());
		// After a drop both tiles count as not cached.
		assertEquals(2, GLMapManager.NotCachedVectorTilesAtBBox(bbox).length);
		bbox.maxX = 180;
		tiles = GLMapManager.VectorTilesAtBBox(bbox);
		// Widening the box to longitude 180 makes the last tile's id, shifted right by TILE_ZOOM
		// bits, reach 2^TILE_ZOOM − 1.
		assertEquals((1 << ShadowGLMapManager.TILE_ZOOM) - 1, tiles[tiles.length - 1] >> ShadowGLMapManager.TILE_ZOOM);
	}
}
