package globus.glmap;

/**
 * A point in internal map units: 0 to 2^30 on each axis, x east, y north.
 */
public class MapPoint
{
	public double x;
	public double y;

	public MapPoint() {}

	public MapPoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Adds pt to this point in place and returns this point.
	 */
	public MapPoint add(MapPoint pt)
	{
		x += pt.x;
		y += pt.y;
		return this;
	}
}
