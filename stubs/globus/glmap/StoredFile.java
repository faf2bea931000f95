// The engine's stand-in (see ../shared/standin.md): a data file in a storage, a folder's file or
// a GLMapCustomStorage's handle. A custom storage is used through its own calls, and the
// descriptors it opens are read and written as /proc/self/fd/<n>, leaving them to the storage.
package globus.glmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StoredFile
{
	private final Object storage;
	private final Object handle;

	private StoredFile(Object storage, Object handle)
	{
		this.storage = storage;
		this.handle = handle;
	}

	private GLMapCustomStorage custom() { return storage instanceof GLMapCustomStorage ? (GLMapCustomStorage) storage : null; }

	/** The file named in a storage, a folder's path or a custom storage; null where it is not there. */
	static StoredFile find(Object storage, String name)
	{
		Object handle;
		if (storage instanceof GLMapCustomStorage) {
			handle = ((GLMapCustomStorage) storage).findFile(name);
		} else {
			File file = new File((String) storage, name);
			handle = file.isFile() ? file : null;
		}
		return handle != null ? new StoredFile(storage, handle) : null;
	}

	static StoredFile create(Object storage, String name) throws IOException
	{
		Object handle = storage instanceof GLMapCustomStorage ? ((GLMapCustomStorage) storage).createFile(name) : new File((String) storage, name);
		if (handle == null) {
			throw new IOException("Could not create " + name);
		}
		return new StoredFile(storage, handle);
	}

	static void delete(Object storage, String name)
	{
		StoredFile file = find(storage, name);
		if (file != null) {
			file.delete();
		}
	}

	/** The file itself, or the descriptor that the custom storage opened for reading or writing. */
	private File file(boolean write)
	{
		GLMapCustomStorage custom = custom();
		return custom == null ? (File) handle : new File("/proc/self/fd/" + (write ? custom.openForWriting(handle) : custom.openForReading(handle)));
	}

	InputStream read() throws IOException { return new FileInputStream(file(false)); }

	OutputStream append() throws IOException { return new FileOutputStream(file(true), true); }

	long length() { return file(false).length(); }

	boolean rename(String name)
	{
		return custom() != null ? custom().setName(handle, name) : ((File) handle).renameTo(new File(((File) handle).getParent(), name));
	}

	boolean delete() { return custom() != null ? custom().deleteFile(handle) : ((File) handle).delete(); }

	/** What the elevation cache knows the file by. */
	@Override
	public String toString() { return String.valueOf(handle); }
}
