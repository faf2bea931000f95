/*
 * Checks the map drawables on a 400 by 300 view. Images, labels and balloons must keep the
 * bitmaps, text, positions and transforms they are given and report matching sizes and screen
 * boxes. A vector layer must hold its list and box it on screen. An image group must ask its
 * callback for images only when told to update, and a scale ruler's bottom text must be
 * hit-tested. Robolectric shadows of the renderer and drawables expose what was passed in.
 */
package globus.glmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawablesTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private GLMapViewRenderer renderer;
	/**
	 * Shared text style for the label and the ruler; with it the label below measures 10 high.
	 */
	private final GLMapVectorStyle textStyle = GLMapVectorStyle.createStyle("font-size: 10;");

	@Before
	public void initialize()
	{
		assertTrue(GLMapManager.Initialize(context, "drawables-key", null));
		renderer = MapViewTest.shownView(context, 400, 300).renderer;
	}

	@Test
	public void drawablesKeepWhatTheyAreGiven()
	{
		GLMapImage image = new GLMapImage(5);
		boolean[] ready = new boolean[2];
		// The ready callback has run by the time setBitmap returns, and the width comes from the
		// 20 by 10 bitmap.
		image.setBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), () -> ready[0] = true);
		assertTrue(ready[0]);
		assertEquals(20, image.getWidth());
		image.setPosition(renderer.getMapCenter());
		image.setOffset(-10, -5);
		// The box (190, 145) to (210, 155) is the 20 by 10 image moved by its offset (-10, -5)
		// from the view's centre at (200, 150), so it is centred on its point.
		assertEquals(new RectF(190, 145, 210, 155), image.getScreenBBox(renderer));
		image.setTint(0xff00ff00);
		assertEquals(0xff00ff00, image.getTint());
		// An image made without a draw order reports Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, new GLMapImage().getDrawOrder());

		renderer.add(image);
		// The order is changed through the renderer the image was added to and reads back from the
		// image.
		renderer.changeDrawOrder(image, 9);
		assertEquals(9, image.getDrawOrder());
		image.setHidden(true);
		assertTrue(image.isHidden());

		MapPoint to = new MapPoint(renderer.getMapCenter().x + 1000, renderer.getMapCenter().y);
		// Each property is named to the animation and then set; once animate() returns, the image
		// holds the values set inside the block.
		renderer.animate(anim -> {
			anim.setPosition(image, image.getPosition());
			image.setPosition(to);
			anim.setScale(image, Double.NaN);
			image.setScale(3);
			anim.setAngle(image, Float.NaN);
			image.setAngle(1.5f);
		});
		assertEquals(to.x, image.getPosition().x, 0);
		assertEquals(3, image.getScale(), 0);
		assertEquals(1.5f, image.getAngle(), 0);
		// At scale 3 the 20-pixel-wide image is 60 pixels wide on screen.
		assertEquals(60, image.getScreenBBox(renderer).width(), 1e-4);
		// The offset scales too: the box stays centred on the point.
		assertEquals(renderer.convertInternalToDisplay(to).x, image.getScreenBBox(renderer).centerX(), 1e-3);

		GLMapLabel label = new GLMapLabel(3);
		// Hello in textStyle measures 30 by 10, and the ready callback has run by the time setText
		// returns.
		label.setText("Hello", textStyle, () -> ready[1] = true);
		assertTrue(ready[1]);
		assertEquals(30, label.getWidth());
		assertEquals(10, label.getHeight());
		GLMapBalloon balloon = new GLMapBalloon(4);
		// The balloon's height, 30, is that of its 40 by 30 background bitmap, not the 26 of the
		// inner rectangle (2, 2) to (38, 28).
		balloon.setBackgroundBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new Rect(2, 2, 38, 28));
		assertEquals(30, balloon.getHeight());
		renderer.add(label);
		renderer.remove(image);
		// After the label is added and the image removed, the renderer shadow's object list holds
		// only the label.
		assertEquals(List.of(label), ((ShadowGLMapViewRenderer) Shadow.extract(renderer)).objects);
	}

	@Test
	public void vectorLayerHoldsItsObjects() throws Exception
	{
		GLMapVectorLayer layer = new GLMapVectorLayer();
		// A layer made without an order draws at Integer.MAX_VALUE, the opposite end from a bare
		// image.
		assertEquals(Integer.MAX_VALUE, layer.getDrawOrder());
		GLMapVectorObjectList objects = GLMapVectorObject.createFromGeoJSONOrThrow(VectorObjectsTest.GEOJSON);
		boolean[] ready = new boolean[1];
		// The callback has run when setVectorObjects returns, and the layer's shadow holds an
		// equal list.
		layer.setVectorObjects(objects, GLMapVectorCascadeStyle.createStyle("line { width: 2; }"), () -> ready[0] = true);
		assertTrue(ready[0]);
		assertEquals(objects, ShadowGLMapDrawable.of(layer).vectorObjects);
		GLMapBBox bbox = objects.getBBox();
		// Internal y grows northwards, so the box's top-left on screen is (minX, maxY); the
		// layer's screen box starts there.
		PointF topLeft = renderer.convertInternalToDisplay(new MapPoint(bbox.minX, bbox.maxY));
		assertEquals(topLeft.x, layer.getScreenBBox(renderer).left, 1e-3);
		assertEquals(topLeft.y, layer.getScreenBBox(renderer).top, 1e-3);
		GLMapLineArrow arrow = new GLMapLineArrow(1);
		// An arrow along object 1 of the list ends at the layer box's right edge.
		arrow.setLine(objects.get(1), 8);
		assertEquals(layer.getScreenBBox(renderer).right, arrow.getScreenBBox(renderer).right, 1e-3);
		assertEquals(7, new GLMapVectorLayer(7).getDrawOrder());
	}

	@Test
	public void imageGroupIsAskedForImagesWhenItNeedsUpdate()
	{
		List<String> calls = new ArrayList<>();
		Bitmap variant = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The callback reports two images, both using variant 0, at internal points (0, 0) and (1,
		// 1); updateStarted and updateFinished log each pass over it.
		GLMapImageGroup group = new GLMapImageGroup(new GLMapImageGroupCallback() {
			@Override public int getImagesCount() { return 2; }
			@Override public MapPoint getImagePos(int i) { return new MapPoint(i, i); }
			@Override public int getImageIndex(int i) { return 0; }
			@Override public int getImageVariantsCount() { return 1; }
			@Override public Bitmap getImageVariantBitmap(int i) { return variant; }
			@Override public MapPoint getImageVariantOffset(int i) { return new MapPoint(4, 4); }
			@Override public void updateStarted() { calls.add("started"); }
			@Override public void updateFinished() { calls.add("finished"); }
		}, 2);
		renderer.add(group);
		// Adding the group to the renderer runs one update pass at once.
		assertEquals(List.of("started", "finished"), calls);
		// The positions the shadow stored come from getImagePos, so image 1 sits at (1, 1).
		assertEquals(1, ShadowGLMapImageGroup.of(group).positions[1].x, 0);
		// A plain redraw request does not ask the callback again.
		renderer.setNeedRedraw();
		assertEquals(2, calls.size());
		// Marking the group as needing update runs a second pass, logging started and finished
		// again.
		group.setNeedsUpdate(true);
		assertEquals(4, calls.size());
	}

	@Test
	public void scaleRulerHitsItsBottomText()
	{
		GLMapScaleRuler ruler = new GLMapScaleRuler(1);
		ruler.setPlacement(10, 100, 200, 50);
		// Before the ruler has bottom text and a renderer, (15, 145) is no hit; afterwards it is,
		// while (15, 120) and (50, 145) are not.
		assertFalse(ruler.hitTestBottomText(15, 145));
		ruler.setBottomText("100 m");
		ruler.setBottomTextStyle(textStyle);
		renderer.add(ruler);
		assertTrue(ruler.hitTestBottomText(15, 145));
		assertFalse(ruler.hitTestBottomText(15, 120));
		assertFalse(ruler.hitTestBottomText(50, 145));
	}
}
