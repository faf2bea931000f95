// The engine's stand-in (see ../shared/standin.md): GLMapTrackLayer, which asks its DataCallback
// for the tracks of the visible bbox in a frame, and GLMapTrack, which keeps its data and style.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

@Implements(value = GLMapTrackLayer.class, callNativeMethodsByDefault = true)
public class ShadowGLMapTrackLayer extends ShadowGLMapDrawObject
{
	GLMapVectorStyle style;
	GLMapTrackLayer.DataCallback callback;
	List<GLMapTrackData> tracks;
	GLMapBBox askedBBox;

	static ShadowGLMapTrackLayer of(GLMapTrackLayer layer) { return Shadow.extract(layer); }

	@Implementation
	protected static long create(int drawOrder, boolean useDefaultMaxDrawOrder)
	{
		return ShadowGLNativeObjectPool.newHandle(useDefaultMaxDrawOrder ? Integer.MAX_VALUE : drawOrder);
	}

	@Implementation
	protected long getDisposeFunction() { return 1; }

	@Implementation
	protected void setStyleAndCallback(GLMapVectorStyle style, GLMapTrackLayer.DataCallback cb)
	{
		this.style = style;
		callback = cb;
	}

	/** A frame's part: the tracks for the visible bbox. */
	void frame(GLMapBBox visible)
	{
		if (callback != null) {
			askedBBox = visible;
			tracks = callback.getTracks(visible);
		}
	}

	@Implements(value = GLMapTrack.class, callNativeMethodsByDefault = true)
	public static class ShadowGLMapTrack extends ShadowGLMapTrackLayer
	{
		GLMapTrackData data;
		int progressColor;
		double progressIndex, progressEndIndex;

		@Implementation
		protected void setData(GLMapTrackData data, GLMapVectorStyle style, Runnable finishCallback)
		{
			this.data = data;
			this.style = style;
			ShadowGLMapDrawable.done(finishCallback);
		}

		@Implementation
		protected void setStyle(GLMapVectorStyle style) { this.style = style; }

		@Implementation
		protected void setProgressColor(int colorRGBA) { progressColor = colorRGBA; }

		@Implementation
		protected void setProgressIndex(double sec) { progressIndex = sec; }

		@Implementation
		protected void setProgressEndIndex(double sec) { progressEndIndex = sec; }
	}
}
