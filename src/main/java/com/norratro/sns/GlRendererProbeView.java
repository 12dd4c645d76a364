/*
 * Creates a GL surface only so that its renderer callback can read the GL renderer name, log it
 * and store it through DeviceInfoUtil under "gl_renderer". The view then takes itself out of its
 * parent, so one attach is enough to record the value.
 */
package com.norratro.sns;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.norratro.utils.android.DeviceInfoUtil;
import com.norratro.utils.android.RuntimeLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A tiny GL view that reads the name of the device's GL renderer once and stores it as the
 * device info "gl_renderer", then removes itself from its parent.
 */
public class GlRendererProbeView extends GLSurfaceView {

    public GlRendererProbeView(Context context) {
        super(context);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                String renderer = gl.glGetString(GL10.GL_RENDERER);
                RuntimeLog.d("gl_renderer:" + renderer);
                // A null name is not stored, so the key is written only when the driver returns an
                // actual string.
                if (renderer != null) {
                    DeviceInfoUtil.put(getContext(), "gl_renderer", renderer);
                }
                // onSurfaceCreated runs on the GL thread, and view hierarchy changes belong on the
                // UI thread, so the removal is posted. The parent check skips it when the view is
                // already detached.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (getParent() instanceof ViewGroup) {
                            ((ViewGroup) getParent()).removeView(GlRendererProbeView.this);
                        }
                    }
                });
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });
    }
}
