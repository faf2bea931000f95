package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GeometryBuilder extends GLNativeObject {

	public GeometryBuilder() { super(create()); }
	private static native long create();

	@Override
	protected native long getDisposeFunction();

	/**
	 * subsequent addLine will be used for add polygon
	 */
	public native void beginPolygon();

	/**
	 * subsequent addLine will be used for add polygonal chain
	 */
	public native void beginLine();

	/**
	 * Adds a polygon or polygonal chain, whichever the last begin call chose.
	 */
	public native void addLine(@NonNull MapPoint[] points);

	/**
	 * Points are taken from the callback by index instead of from an array.
	 */
	public native void addLineCb(int count, @NonNull GetPointBlock getPointFunc);

	public native void addPoint(@NonNull MapPoint point);
	public native void addPointLatLon(double lat, double lon);

	/**
	 * Null when no object is built.
	 */
	public native @Nullable GLMapVectorObject build();

	public native void clear();

	@FunctionalInterface
	public interface GetPointBlock { MapPoint getPoint(int i); }
}
