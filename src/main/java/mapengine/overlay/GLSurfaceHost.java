/*
 * Declares surface operations mostly named like GLSurfaceView and View methods. They cover EGL
 * config and context setup, the renderer, render mode, visibility, queued runnables, render
 * requests, and width and height.
 */
package mapengine.overlay;

import android.opengl.GLSurfaceView;

import com.amap.api.mapcore.util.p2;
import com.amap.api.mapcore.util.q2;

public interface GLSurfaceHost {
    boolean isEnabled();
    
    void setEGLConfigChooser(p2 chooser);
    void setEGLContextFactory(q2 factory);

    void setRenderer(GLSurfaceView.Renderer renderer);
    void setRenderMode(int renderMode);
    int getRenderMode();
    void setVisibility(int visibility);

    void queueEvent(Runnable r);
    void requestRender();

    int getWidth();
    int getHeight();
}
