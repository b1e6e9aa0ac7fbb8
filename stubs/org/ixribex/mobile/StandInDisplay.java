/*
 * Stand-in for the phone's GL display: a Robolectric shadow of GLSurfaceView. No GL thread or EGL
 * context is made; the renderer runs on the main looper, which plays the GL thread. Once the view
 * has a size the renderer gets onSurfaceCreated and onSurfaceChanged (a new size: onSurfaceChanged
 * again); queueEvent posts the event; requestRender posts one onDrawFrame once the surface exists.
 * GL10 and EGLConfig arguments are null. Like a display, it gives frame callbacks only as the
 * clock advances (Robolectric's Choreographer is paused), one each frame delay.
 */
package org.ixribex.mobile;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class StandInDisplay extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private final Handler glThread = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private boolean surfaceCreated;
    private int surfaceWidth;
    private int surfaceHeight;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        ShadowChoreographer.setPaused(true);
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            if (width <= 0 || height <= 0 || width == surfaceWidth && height == surfaceHeight) {
                return;
            }
            surfaceWidth = width;
            surfaceHeight = height;
            glThread.post(() -> {
                if (!surfaceCreated) {
                    surfaceCreated = true;
                    renderer.onSurfaceCreated(null, null);
                }
                renderer.onSurfaceChanged(null, width, height);
            });
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        glThread.post(event);
    }

    @Implementation
    protected void requestRender() {
        glThread.post(() -> {
            if (surfaceCreated) {
                renderer.onDrawFrame(null);
            }
        });
    }
}
