/*
 * Wraps a native style parser, made from nothing or from an asset manager and folder, and freed
 * through the GLNativeObject pool. Text is fed in with parseNextString; finish or
 * parseFromResources returns the resulting style, or null.
 */
package globus.glmap;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Parses style rules into a GLMapVectorCascadeStyle.
 */
public class GLMapStyleParser extends GLNativeObject
{
	static {
		// The native methods below need the library loaded first.
		GLMapManager.loadLibrary();
	}

	public GLMapStyleParser()
	{
		super(create(null, null));
	}

	/**
	 * @param bundleFolder folder in the assets that parseFromResources reads Style.mapcss from
	 */
	public GLMapStyleParser(@NonNull AssetManager assets, @NonNull String bundleFolder)
	{
		super(create(assets, bundleFolder));
	}

	private static native long create(@Nullable AssetManager assets, @Nullable String bundleFolder);

	@Override
	protected native long getDisposeFunction();

	public native void parseNextString(@NonNull String style);

	@Nullable
	public native GLMapVectorCascadeStyle parseFromResources();

	@Nullable
	public native GLMapVectorCascadeStyle finish();
}
