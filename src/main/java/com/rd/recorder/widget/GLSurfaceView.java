/*
 * Runs all OpenGL ES 2 work on one dedicated thread for each surface lifetime. surfaceCreated
 * starts that thread, which sets up EGL and calls onSurfaceCreated. It then runs queued Runnables
 * strictly in arrival order until surfaceDestroyed posts the end marker and waits for teardown.
 * requestRender, queueEvent and surfaceChanged only add to the shared queue, so they may be called
 * from any thread. Work queued before the surface exists runs right after onSurfaceCreated.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The preview view: a SurfaceView with its own GL thread on EGL14, which draws once for each
 * requestRender() and runs queued events in order.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * This view always passes null for the GL10 and EGLConfig arguments, so implementations must
     * not use them.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private Renderer renderer;
    private Thread glThread;
    /**
     * Draws and events share this one queue, which keeps them in the order they were added.
     */
    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    /**
     * One instance is reused for every draw request; requests are never merged, so n calls give n
     * draws.
     */
    private final Runnable draw = new Runnable() {
        @Override
        public void run() {
            renderer.onDrawFrame(null);
            EGL14.eglSwapBuffers(display, surface);
        }
    };

    /**
     * Sentinel compared by identity; the loop stops on it without running it.
     */
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
        }
    };

    public GLSurfaceView(Context context) {
        this(context, null);
    }

    public GLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void requestRender() {
        events.add(draw);
    }

    public void queueEvent(Runnable r) {
        events.add(r);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        glThread = new Thread(new Runnable() {
            @Override
            public void run() {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // The major version goes to index 0 and the minor version to index 1 of the same
                // array.
                EGL14.eglInitialize(display, version, 0, version, 1);
                int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
                android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
                // Takes the first config with 8 bits per RGBA channel that can render OpenGL ES 2.
                EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, new int[1], 0);
                context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                surface = EGL14.eglCreateWindowSurface(display, configs[0], holder, new int[]{EGL14.EGL_NONE}, 0);
                // The context is current on this thread only, so every renderer call must come
                // through this loop.
                EGL14.eglMakeCurrent(display, surface, surface, context);
                renderer.onSurfaceCreated(null, null);
                try {
                    // take() blocks while the queue is idle. Events added after the end marker
                    // stay queued and would run on the next surface's thread.
                    for (Runnable event = events.take(); event != end; event = events.take()) {
                        event.run();
                    }
                } catch (InterruptedException e) {
                }
                // Runs while the context is still current, so the renderer can free GL objects
                // before EGL is torn down; an interrupt also ends the loop and reaches here.
                renderer.onSurfaceDestroyed(null);
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
        }, "GLThread");
        glThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        events.add(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceChanged(null, width, height);
            }
        });
        // The draw sits behind the size change in the queue, so the first frame already uses the
        // new size.
        events.add(draw);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        events.add(end);
        try {
            // Blocks the caller until everything queued ahead of the end marker has run and EGL is
            // destroyed.
            glThread.join();
        } catch (InterruptedException e) {
        }
    }
}
