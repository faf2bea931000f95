// The engine's stand-in (see ../shared/standin.md): GLMapDrawable and its subclasses, which keep
// what they are given; a drawable's size is its bitmap's or its text's.
package globus.glmap;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.Map;

/**
 * Keeps each setter's value in fields and hands it back unchanged, with callbacks run at once on
 * the calling thread. An image's size comes from its bitmap, a label's from its text at 0.6 of the
 * font size per character. A balloon's text leaves its size at the background bitmap's. Screen
 * boxes put the size, times the scale, at the position's display point plus the scaled offset,
 * leaving out angle and rotation. Line arrows and vector layers instead bound their objects'
 * display points, and an empty one gives an empty box.
 */
@Implements(value = GLMapDrawable.class, callNativeMethodsByDefault = true)
public class ShadowGLMapDrawable extends ShadowGLMapDrawObject
{
	static final float DEFAULT_FONT_SIZE = 12;

	MapPoint position = new MapPoint();
	double scale = 1;
	float angle;
	int width, height;
	int drawTarget = GLMapDrawable.DrawTarget.All;
	boolean rotatesWithMap;
	MapPoint offset = new MapPoint();
	int transformMode = GLMapDrawable.TransformMode.Off;
	// What the subclasses are given.
	Bitmap bitmap;
	int tint;
	String text;
	GLMapVectorStyle style;
	Rect allowedClientRect, padding;
	Runnable onClick;
	float referenceAngle;
	double[] possiblePositions;
	boolean placeToCenter;
	GLMapVectorObject line;
	int textureWidth;
	Object vectorObjects;
	GLMapVectorCascadeStyle cascadeStyle;

	static ShadowGLMapDrawable of(GLMapDrawable drawable) { return Shadow.extract(drawable); }

	/** A text's width, 0.6 of the font size a character, and height, the font size. */
	static int[] textSize(String text, GLMapVectorStyle style)
	{
		Map<String, String> declarations = style != null ? ShadowGLMapVectorStyle.declarations(style) : Map.of();
		float fontSize = declarations.containsKey("font-size") ? Float.parseFloat(declarations.get("font-size")) : DEFAULT_FONT_SIZE;
		return new int[]{Math.round(0.6f * fontSize * (text != null ? text.length() : 0)), Math.round(fontSize)};
	}

	void setSize(int[] size)
	{
		width = size[0];
		height = size[1];
	}

	static void done(Runnable callback)
	{
		if (callback != null) {
			callback.run();
		}
	}

	@Implementation
	protected long getDisposeFunction() { return 1; }

	/** The box at the position's display point plus the offset, both size and offset times the scale. */
	@Implementation
	protected RectF getScreenBBox(GLMapViewRenderer renderer)
	{
		PointF pt = renderer.convertInternalToDisplay(position);
		float left = pt.x + (float) (offset.x * scale), top = pt.y + (float) (offset.y * scale);
		return new RectF(left, top, left + (float) (width * scale), top + (float) (height * scale));
	}

	/** The box on the screen around the objects' points. */
	static RectF screenBBox(GLMapViewRenderer renderer, List<GLMapVectorObject> objects)
	{
		RectF rv = null;
		for (GLMapVectorObject obj : objects) {
			for (MapPoint point : ShadowGLMapVectorObject.data(obj).points) {
				PointF pt = renderer.convertInternalToDisplay(point);
				if (rv == null) {
					rv = new RectF(pt.x, pt.y, pt.x, pt.y);
				} else {
					rv.union(pt.x, pt.y);
				}
			}
		}
		return rv != null ? rv : new RectF();
	}

	@Implementation
	protected void setPosition(MapPoint pt) { position = new MapPoint(pt.x, pt.y); }

	@Implementation
	protected MapPoint getPosition() { return new MapPoint(position.x, position.y); }

	@Implementation
	protected void setScale(double scale) { this.scale = scale; }

	@Implementation
	protected double getScale() { return scale; }

	@Implementation
	protected void setAngle(float radians) { angle = radians; }

	@Implementation
	protected float getAngle() { return angle; }

	@Implementation
	protected int getWidth() { return width; }

	@Implementation
	protected int getHeight() { return height; }

	@Implementation
	protected void setDrawTarget(int target) { drawTarget = target; }

	@Implementation
	protected int getDrawTarget() { return drawTarget; }

	@Implementation
	protected void setRotatesWithMap(boolean value) { rotatesWithMap = value; }

	@Implementation
	protected boolean getRotatesWithMap() { return rotatesWithMap; }

	@Implementation
	protected void setOffset(int offsetX, int offsetY) { offset = new MapPoint(offsetX, offsetY); }

	@Implementation
	protected void setTransformMode(int type) { transformMode = type; }

	@Implementation
	protected MapPoint getOffset() { return new MapPoint(offset.x, offset.y); }

	@Implements(value = GLMapImage.class, callNativeMethodsByDefault = true)
	public static class ShadowGLMapImage extends ShadowGLMapDrawable
	{
		@Implementation
		protected static long create(int drawOrder, boolean isDefault) { return ShadowGLNativeObjectPool.newHandle(drawOrder); }

		@Implementation
		protected void setBitmap(Bitmap bitmap, Runnable callback)
		{
			this.bitmap = bitmap;
			setSize(new int[]{bitmap.getWidth(), bitmap.getHeight()});
			done(callback);
		}

		@Implementation
		protected void setTint(int color) { tint = color; }

		@Implementation
		protected int getTint() { return tint; }
	}

	@Implements(value = GLMapLabel.class, callNativeMethodsByDefault = true)
	public static class ShadowGLMapLabel extends ShadowGLMapDrawable
	{
		@Implementation
		protected static long create(int drawOrder, boolean isDefault) { return ShadowGLNativeObjectPool.newHandle(drawOrder); }

		@Implementation
		protected void setText(String txt, GLMapVectorStyle style, Runnable callback)
		{
			text = txt;
			this.style = style;
			setSize(textSize(txt, style));
			done(callback);
		}
	}

	@Implements(value = GLMapBalloon.class, callNativeMethodsByDefault = true)
	public static class ShadowGLMapBalloon extends ShadowGLMapDrawable
	{
		@Implementation
		protected static long create(int drawOrder) { return ShadowGLNativeObjectPool.newHandle(drawOrder); }

		@Implementation
		protected void setBackgroundBitmap(Bitmap bitmap, Rect allowedClientRect)
		{
			this.bitmap = bitmap;
			this.allowedClientRect = allowedClientRect;
			setSize(new int[]{bitmap.getWidth(), bitmap.getHeight()});
		}

		@Implementation
		protected void setText(String text, GLMapVectorStyle style, Rect padding, Runnable onClick)
		{
			this.text = text;
			this.style = style;
			this.padding = padding;
			this.onClick = onClick;
		}

		@Implementation
		protected void setReferenceAngle(float angle) { referenceAngle = angle; }

		@Implementation
		protected void setPossiblePositions(double[] anchors) { possiblePositions = anchors.clone(); }

		@Implementation
		protected void setPlaceToCenter(boolean placeToCenter) { this.placeToCenter = placeToCenter; }
	}

	@Implements(value = GLMapLineArrow.class, callNativeMethodsByDefault = true)
	public static class ShadowGLMapLineArrow extends ShadowGLMapDrawable
	{
		@Implementation
		protected static long create(int drawOrder) { return ShadowGLNativeObjectPool.newHandle(drawOrder); }

		@Implementation
		protected void setLineStyle(GLMapVectorStyle style, Bitmap bitmap)
		{
			this.style = style;
			this.bitmap = bitmap;
		}

		@Implementation
		protected void setLine(GLMapVectorObject object, int textureWidth)
		{
			line = object;
			this.textureWidth = textureWidth;
		}

		@Override
		@Implementation
		protected RectF getScreenBBox(GLMapViewRenderer renderer) { return screenBBox(renderer, line != null ? List.of(line) : List.of()); }
	}

	@Implements(value = GLMapVectorLayer.class, callNativeMethodsByDefault = true)
	public static class ShadowGLMapVectorLayer extends ShadowGLMapDrawable
	{
		@Implementation
		protected static long create(int drawOrder, boolean useDefaultMaxDrawOrder)
		{
			return ShadowGLNativeObjectPool.newHandle(useDefaultMaxDrawOrder ? Integer.MAX_VALUE : drawOrder);
		}

		@Implementation
		protected void setVectorObject(GLMapVectorObject vectorObj, GLMapVectorCascadeStyle styles, Runnable createCallback)
		{
			vectorObjects = vectorObj;
			cascadeStyle = styles;
			done(createCallback);
		}

		@Implementation
		protected void setVectorObjects(GLMapVectorObjectList vectorObjects, GLMapVectorCascadeStyle styles, Runnable createCallback)
		{
			this.vectorObjects = vectorObjects;
			cascadeStyle = styles;
			done(createCallback);
		}

		@Override
		@Implementation
		protected RectF getScreenBBox(GLMapViewRenderer renderer)
		{
			return screenBBox(renderer, vectorObjects instanceof GLMapVectorObjectList ? ShadowGLMapVectorObjectList.objects((GLMapVectorObjectList) vectorObjects)
					: vectorObjects != null ? List.of((GLMapVectorObject) vectorObjects) : List.of());
		}
	}
}
