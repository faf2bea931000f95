package globus.glmap;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * A file that a tile source keeps its tile cache in.
 */
public class GLMapStorageFile
{
	@NonNull
	public final File file;

	public GLMapStorageFile(@NonNull File file)
	{
		this.file = file;
	}
}
