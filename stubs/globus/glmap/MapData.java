// The engine's stand-in (see ../shared/standin.md): a map of the server's maps.json, and where its
// data set files lie.
package globus.glmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MapData
{
	final long id;
	final Map<String, String> names = new LinkedHashMap<>();
	final String iso;
	final double lat, lon;
	/** In internal units. */
	final GLMapBBox bbox;
	final List<MapData> children = new ArrayList<>();
	MapData parent;

	MapData(JSONObject json) throws JSONException
	{
		id = json.getLong("id");
		for (String key : json.keySet()) {
			if (key.equals("name") || key.startsWith("name:")) {
				names.put(key, json.getString(key));
			}
		}
		iso = json.optString("iso", null);
		lat = json.getDouble("lat");
		lon = json.getDouble("lon");
		JSONArray b = json.getJSONArray("bbox");
		bbox = MapCamera.addPoint(MapCamera.addPoint(null, MapCamera.geoToInternal(b.getDouble(0), b.getDouble(1))),
				MapCamera.geoToInternal(b.getDouble(2), b.getDouble(3)));
		JSONArray maps = json.optJSONArray("maps");
		for (int i = 0; maps != null && i < maps.length(); i++) {
			MapData child = new MapData(maps.getJSONObject(i));
			child.parent = this;
			children.add(child);
		}
	}

	String fileName(int dataSet) { return id + "-" + dataSet + ".bin"; }

	/** The downloaded file of the data set in one of the storages, or null. */
	StoredFile downloaded(int dataSet)
	{
		for (Object storage : ShadowGLMapManager.storages()) {
			StoredFile file = StoredFile.find(storage, fileName(dataSet));
			if (file != null) {
				return file;
			}
		}
		return null;
	}

	/** Where a download of the data set is written until it completes, or null where none is. */
	StoredFile partial(int dataSet) { return StoredFile.find(ShadowGLMapManager.writeStorage, fileName(dataSet) + ".part"); }

	int state(int dataSet)
	{
		if (downloaded(dataSet) != null) {
			return GLMapInfo.State.DOWNLOADED;
		}
		if (ShadowGLMapDownloadTask.running(id, dataSet)) {
			return GLMapInfo.State.IN_PROGRESS;
		}
		return partial(dataSet) != null ? GLMapInfo.State.NEED_RESUME : GLMapInfo.State.NOT_DOWNLOADED;
	}

	boolean contains(MapPoint pt)
	{
		return pt.x >= bbox.minX && pt.x <= bbox.maxX && pt.y >= bbox.minY && pt.y <= bbox.maxY;
	}

	/** Internal units from pt to the bbox, 0 inside. */
	double distance(MapPoint pt)
	{
		double dx = Math.max(0, Math.max(bbox.minX - pt.x, pt.x - bbox.maxX));
		double dy = Math.max(0, Math.max(bbox.minY - pt.y, pt.y - bbox.maxY));
		return Math.hypot(dx, dy);
	}
}
