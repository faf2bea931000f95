/*
 * Tests GLMapManager startup and storage setup, reading what reached the engine from static shadow
 * fields. Initialize stores the key and a user agent that starts with the package name.
 * SetStorages turns a write storage and a set of read storages into paths or custom storage
 * objects. The tests also check that repeating the same key skips setup, that a new key replays
 * the storages last accepted, and which inputs are rejected with an exception or a false result.
 */
package globus.glmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartEngineTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void initializeThenSetStorages()
	{
		assertTrue(GLMapManager.Initialize(context, "start-key", null));
		assertEquals("start-key", ShadowGLMapManager.apiKey);
		// The user agent starts with the package name followed by a slash.
		assertTrue(ShadowGLMapManager.userAgent.startsWith(context.getPackageName() + "/"));

		File dir = new File(context.getCacheDir(), "maps");
		assertTrue(dir.mkdirs());
		GLMapCustomStorage custom = new MemoryStorage();
		// The read set mixes a plain path, a file storage and a custom object; the file storage is
		// reduced to its path, while the other two pass through unchanged.
		Set<Object> storages = new HashSet<>(Arrays.asList("/data/extra", new GLMapFileStorage(dir), custom));
		assertTrue(GLMapManager.SetStorages(context, new GLMapFileStorage(dir), storages));
		assertEquals(dir.getPath(), ShadowGLMapManager.writeStorage);
		assertEquals(new HashSet<>(Arrays.asList("/data/extra", dir.getPath(), custom)),
				new HashSet<>(Arrays.asList(ShadowGLMapManager.readStorages)));

		// The same key again skips the native setup.
		ShadowGLMapManager.apiKey = null;
		// Clearing the shadow fields makes any native call show, and both stay null after the
		// repeated key.
		ShadowGLMapManager.writeStorage = null;
		assertTrue(GLMapManager.Initialize(context, "start-key", null));
		assertNull(ShadowGLMapManager.apiKey);
		assertNull(ShadowGLMapManager.writeStorage);
		// A new key sets it up again with the storages last accepted.
		assertTrue(GLMapManager.Initialize(context, "other-key", null));
		// With a new key, writeStorage is set back to dir even though SetStorages is not called
		// again.
		assertEquals(dir.getPath(), ShadowGLMapManager.writeStorage);
	}

	@Test
	public void storageRules()
	{
		File files = context.getFilesDir();
		// An empty read set leaves zero read storages, while null for both arguments falls back to
		// defaults that include the files directory's absolute path.
		assertTrue(GLMapManager.SetStorages(context, files.getPath(), Collections.emptySet()));
		assertEquals(0, ShadowGLMapManager.readStorages.length);
		assertTrue(GLMapManager.SetStorages(context, null, null));
		assertTrue(Arrays.asList(ShadowGLMapManager.readStorages).contains(files.getAbsolutePath()));
		// Snapshot used to check that a failed call leaves the read storages unchanged.
		Object[] kept = ShadowGLMapManager.readStorages;

		Set<Object> withNull = new HashSet<>(Collections.singleton(null));
		// A null entry throws NullPointerException, and an entry or write storage of another type
		// throws IllegalArgumentException, each with the messages shown.
		assertEquals("customStorages must not be null",
				assertThrows(NullPointerException.class, () -> GLMapManager.SetStorages(context, null, withNull)).getMessage());
		assertEquals("customStorages must be String or GLMapCustomStorage",
				assertThrows(IllegalArgumentException.class, () -> GLMapManager.SetStorages(context, null, Collections.singleton(42))).getMessage());
		assertEquals("writeStorage must be String or GLMapCustomStorage",
				assertThrows(IllegalArgumentException.class, () -> GLMapManager.SetStorages(context, 42, null)).getMessage());
		// A file storage on a directory that does not exist makes SetStorages return false, and
		// the kept read storages remain.
		assertFalse(GLMapManager.SetStorages(context, new GLMapFileStorage(new File(files, "missing")), null));
		assertArrayEquals(kept, ShadowGLMapManager.readStorages);
	}

	/**
	 * Stub custom storage with no files, where every operation reports failure through null, false
	 * or -1.
	 */
	private static class MemoryStorage implements GLMapCustomStorage
	{
		@Override public Object[] listFiles() { return new Object[0]; }
		@Override public String getName(Object filedesc) { return null; }
		@Override public boolean setName(Object filedesc, String newname) { return false; }
		@Override public int openForReading(Object filedesc) { return -1; }
		@Override public int openForWriting(Object filedesc) { return -1; }
		@Override public boolean deleteFile(Object filedesc) { return false; }
		@Override public Object createFile(String name) { return null; }
		@Override public Object findFile(String name) { return null; }
		@Override public Object createStorage(String name) { return null; }
	}
}
