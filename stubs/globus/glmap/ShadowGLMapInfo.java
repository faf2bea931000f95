// The engine's stand-in (see ../shared/standin.md): GLMapInfo, a map of the server's list.
package globus.glmap;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.List;

/**
 * Answers GLMapInfo's queries from a Java MapData record rather than from the engine's native map
 * object.
 */
@Implements(value = GLMapInfo.class, callNativeMethodsByDefault = true)
public class ShadowGLMapInfo extends ShadowGLNativeObject
{
	static MapData data(GLMapInfo info) { return ((ShadowGLMapInfo) Shadow.extract(info)).data(); }

	static GLMapInfo make(MapData data) { return data != null ? new GLMapInfo(ShadowGLNativeObjectPool.newHandle(data)) : null; }

	static GLMapInfo[] make(List<MapData> maps)
	{
		GLMapInfo[] rv = new GLMapInfo[maps.size()];
		for (int i = 0; i < rv.length; i++) {
			rv[i] = make(maps.get(i));
		}
		return rv;
	}

	MapData data() { return created(); }

	/**
	 * Fixed at 1 in place of the address of a native dispose function.
	 */
	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected boolean isCollection() { return !data().children.isEmpty(); }

	@Implementation
	protected GLMapInfo[] getMaps() { return isCollection() ? make(data().children) : null; }

	@Implementation
	protected GLMapInfo getParent() { return make(data().parent); }

	@Implementation
	protected String getLocalizedName(GLMapLocaleSettings settings)
	{
		return ShadowGLMapVectorObject.localizedName(data().names::get, settings);
	}

	@Implementation
	protected long getMapID() { return data().id; }

	@Implementation
	protected String getIsoCode() { return data().iso; }

	@Implementation
	protected double getLon() { return data().lon; }

	@Implementation
	protected double getLat() { return data().lat; }

	@Implementation
	protected int getState(int dataSet) { return data().state(dataSet); }

	@Implementation
	protected boolean hasState(int dataSet, int state) { return getState(dataSet) == state; }

	@Implementation
	protected boolean hasChild(long mapId)
	{
		for (MapData child : data().children) {
			if (child.id == mapId || make(child).hasChild(mapId)) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected int dataSetsWithState(int state)
	{
		int rv = 0;
		for (int dataSet = 0; dataSet < GLMapInfo.DataSet.COUNT; dataSet++) {
			if (getState(dataSet) == state) {
				rv |= 1 << dataSet;
			}
		}
		return rv;
	}

	/** Bytes on the server of the data sets in the state. */
	@Implementation
	protected long getSizeOnServer(int state)
	{
		long rv = 0;
		for (int dataSet = 0; dataSet < GLMapInfo.DataSet.COUNT; dataSet++) {
			if (getState(dataSet) == state) {
				// Sums the lengths of files in the local server folder, where GLMap takes sizes
				// from the server's map list.
				rv += new File(ShadowGLMapManager.serverPath(), data().fileName(dataSet)).length();
			}
		}
		return rv;
	}

	/** Bytes in the storages of the data sets in the state. */
	@Implementation
	protected long getSizeOnDisk(int state)
	{
		long rv = 0;
		for (int dataSet = 0; dataSet < GLMapInfo.DataSet.COUNT; dataSet++) {
			if (getState(dataSet) == state) {
				StoredFile file = data().downloaded(dataSet);
				rv += file != null ? file.length() : getTempSize(dataSet);
			}
		}
		return rv;
	}

	@Implementation
	protected long getTempSize(int dataSet)
	{
		StoredFile partial = data().partial(dataSet);
		return partial != null ? partial.length() : 0;
	}

	@Implementation
	protected byte[] serializeState(int dataSet) { return new byte[]{(byte) getState(dataSet)}; }

	/** Takes a state that serializeState gave; the state itself follows the files. */
	@Implementation
	protected boolean deserializeState(int dataSet, byte[] data, AssetManager am)
	{
		return data.length == 1 && data[0] >= GLMapInfo.State.REMOVED && data[0] <= GLMapInfo.State.IN_PROGRESS;
	}

	@Implementation
	protected MapPoint[][][] getPolygons()
	{
		GLMapBBox b = data().bbox;
		// Gives the bbox as one rectangle, where GLMap gives the map's border polygons.
		return new MapPoint[][][]{{{new MapPoint(b.minX, b.minY), new MapPoint(b.maxX, b.minY), new MapPoint(b.maxX, b.maxY), new MapPoint(b.minX, b.maxY)}}};
	}

	@Implementation
	protected double distanceToMapBorders(MapPoint pt) { return data().distance(pt); }
}
