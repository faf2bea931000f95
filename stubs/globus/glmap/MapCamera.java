// The engine's stand-in (see ../shared/standin.md): the renderer's camera and its conversions.
package globus.glmap;

import android.graphics.PointF;

final class MapCamera
{
	static final double WORLD_SIZE = 1 << 30;
	static final double EARTH_RADIUS = 6378137;

	double x, y, zoom, angle, pitch;
	float originX = 0.5f, originY = 0.5f;
	float screenScale = 1;
	int width, height;

	MapCamera copy()
	{
		MapCamera rv = new MapCamera();
		rv.x = x; rv.y = y; rv.zoom = zoom; rv.angle = angle; rv.pitch = pitch;
		rv.originX = originX; rv.originY = originY; rv.screenScale = screenScale;
		rv.width = width; rv.height = height;
		return rv;
	}

	boolean sameView(MapCamera other)
	{
		return other != null && x == other.x && y == other.y && zoom == other.zoom && angle == other.angle && pitch == other.pitch;
	}

	/** Pixels a internal unit at this zoom. */
	double pixelsPerUnit(double zoom)
	{
		return 256 * Math.pow(2, zoom) * screenScale / WORLD_SIZE;
	}

	/**
	 * Display delta (x right, y down, pixels) to internal units (y north). A positive angle in
	 * degrees turns the map counter-clockwise on the screen, as the gestures detector twists it.
	 */
	MapPoint deltaToInternal(double dx, double dy, double zoom, double angle, MapPoint result)
	{
		double ppu = pixelsPerUnit(zoom);
		double ux = dx / ppu, uy = -dy / ppu;
		double a = Math.toRadians(-angle);
		result.x = ux * Math.cos(a) - uy * Math.sin(a);
		result.y = ux * Math.sin(a) + uy * Math.cos(a);
		return result;
	}

	MapPoint displayToInternal(double px, double py, MapPoint result)
	{
		deltaToInternal(px - originX * width, py - originY * height, zoom, angle, result);
		result.x += x;
		result.y += y;
		return result;
	}

	PointF internalToDisplay(MapPoint p, PointF result)
	{
		double ppu = pixelsPerUnit(zoom);
		double a = Math.toRadians(angle);
		double ux = p.x - x, uy = p.y - y;
		double rx = ux * Math.cos(a) - uy * Math.sin(a);
		double ry = ux * Math.sin(a) + uy * Math.cos(a);
		result.set((float) (originX * width + rx * ppu), (float) (originY * height - ry * ppu));
		return result;
	}

	/** The bbox of the surface's area less the insets, in internal units. */
	GLMapBBox bbox(int left, int top, int right, int bottom)
	{
		GLMapBBox rv = null;
		MapPoint pt = new MapPoint();
		for (int[] corner : new int[][]{{left, top}, {width - right, top}, {left, height - bottom}, {width - right, height - bottom}}) {
			rv = addPoint(rv, displayToInternal(corner[0], corner[1], pt));
		}
		return rv;
	}

	double zoomForBBox(GLMapBBox bbox, int width, int height)
	{
		double ppu = Math.min(width / (bbox.maxX - bbox.minX), height / (bbox.maxY - bbox.minY));
		return Math.log(ppu * WORLD_SIZE / (256 * screenScale)) / Math.log(2);
	}

	/** Grows bbox, or makes one when it is null, to hold the point. */
	static GLMapBBox addPoint(GLMapBBox bbox, MapPoint pt)
	{
		if (bbox == null) {
			bbox = new GLMapBBox();
			bbox.minX = bbox.maxX = pt.x;
			bbox.minY = bbox.maxY = pt.y;
		} else {
			bbox.minX = Math.min(bbox.minX, pt.x);
			bbox.minY = Math.min(bbox.minY, pt.y);
			bbox.maxX = Math.max(bbox.maxX, pt.x);
			bbox.maxY = Math.max(bbox.maxY, pt.y);
		}
		return bbox;
	}

	static MapPoint geoToInternal(double lat, double lon)
	{
		double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
		return new MapPoint((lon + 180) / 360 * WORLD_SIZE, (1 + y / Math.PI) / 2 * WORLD_SIZE);
	}

	/** Meters to internal units by the Mercator factor at internal y. */
	static double metersToInternal(double meters, double y)
	{
		double lat = new MapGeoPoint(new MapPoint(0, y)).lat;
		return meters / Math.cos(Math.toRadians(lat)) * WORLD_SIZE / (2 * Math.PI * EARTH_RADIUS);
	}
}
