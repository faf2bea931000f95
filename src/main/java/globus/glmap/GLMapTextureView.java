package globus.glmap;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * View for displaying map controlled with GLMapViewRenderer.
 * <p>
 * Implements some part of responding on system events.
 * GLMapTextureView keeps link on attached GLMapViewRenderer as public property.
 * <p>
 * In XML you can use this class with keyword globus.glmap.GLMapTextureView.
 *
 */
@SuppressWarnings("unused")
public class GLMapTextureView extends TextureView
{
    public GLMapTextureView(@NonNull Context context, @Nullable AttributeSet attributes, int defStyleAttr)
    {
        super(context, attributes, defStyleAttr);
        initView(context);
    }

    public GLMapTextureView(@NonNull Context context, @Nullable AttributeSet attributes)
    {
        super(context, attributes);
        initView(context);
    }

    public GLMapTextureView(@NonNull Context context)
    {
        super(context);
        initView(context);
    }

    /**
     * GLMapViewRenderer object which is connected with view.
     */
    public GLMapViewRenderer renderer;

    private void initView(@NonNull Context context)
    {
        // In the layout editor, no renderer or gesture detector is created. Both fields stay null,
        // which is why onTouchEvent checks for null.
        if (isInEditMode()) {
            return;
        }
        renderer = new GLMapViewRenderer(context);

        // new Handler() binds to the looper of the thread running the constructor.
        gesturesDetector = new GLMapGesturesDetector(renderer, new Handler());
        renderer.attachToTextureView(this);
    }

    private GLMapGesturesDetector gesturesDetector;

    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are reported as unhandled when no detector exists.
        return gesturesDetector != null && gesturesDetector.onTouch(this, event);
    }

    public void dispose()
    {
        // The surface texture listener is detached before the renderer is disposed.
        setSurfaceTextureListener(null);
        renderer.dispose();
    }
}
