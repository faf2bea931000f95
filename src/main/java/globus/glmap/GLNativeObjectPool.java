/*
 * Frees each native handle once, whichever way comes first. A GLNativeObject registers a
 * phantom-referenced Handle holding its id and dispose function. release() frees the handle only
 * if it can still remove the Handle from the concurrent set, so an explicit dispose and a later
 * dequeue after collection cannot both free it. While running, the daemon thread blocks on the
 * reference queue and ends when interrupted.
 */
package globus.glmap;

import androidx.annotation.NonNull;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Daemon thread that frees the handles of native objects collected without dispose().
 */
final class GLNativeObjectPool extends Thread
{
	static final class Handle extends PhantomReference<GLNativeObject>
	{
		final long id;
		final long disposeFunction;

		Handle(@NonNull GLNativeObject obj, @NonNull ReferenceQueue<GLNativeObject> queue)
		{
			super(obj, queue);
			// Copied now because a phantom reference never returns its object.
			id = obj.id;
			disposeFunction = obj.getDisposeFunction();
		}
	}

	private final ReferenceQueue<GLNativeObject> queue = new ReferenceQueue<>();
	// Keeps each handle reachable until it is freed; removal makes freeing happen once.
	private final Set<Handle> handles = ConcurrentHashMap.newKeySet();

	GLNativeObjectPool()
	{
		super("GLNativeObjectPool");
		setDaemon(true);
	}

	@NonNull
	Handle add(@NonNull GLNativeObject obj)
	{
		Handle handle = new Handle(obj, queue);
		handles.add(handle);
		return handle;
	}

	void release(@NonNull Handle handle)
	{
		if (handles.remove(handle)) {
			release(handle.disposeFunction, handle.id);
		}
	}

	@Override
	public void run()
	{
		while (true) {
			try {
				release((Handle) queue.remove());
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static native void release(long disposeFunction, long id);
}
