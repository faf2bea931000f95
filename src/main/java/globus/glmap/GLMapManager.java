package globus.glmap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both default and custom storages end up as path strings or GLMapCustomStorage objects before they
 * reach native code. All state here is static, so there is only one engine configuration per
 * process.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GLMapManager
{
    private GLMapManager() {}

    private final static String TAG = GLMapManager.class.getSimpleName();

    // Tasks are added by DownloadDataSet(s) and removed on the main thread when a task finishes.
    // At most one task exists per (map id, data set) pair.
    private static final ArrayList<GLMapDownloadTask> mapDownloadTasks = new ArrayList<>();
    private static final List<GLMapDownloadTask> mapDownloadTasksView = Collections.unmodifiableList(mapDownloadTasks);
    // A copy-on-write list lets a listener add or remove listeners from inside a callback without
    // breaking the iteration that delivers it.
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static String mApiKey;
    // These hold the storages last accepted by SetStorages, already normalized. Initialize passes
    // them again when the api key changes, so a custom storage setup survives a re-initialization.
    private static Object writeStorage;
    private static Set<Object> customStorages;

    static GLNativeObjectPool nativeObjectPool;

    /**
     * Initialize mapping engine.
     * <p>
     * Call method before execution other methods.
     *
     * @param context          Android context
     * @param apiKey           Mapgl services api key
     * @param progressCallback Progress callback
     * @return true if success
     */
    public static boolean Initialize(@NonNull Context context, @NonNull String apiKey, @Nullable ProgressCallback progressCallback)
    {
        boolean rv = true;
        // The handler is bound to the main looper once. Every notification posted below therefore
        // runs on the UI thread, whichever thread triggered it.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Calling again with the same key skips all native setup and returns true. mApiKey is set
        // only after both steps succeed, so a failed call is retried in full next time.
        if (mApiKey == null || !mApiKey.equals(apiKey)) {
            String packageName = context.getPackageName();
            try {
                String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                // The user agent becomes "package/versionName", for example "com.example.app/1.2".
                // If the package info lookup fails, the bare package name is used.
                packageName = String.format("%s/%s", packageName, versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The key is handed to native code before the caches are updated and the storages are
            // set.
            SetApiKey(packageName, apiKey);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean cachesUpdated = UpdateCaches(context.getAssets(), context.getFilesDir().getAbsolutePath(), cm, progressCallback);
            boolean storagesSet = SetStorages(context, writeStorage, customStorages);
            rv = cachesUpdated && storagesSet;
            if (rv) {
                mApiKey = apiKey;
            }
        }
        return rv;
    }

    /**
     * Set maps storages
     *
     * @param context       Android context
     * @param writeStorage  path of storage for maps download attempts
     * @param customStorages list of paths where maps can present
     * @return true if success
     */
    public static boolean SetStorages(@NonNull Context context, @Nullable Object writeStorage, @Nullable Set<Object> customStorages)
    {
        Object writeStorageFinal;
        // A GLMapFileStorage must prove it can really hold a new file. On failure nothing is
        // stored and the previously set storages stay in effect.
        if (writeStorage instanceof GLMapFileStorage) {
            File dir = ((GLMapFileStorage) writeStorage).file;
            writeStorageFinal = dir.getPath();
            if (!checkWritable(dir)) {
                Log.e("GLMap", "Failed to create file inside writeStorage");
                return false;
            }
        } else if (writeStorage != null) {
            writeStorageFinal = validateStorageObject(writeStorage, "writeStorage");
        } else {
            // With no write storage given, the writable external files directory with the most
            // free space is used, or else the internal files directory.
            writeStorageFinal = GetDefaultMapsWriteDir(context).getAbsolutePath();
        }

        Set<Object> readStorages;
        // Null means "use the defaults". An empty set is kept as it is and yields no read
        // storages.
        if (customStorages == null) {
            readStorages = getMapsReadPaths(context);
        } else {
            readStorages = new HashSet<>();
            for (Object storage : customStorages) {
                // Validation can throw before the static fields are assigned, so an invalid entry
                // leaves the previous configuration untouched.
                readStorages.add(validateStorageObject(storage, "customStorages"));
            }
        }

        // The normalized values are stored before UpdateMapFiles runs, so they are kept even if
        // that native call returns false.
        GLMapManager.writeStorage = writeStorageFinal;
        GLMapManager.customStorages = readStorages;

        return UpdateMapFiles(writeStorageFinal, readStorages.toArray());
    }

    // This normalizes one storage argument. GLMapFileStorage becomes its path, and String and
    // GLMapCustomStorage pass through unchanged. Null throws NullPointerException and any other type
    // throws IllegalArgumentException; both messages name the parameter.
    @NonNull
    private static Object validateStorageObject(@Nullable Object storage, @NonNull String parameterName)
    {
        if (storage == null) {
            throw new NullPointerException(parameterName + " must not be null");
        }
        if (storage instanceof GLMapFileStorage) {
            return ((GLMapFileStorage) storage).file.getPath();
        } else if (!(storage instanceof String || storage instanceof GLMapCustomStorage)) {
            throw new IllegalArgumentException(parameterName + " must be String or GLMapCustomStorage");
        }
        return storage;
    }


    // canWrite alone is not relied on, because actually creating and deleting a temp file is the
    // proof. The result is false for null, for a non-writable dir, for any exception, or when the
    // delete fails.
    private static boolean checkWritable(@Nullable File dir)
    {
        if (dir != null && dir.canWrite()) {
            try {
                File tempFile = File.createTempFile("test", "file", dir);
                return tempFile.delete();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Update info about maplist from server.
     *
     * @param callback Function to perform when operation is finished
     */
    public native static void UpdateMapList(@Nullable MapListUpdateCallback callback);

    /**
     * Sets addresses of servers where map parts are stored.
     *
     * @param domains list of domains.
     */
    public native static void SetServerList(@Nullable String[] domains);

    /**
     * Gets addresses of servers where map parts are stored.
     *
     * @return list of domains
     */
    @Nullable
    public native static String[] GetServerList();

    @NonNull
    private static Set<Object> getMapsReadPaths(@NonNull Context context)
    {
        // Read-only external media still counts for reading. The internal files dir is always
        // added when present, and the set drops duplicate paths.
        Set<Object> rv = new HashSet<>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir != null) {
                        rv.add(dir.getAbsolutePath());
                    }
                }
            }
        }
        File dir = context.getFilesDir();
        if (dir != null) {
            rv.add(dir.getAbsolutePath());
        }
        return rv;
    }

    @NonNull
    private static File GetDefaultMapsWriteDir(@NonNull Context context)
    {
        String state = Environment.getExternalStorageState();

        // Unlike the read paths, only fully mounted external storage is considered here, because
        // maps are written to this directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dirMaxFreeSpace = null;
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs) {
                    if (checkWritable(dir)
                            && (dirMaxFreeSpace == null || dirMaxFreeSpace.getFreeSpace() < dir.getFreeSpace())) {
                        dirMaxFreeSpace = dir;
                    }
                }
            }
            if (dirMaxFreeSpace != null) {
                return dirMaxFreeSpace;
            }
        }
        return context.getFilesDir();
    }

    /**
     * Download data set for map.
     *
     * @param mapInfo object which contains info for downloading maps
     * @param dataSet the type of data to download
     * @return download task
     */
    @NonNull
    public static GLMapDownloadTask DownloadDataSet(@NonNull GLMapInfo mapInfo, @GLMapDataSet int dataSet)
    {
        // Repeated calls for the same map id and data set return the existing task instead of
        // starting a second download.
        GLMapDownloadTask task = getDownloadTask(mapInfo.getMapID(), dataSet);
        if (task == null) {
            task = new GLMapDownloadTask(mapInfo, dataSet);
            mapDownloadTasks.add(task);
        }
        return task;
    }

    /**
     * Downloads one of types of maps.
     *
     * @param mapInfo  download parameters
     * @param dataSets data sets for downloading
     * @return tasks to execute it
     */
    @NonNull
    public static List<GLMapDownloadTask> DownloadDataSets(@NonNull GLMapInfo mapInfo, @GLMapDataSet int dataSets)
    {
        List<GLMapDownloadTask> rv = new ArrayList<>();
        // Bit i of dataSets selects data set i, and only bits 0 to 2 are examined. For example,
        // dataSets = 0b101 yields tasks for data sets 0 and 2, reusing any existing ones.
        for (int i = 0; i < GLMapInfo.DataSet.COUNT; i++) {
            if ((dataSets & (1 << i)) != 0) {
                GLMapDownloadTask task = getDownloadTask(mapInfo.getMapID(), i);
                if (task == null) {
                    task = new GLMapDownloadTask(mapInfo, i);
                    mapDownloadTasks.add(task);
                }
                rv.add(task);
            }
        }
        return rv;
    }

    /** Remove maps of specified data set.
     * @param mapInfo maps which data sets will be removed
     * @param dataSets data set to remove
     */
    public native static void DeleteDataSets(@NonNull GLMapInfo mapInfo, @GLMapDataSet int dataSets);

    /** Download data portion from bbox asynchronously.
     *
     * @param dataSets data portion bit mask
     * @param url Url to file compatible with GeoJson format
     * @param bbox bbox to download
     * @param callback callback to execute
     * @return id of task to cancel downloading
     */
    public native static long DownloadDataSet(@GLMapDataSet int dataSets, @NonNull String url, @NonNull GLMapBBox bbox,@Nullable DownloadCallback callback);

    /**Cancels task to download data portion.
     *
     * @param taskId task to cancel
     */
    public native static void CancelDownloadTask(long taskId);

    /**
     * Remove state listener.
     *
     * @param listener listener to remove
     */
    public static void removeStateListener(@NonNull StateListener listener)
    {
        stateListeners.remove(listener);
    }

    /**
     * Add state listener for downloading maps.
     *
     * @param listener object to be notified about changing maps states
     */
    public static void addStateListener(@NonNull StateListener listener)
    {
        // Registering the same listener twice has no effect, so each listener gets each event
        // once.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    /**
     * Interface for subscribing to map download progress and state.
     */
    public interface StateListener
    {
        /**
         * Called while map is starting to download.
         *
         * @param task download task
         */
        void onStartDownloading(@NonNull GLMapDownloadTask task);

        /**
         * Called while map is downloading.
         *
         * @param task download task
         */
        void onDownloadProgress(@NonNull GLMapDownloadTask task);

        /**
         * Called while map is finished to download.
         *
         * @param task download task
         */
        void onFinishDownloading(@NonNull GLMapDownloadTask task);

        /**
         * Called when map state changed.
         *
         * @param info    info about map
         * @param dataSet what data set was changed
         */
        void onStateChanged(GLMapInfo info, int dataSet);
    }

    // mapDownloadState
    private static Handler mainHandler;

    public static void postOnMain(final @NonNull Runnable runnable)
    {
        mainHandler.post(runnable);
    }

    @SuppressWarnings("unused")/* called from native code */
    private static void postFunctionOnMain(final long function)
    {
        // The native function handle is passed through unchanged to RunFunctionAndDelete on the
        // main thread.
        mainHandler.post(() -> {
            RunFunctionAndDelete(function);
        });
    }

    static void onMapStateChanged(final long mapID, final int dataSet)
    {
        mainHandler.post(() -> {
            // The map is looked up when the message runs on the main thread. If no map with that
            // id is found, listeners are not called at all.
            GLMapInfo info = GetMapWithID(mapID);
            if (info != null) {
                for (StateListener listener : stateListeners) {
                    listener.onStateChanged(info, dataSet);
                }
            }
        });
    }

    static void onDownloadTaskStarted(@NonNull final GLMapDownloadTask task)
    {
        mainHandler.post(() -> {
            for (StateListener listener : stateListeners) {
                listener.onStartDownloading(task);
                // Each listener gets a progress call right after the start call, so it can show
                // initial progress without waiting for the first progress event.
                listener.onDownloadProgress(task);
            }
        });
    }

    static void onDownloadTaskProgress(@NonNull final GLMapDownloadTask task)
    {
        mainHandler.post(() -> {
            for (StateListener listener : stateListeners) {
                listener.onDownloadProgress(task);
            }
        });
    }

    static void onDownloadTaskFinished(@NonNull final GLMapDownloadTask task)
    {
        mainHandler.post(() -> {
            // The task is removed before listeners run. Inside onFinishDownloading,
            // getDownloadTask therefore returns null for it, and a new DownloadDataSet call
            // creates a fresh task.
            mapDownloadTasks.remove(task);
            for (StateListener listener : stateListeners) {
                listener.onFinishDownloading(task);
            }
        });
    }

    @NonNull
    public static List<GLMapDownloadTask> getMapDownloadTasks()
    {
        // This returns a read-only live view. It reflects later additions and removals, and
        // calling a mutator on it throws UnsupportedOperationException.
        return mapDownloadTasksView;
    }

    /**
     * Returns all tasks for downloading specified data sets.
     *
     * @param mapID    map id
     * @param dataSets data set
     * @return List of download tasks for specified map and data set
     */
    @Nullable
    public static List<GLMapDownloadTask> getDownloadTasks(long mapID, @GLMapDataSet int dataSets)
    {
        // Null, not an empty list, is returned when no task matches. dataSets is a bit mask tested
        // against each task's single data set.
        ArrayList<GLMapDownloadTask> rv = null;
        for (GLMapDownloadTask task : mapDownloadTasks) {
            if (task.map.getMapID() == mapID && (dataSets & (1 << task.dataSet)) != 0) {
                if (rv == null) {
                    rv = new ArrayList<>();
                }
                rv.add(task);
            }
        }
        return rv;
    }

    /**
     * Returns the task for downloading specified data set of map.
     *
     * @param mapID   map id
     * @param dataSet data set
     * @return download task for specified map and data set, or null
     */
    @Nullable
    public static GLMapDownloadTask getDownloadTask(long mapID, @GLMapDataSet int dataSet)
    {
        for (GLMapDownloadTask task : mapDownloadTasks) {
            if (task.map.getMapID() == mapID && dataSet == task.dataSet) {
                return task;
            }
        }
        return null;
    }

    /**
     * Call this method to stop all downloads
     *
     * @param mapID map id
     */
    public native static void StopDownloadingAll(long mapID);

    /**
     * Free a map cache.
     */
    public native static void DropVectorTileCache();

    /**
     * Gets the vector tile cache size in bytes
     *
     * @return vector tile cache size in bytes
     */
    public native static long GetVectorTileCacheSize();

    public native static long GetElevationCacheSize();

    public native static void DropElevationCache();

    public native static long[] VectorTilesAtBBox(@GeoCoordLonLat @NonNull GLMapBBox bbox);

    public native static long[] NotCachedVectorTilesAtBBox(@GeoCoordLonLat @NonNull GLMapBBox bbox);

    public interface TileDownloadProgress
    {
        boolean onSuccess(long tileID);

        boolean onError(long tileID, @NonNull GLMapError glMapError);
    }

    /**
     * Cache tiles bounding box.
     *
     * @param tiles    tiles to cache
     * @param callback callback for cache tiles bounding box
     */
    @Deprecated
    public native static void CacheTiles(@NonNull long[] tiles, @Nullable TileDownloadProgress callback);

    public static native int GetDownloadedMapsCount();

    public native static long GetMapListTimestamp();

    /**
     * Get the array of child maps.
     *
     * @return array of attributes for renderer
     */
    @NonNull
    public native static GLMapInfo[] GetChildMaps();

    /**
     * Get the array of maps.
     *
     * @return array of attributes for renderer
     */
    @NonNull
    public native static GLMapInfo[] GetMaps();

    /**
     * Get the object of map with specified id.
     *
     * @param mapID id of map to find
     * @return specified map
     */
    @Nullable
    public native static GLMapInfo GetMapWithID(long mapID);

    private native static boolean UpdateCaches(@NonNull AssetManager assets, @NonNull String filesDir, @Nullable ConnectivityManager connectivityManager, @Nullable ProgressCallback progressCallback);

    private native static boolean UpdateMapFiles(@NonNull Object writeStorage, Object[] readStorages);

    private native static void SetApiKey(@NonNull String userAgent, @NonNull String key);

    public native static boolean AddDataSet(@GLMapDataSet int dataSet, @GeoCoordLonLat @Nullable GLMapBBox bbox, @NonNull String fileName, @Nullable AssetManager assets, @Nullable ProgressCallback callback);

    public native static void RemoveDataSet(@GLMapDataSet int dataSet, @NonNull String fileName);

    @Nullable
    public native static GLMapInfo[] MapsAtPoint(@NonNull MapPoint mapPoint);

    @NonNull
    public native static GLMapInfo FindNearestMap(@NonNull GLMapInfo[] mapInfos, @NonNull MapPoint mapPoint);

    public native static void SortMaps(@NonNull GLMapInfo[] mapInfos, @NonNull MapPoint mapPoint);

    /**
     * Enables or disables downloading of maps.
     *
     * @param enabled true if downloading is enabled.
     */
    public native static void SetTileDownloadingAllowed(boolean enabled);

    public native static boolean GetTileDownloadingAllowed();

    /**
     * Set tile refresh interval for vector maps
     *
     * @param timeInterval tile refresh interval
     */
    public native static void SetTileRefreshInterval(long timeInterval);

    /**
     * Get tile refresh interval for vector maps
     *
     * @return tile refresh interval
     */
    public native static long GetTileRefreshInterval();

    public interface MapListUpdateCallback
    {
        /**
         * Update map list callback
         * @param success if operation completed successfully
         * @param error error if operation wasn't finished
         */
        void onFinished(boolean success, @Nullable GLMapError error);
    }

    /**
     * Callback for download data portion
     */
    public interface DownloadCallback
    {
        /** Report current progress of file downloading
         *
         * @param completed downloaded bytes
         * @param completedExpected total bytes
         * @param remaining remaining time
         */
        void onProgress(long completed, long completedExpected, double remaining);

        /** Called after file downloading ended
         *
         * @param error error in case of failed downloading
         */
        void onFinished(@Nullable GLMapError error);
    }

    /**
     * Callback for reporting progress.
     */
    public interface ProgressCallback
    {
        void progress(double percent);
    }

    /**
     * Gets elevation value from local maps.
     *
     * @param latitude of point
     * @param longitude of point
     * @return elevation at the point
     */
    public native static float ElevationAtPoint(@FloatRange(from = -90, to = 90) double latitude, @FloatRange(from = -180, to = 180) double longitude);

    /** Request elevation asynchronously
     *
     * @param latitude position latitude
     * @param longitude position longitude
     * @param callback callback to execute request result
     */
    public native static void ElevationAtPointAsync(@FloatRange(from = -90, to = 90) double latitude, @FloatRange(from = -180, to = 180) double longitude, @NonNull ElevationCallback callback);

    /**
     * Callback interface for ElevationAtPointAsync
     */
    public interface ElevationCallback
    {
        void onFinished(float elevation);
    }

    private native static void RunFunctionAndDelete(long function);

    static
    {
        // The library is loaded when the class is first used. The other classes call loadLibrary
        // too, so native methods are bound before any of them run.
        loadLibrary();
    }

    static void loadLibrary()
    {
        System.loadLibrary("glmap");
        // The guard starts the native object pool at most once, however many classes call
        // loadLibrary. Repeated System.loadLibrary calls with the same name are ignored.
        if (nativeObjectPool == null) {
            nativeObjectPool = new GLNativeObjectPool();
            nativeObjectPool.start();
        }
    }
}
