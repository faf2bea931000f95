/*
 * Tracks one download of a map data set. The constructor registers the task with GLMapManager
 * before starting the native download. Progress and completion arrive through updateProgress and
 * finished, which copy values into the public fields and notify the manager.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapDownloadTask
{
	static
	{
		GLMapManager.loadLibrary();
	}
	
	
	
	private final long taskID;
	
	@NonNull public final GLMapInfo map;
	public final int dataSet;
	public GLMapError error;
	
	public boolean cancelled;
	public int downloaded;
	public int total;
	public float speed;
	public String serverID;
	
	
	
	GLMapDownloadTask(@NonNull GLMapInfo map, int dataSet)
	{
		this.map = map;
		this.dataSet = dataSet;
		// NaN marks the speed as unknown until the first progress report.
		speed = Float.NaN;
		GLMapManager.onDownloadTaskStarted(this);
		// The task is registered before start, so the manager already holds it when progress is
		// reported.
		taskID = start(map, dataSet);
	}
	
	private native long start(@NonNull GLMapInfo map, int dataSet);
	public void cancel()
	{
		cancelled = true;
		cancelImpl(taskID);
	}
	private native void cancelImpl(long taskID);
	
	private void updateProgress(int totalKb, int downloadedKb, float speed)
	{
		this.total = totalKb;
		this.downloaded = downloadedKb;
		this.speed = speed;
		GLMapManager.onDownloadTaskProgress(this);
	}
	
	private void finished(@Nullable GLMapError error)
	{
		// A non-null error also marks the task cancelled; with null the fields stay as they were.
		if (error != null)
		{
			this.error = error;
			cancelled = true;
		}
		GLMapManager.onDownloadTaskFinished(this);
	}
}
