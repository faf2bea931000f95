package globus.glmap;

import androidx.annotation.NonNull;

/**
 * A point in degrees.
 */
public class MapGeoPoint
{
	public double lat;
	public double lon;

	public MapGeoPoint(double lat, double lon)
	{
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * The Web Mercator inverse of a point in internal units.
	 */
	public MapGeoPoint(@NonNull MapPoint pt)
	{
		final double worldSize = 1 << 30;
		lon = pt.x / worldSize * 360.0 - 180.0;
		lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (2.0 * pt.y / worldSize - 1.0))));
	}
}
