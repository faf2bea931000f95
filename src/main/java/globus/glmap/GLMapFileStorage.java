package globus.glmap;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * A directory that maps are stored in.
 */
public class GLMapFileStorage
{
	@NonNull
	public final File file;

	public GLMapFileStorage(@NonNull File file)
	{
		this.file = file;
	}
}
