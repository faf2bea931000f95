// The engine's stand-in (see ../shared/standin.md): handles, and the release of native objects.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = GLNativeObjectPool.class, callNativeMethodsByDefault = true)
public class ShadowGLNativeObjectPool
{
	private static final AtomicLong lastHandle = new AtomicLong();
	// What a create native was given, until the new object's shadow takes it.
	private static final Map<Long, Object> created = new ConcurrentHashMap<>();

	/** A new non-zero handle whose object's shadow takes state on first use. */
	static long newHandle(Object state)
	{
		long handle = lastHandle.incrementAndGet();
		if (state != null) {
			created.put(handle, state);
		}
		return handle;
	}

	@SuppressWarnings("unchecked")
	static <T> T takeState(long handle)
	{
		return (T) created.remove(handle);
	}

	@Implementation
	protected static void release(long disposeFunction, long id)
	{
		// Releasing a handle frees nothing here.
	}
}
