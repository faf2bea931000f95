package globus.glmap;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * GLMapInfo contains information about a particular map.
 *
 * <p>At any moment, a particular map is in one of six states: <em>removed,
 * not downloaded, downloaded, needUpdate, needResume, or inProgress</em>.
 */

@SuppressWarnings({"JniMissingFunction", "unused"})
public class GLMapInfo extends GLNativeObject
{
	GLMapInfo(long handle) {
		super(handle);
	}
	
	public static long WorldMapID = 3;

	@Override
	protected native long getDisposeFunction();
	
	@Override
	public boolean equals(@Nullable Object obj) {
		// Equality and hash depend only on the map ID, which is read through a native call.
		return obj instanceof GLMapInfo && getMapID() == ((GLMapInfo) obj).getMapID();
	}

	@Override
	public int hashCode() {
		// The long ID is truncated to int, so distinct IDs may share a hash, but equal maps always
		// do.
		return (int) getMapID();
	}

	public native boolean isCollection();

	@Nullable
	public native GLMapInfo[] getMaps();
	
	@Nullable
	public native GLMapInfo getParent();

	@NonNull
	public native String getLocalizedName(@NonNull GLMapLocaleSettings settings);

	/**
	 * ID of this map.
	 *
	 * @return ID of this map.
	 */
	public native long getMapID();

	/**
	 * ISO code of this map.
	 * @return an ISO code of this map.
	 */
	@Nullable
	public native String getIsoCode();

	/**
	 * Longitude of this map.
	 *
	 * @return longitude.
	 */
	public native double getLon();

	/**
	 * Latitude of this map.
	 *
	 * @return latitude.
	 */
	public native double getLat();


	@Retention(RetentionPolicy.SOURCE)
	public @interface State
	{
		/**
		 * Values returned by getState and accepted by hasState and dataSetsWithState.
		 */
		int REMOVED = 0;
		int NOT_DOWNLOADED = 1;
		int DOWNLOADED = 2;
		int NEED_UPDATE = 3;
		int NEED_RESUME = 4;
		int IN_PROGRESS = 5; // downloading data
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface DataSet {
		int MAP = 0;
		int NAVIGATION = 1;
		int ELEVATION = 2;
		/**
		 * Data set count, for internal use ("for" loop etc.). Do not use in getState().
		 */
		int COUNT = 3;
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface DataSetMask {
		/**
		 * Each bit is 1 shifted by the matching DataSet value: MAP 0 to 1, NAVIGATION 1 to 2,
		 * ELEVATION 2 to 4. ALL is 7.
		 */
		int MAP = 1;
		int NAVIGATION = 1 << 1;
		int ELEVATION = 1 << 2;
		int ALL = MAP | NAVIGATION | ELEVATION;
	}
	
	/**
	 * Gets the current state of the map for a data set.
	 *
	 * @param dataSet a data set this state is queried for.
	 *
	 * @return current state of the map.
	 */
	@State
	public native int getState(@DataSet int dataSet);

	/**
	 * Does it contain specified state for specified data set.
	 * @param dataSet a data set this state is queried for.
	 * @param state a state to check.
	 * @return true if contain, false otherwise
	 */
	public native boolean hasState(@DataSet int dataSet, @State int state);

	public native boolean hasChild(long mapId);

	@DataSetMask
	public native int dataSetsWithState(@State int state);
	
	// Takes a State value, not a data set.
	public native long getSizeOnServer(int state);

	public native long getSizeOnDisk(int state);

	public native long getTempSize(@DataSet int dataSet);
	
	@NonNull
	public native byte[] serializeState(@DataSet int dataSet);

	public native boolean deserializeState(@DataSet int dataSet, @NonNull byte[] data, AssetManager am);

	@Nullable
	public native MapPoint[][][] getPolygons();

	/**
	 * Return distance from point to border
	 *
	 * @param pt a point in world coordinates
	 *
	 * @return a distance
	 */
	public native double distanceToMapBorders(@NonNull MapPoint pt);
}
