/*
 * Tests a raster tile source subclass fed by a local HTTP server with a file cache, and decoding
 * of asset images. Tiles returns bitmaps for even columns and URLs for odd ones; the test checks
 * which tiles the renderer asks for at zoom 3, that fetched tiles fill the cache file, when a
 * failed tile is asked for again, and how the zoom mask, tile size and overlay use behave.
 * imagesFromAssets checks PNG and SVG sizes, tinting, and a missing asset through ImageManager.
 */
package globus.glmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RasterAndImagesTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void initialize()
	{
		assertTrue(GLMapManager.Initialize(context, "raster-key", null));
	}

	/** Bitmaps for even columns, URLs of a PNG for odd ones but for row 4, whose URL is missing. */
	static class Tiles extends GLMapRasterTileSource
	{
		/**
		 * Each request is kept as kind plus zoom/x/y in call order, and later asserts index into
		 * it.
		 */
		final List<String> asked = new CopyOnWriteArrayList<>();
		final String server;

		Tiles(String server, GLMapStorageFile storage)
		{
			super(storage);
			this.server = server;
		}

		@Override
		public Bitmap bitmapForTilePos(int x, int y, int zoom)
		{
			asked.add("bitmap " + zoom + "/" + x + "/" + y);
			// Returning null for odd columns makes the source ask urlForTilePos, which is why only
			// column 3 shows URL requests.
			return x % 2 == 0 ? Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) : null;
		}

		@Override
		public String urlForTilePos(int x, int y, int zoom)
		{
			asked.add("url " + zoom + "/" + x + "/" + y);
			// Row 4 points at a file the server does not have, so tile 3/3/4 fails.
			return server + (y == 4 ? "missing.png" : "tile.png");
		}
	}

	@Test
	public void rasterSourceLoadsVisibleTiles() throws Exception
	{
		File dir = Files.createTempDirectory("tiles").toFile();
		File png = new File(dir, "tile.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File cache = new File(dir, "cache.bin");
		HttpServer server = MapDataTest.serve(dir);
		Tiles tiles = new Tiles(MapDataTest.url(server), new GLMapStorageFile(cache));
		// Every bit but bit 5 is set, so moving to zoom 5 later asks for nothing new, and the
		// count stays at 8.
		tiles.setValidZoomMask(~(1 << 5));
		GLMapViewRenderer renderer = MapViewTest.shownView(context, 400, 300).renderer;
		renderer.setMapGeoCenter(new MapGeoPoint(0, 0));
		renderer.setMapZoom(3);
		renderer.setBase(tiles);

		// Zoom 3 around 0, 0 shows columns 3 and 4 and rows 3 and 4.
		assertEquals(Set.of("bitmap 3/3/3", "url 3/3/3", "bitmap 3/3/4", "url 3/3/4", "bitmap 3/4/3", "bitmap 3/4/4"), Set.copyOf(tiles.asked));
		ShadowGLMapRasterTileSource engine = ShadowGLMapRasterTileSource.of(tiles);
		// Three tiles load: the two column-4 bitmaps plus 3/3/3 from the server, while the missing
		// tile never arrives.
		MapDataTest.waitFor(() -> engine.tiles.size() == 3 && engine.loading.isEmpty());
		server.stop(0);
		assertTrue(tiles.cacheSize() > 0);
		// The cache size equals the file length, so the cache lives in the file handed to
		// GLMapStorageFile.
		assertEquals(tiles.cacheSize(), cache.length());
		// The missing tile is asked again only once the camera has moved.
		renderer.setNeedRedraw();
		// A redraw with the camera unchanged adds no request.
		assertEquals(6, tiles.asked.size());
		renderer.setMapPitch(1);
		// Pitching adds exactly the bitmap and URL requests for 3/3/4, so the failed tile is the
		// only one asked again.
		assertEquals("url 3/3/4", tiles.asked.get(7));
		renderer.setMapZoom(5);
		assertEquals(8, tiles.asked.size());
		// dropCache empties the cache and deletes its file.
		tiles.dropCache();
		assertEquals(0, tiles.cacheSize());
		assertFalse(cache.exists());

		tiles.setTileSize(512);
		tiles.setOpacity(0.5f);
		assertEquals(512, tiles.getTileSize());
		assertEquals(0.5f, tiles.getOpacity(), 0);
		// Used as an overlay on a vector base after the size change, the source is asked for zoom
		// 4 tiles, such as column 8, row 7.
		renderer.setBase(new GLMapVectorTileSource());
		renderer.setOverlays(new GLMapTileSource[]{tiles});
		assertTrue(tiles.asked.contains("bitmap 4/8/7"));
	}

	@Test
	public void imagesFromAssets()
	{
		// Decoding at ARGB_8888 with per-call scales; the SVG at 1.5 comes out 36 by 60 and tinted
		// with the given color, and a missing asset gives null.
		ImageManager images = new ImageManager(context.getAssets(), 2);
		Bitmap png = images.open("icons/dot.png", 1, 0);
		assertEquals(Bitmap.Config.ARGB_8888, png.getConfig());
		assertEquals(6, png.getWidth());
		assertEquals(4, png.getHeight());
		Bitmap svg = images.open("icons/pin.svg", 1.5f, 0xff00ff00);
		assertEquals(36, svg.getWidth());
		assertEquals(60, svg.getHeight());
		assertEquals(0xff00ff00, svg.getPixel(0, 0));
		assertNull(images.open("icons/missing.png", 1, 0));
	}
}
