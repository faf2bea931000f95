// The engine's stand-in (see ../shared/standin.md): GLMapManager's natives.
package globus.glmap;

import android.content.res.AssetManager;
import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(value = GLMapManager.class, callNativeMethodsByDefault = true)
public class ShadowGLMapManager
{
	static String userAgent;
	static String apiKey;
	static Object writeStorage;
	static Object[] readStorages;

	@Implementation
	protected static void SetApiKey(String userAgent, String key)
	{
		ShadowGLMapManager.userAgent = userAgent;
		apiKey = key;
	}

	@Implementation
	protected static boolean UpdateCaches(AssetManager assets, String filesDir, ConnectivityManager connectivityManager, GLMapManager.ProgressCallback progressCallback)
	{
		File dir = new File(filesDir);
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	@Implementation
	protected static boolean UpdateMapFiles(Object writeStorage, Object[] paths)
	{
		ShadowGLMapManager.writeStorage = writeStorage;
		readStorages = paths;
		return true;
	}

	/** Whether a downloaded map or an added data set covers the point. */
	static boolean hasDataAt(MapPoint pt)
	{
		return false;
	}
}
