/*
 * A SurfaceView that, outside the layout editor, creates a renderer, sends touch events through a
 * gesture detector bound to that renderer, and forwards FPS meter and inset settings to it.
 * dispose turns off the FPS meter, removes the renderer from the surface holder and then disposes
 * it.
 */
package globus.glmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressLint("ClickableViewAccessibility")
public class GLMapView
        extends SurfaceView
{
    @NonNull
    public GLMapViewRenderer renderer;
    private GLMapGesturesDetector gesturesDetector;

    public GLMapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public GLMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GLMapView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    private void initView(@NonNull Context context) {
        // In edit mode neither the renderer nor the detector is created, so renderer stays null
        // and the forwarding methods would throw NullPointerException there; only onTouchEvent
        // guards against this.
        if (!isInEditMode()) {
            renderer = new GLMapViewRenderer(context);

            // gestures detector
            gesturesDetector = new GLMapGesturesDetector(renderer, new Handler());
            renderer.attachToSurfaceView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns false when no detector exists, as in edit mode, so the view consumes no touches
        // then.
        return gesturesDetector != null &&  gesturesDetector.onTouch(this, event);
    }

    public void setShowsFpsMeter(boolean value) {
        renderer.setShowsFpsMeter(value);
    }

    public boolean isShowsFpsMeter() {
        return renderer.isShowsFpsMeter();
    }

    public void setVisibleMapInsets(int left, int top, int right, int bottom) {
        renderer.setVisibleMapInsets(left, top, right, bottom);
    }

    public float getActualFps() {
        return renderer.getActualFps();
    }

    /**
     * Disposes of the objects allocated.
     */
    public void dispose() {
        setShowsFpsMeter(false);
        // Unregistering the renderer from the holder before disposing it keeps surface callbacks
        // from reaching a disposed renderer.
        getHolder().removeCallback(renderer);
        renderer.dispose();
    }
}
