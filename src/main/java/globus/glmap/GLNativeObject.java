package globus.glmap;

import androidx.annotation.Nullable;

/**
 * Base of every class backed by a native object. The handle is freed once: by dispose(), or by
 * the native object pool after the object was collected without it.
 */
public abstract class GLNativeObject
{
	long id;
	@Nullable
	private final GLNativeObjectPool.Handle handle;

	protected GLNativeObject(long id)
	{
		this.id = id;
		handle = id != 0 ? GLMapManager.nativeObjectPool.add(this) : null;
	}

	/**
	 * Returns the native function that frees the handle.
	 */
	protected abstract long getDisposeFunction();

	public void dispose()
	{
		if (handle != null) {
			GLMapManager.nativeObjectPool.release(handle);
		}
		id = 0;
	}
}
