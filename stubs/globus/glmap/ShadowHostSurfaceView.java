// The host's part for SurfaceView under Robolectric: its holder gives a Surface that is not valid
// until the host creates it, and a run emits surface created, changed and destroyed through it.
package globus.glmap;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView
{
	public static class HostHolder extends FakeSurfaceHolder
	{
		private Surface surface = new Surface();
		private final Rect frame = new Rect();

		HostHolder() { surface.release(); }

		@Override public Surface getSurface() { return surface; }

		@Override public Rect getSurfaceFrame() { return frame; }

		public void surfaceCreated()
		{
			surface = new Surface(new SurfaceTexture(0));
			for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
				callback.surfaceCreated(this);
			}
		}

		public void surfaceChanged(int width, int height)
		{
			frame.set(0, 0, width, height);
			emitSurfaceChanged(PixelFormat.RGB_888, width, height);
		}

		public void surfaceDestroyed()
		{
			for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
				callback.surfaceDestroyed(this);
			}
			surface.release();
		}
	}

	private final HostHolder holder = new HostHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() { return holder; }

	public HostHolder host() { return holder; }
}
