package globus.glmap;

/**
 * A bounding box, in internal units or, where marked GeoCoordLonLat, in degrees (x lon, y lat).
 */
public class GLMapBBox
{
	public double minX;
	public double minY;
	public double maxX;
	public double maxY;
}
