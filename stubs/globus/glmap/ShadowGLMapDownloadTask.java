// The engine's stand-in (see ../shared/standin.md): GLMapDownloadTask copies a data file from the
// server folder into the write storage in chunks, on a worker thread, through a custom storage's
// own calls where the write storage is one.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileInputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resumes from any .part file already in the write storage, reports progress in kilobytes rounded
 * up after each chunk, and renames the part to the data set's file name only when not cancelled,
 * then clears the running mark, announces the state change again and calls finished with any
 * error.
 */
@Implements(value = GLMapDownloadTask.class, callNativeMethodsByDefault = true)
public class ShadowGLMapDownloadTask
{
	/** The map id and data set of each task that is running. */
	private static final Set<String> running = ConcurrentHashMap.newKeySet();

	@RealObject GLMapDownloadTask real;
	private volatile boolean cancelled;

	static boolean running(long mapID, int dataSet) { return running.contains(mapID + "-" + dataSet); }

	@Implementation
	protected long start(GLMapInfo map, int dataSet)
	{
		MapData data = ShadowGLMapInfo.data(map);
		String key = data.id + "-" + dataSet;
		Object storage = ShadowGLMapManager.writeStorage;
		real.serverID = ShadowGLMapManager.server();
		running.add(key);
		GLMapManager.onMapStateChanged(data.id, dataSet);
		ShadowGLMapManager.inBackground(() -> {
			GLMapError error = null;
			File source = new File(ShadowGLMapManager.serverPath(), data.fileName(dataSet));
			try {
				StoredFile partial = data.partial(dataSet);
				if (partial == null) {
					partial = StoredFile.create(storage, data.fileName(dataSet) + ".part");
				}
				long start = System.nanoTime(), resumed = partial.length(), done = resumed;
				try (InputStream in = new FileInputStream(source); OutputStream out = partial.append()) {
					int totalKb = kb(source.length());
					in.skip(resumed);
					byte[] buffer = new byte[ShadowGLMapManager.CHUNK];
					for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						done += n;
						float speed = (float) ((done - resumed) / 1024.0 / ((System.nanoTime() - start) / 1e9));
						call("updateProgress", ClassParameter.from(int.class, totalKb), ClassParameter.from(int.class, kb(done)), ClassParameter.from(float.class, speed));
					}
				}
				if (!cancelled && !partial.rename(data.fileName(dataSet))) {
					error = new GLMapError("Could not keep " + data.fileName(dataSet));
				}
			} catch (IOException e) {
				error = new GLMapError(e.toString());
			}
			running.remove(key);
			GLMapManager.onMapStateChanged(data.id, dataSet);
			call("finished", ClassParameter.from(GLMapError.class, error));
		});
		return ShadowGLNativeObjectPool.newHandle(null);
	}

	private static int kb(long bytes) { return (int) ((bytes + 1023) / 1024); }

	private void call(String method, ClassParameter<?>... parameters) { ReflectionHelpers.callInstanceMethod(real, method, parameters); }

	@Implementation
	protected void cancelImpl(long taskID) { cancelled = true; }
}
