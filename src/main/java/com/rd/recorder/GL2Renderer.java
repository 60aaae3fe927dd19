/*
 * Drives a camera preview through a native GL library: the native side creates the texture that a
 * SurfaceTexture fills, and each drawFrame call passes that texture, the filter textures and
 * matrices back to native code for drawing. A renderState field acts as a small state machine.
 * State 1 is set after creation and marks that configuration is needed. State 2 waits for valid
 * view and output sizes and then configures the native viewport. State 3 updates and renders a
 * frame on every call. The RendererCallback host supplies sizes, filters, players, locks and the
 * face data, and it receives each finished frame. A main-looper Handler fetches custom bitmaps
 * from ICustomData and pushes them into native code between frames.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.config.PreviewConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.Renderer {
    private static String TAG = "GL2Renderer";

    static {
        // Runs on first use of the class, so the library is loaded before any native method below
        // can be called.
        System.loadLibrary("gl2renderer");
    }

    // Read and written by the native renderer
    private int m_nNativeHandle;
    /**
     * Source of all outside state. It is set once in the constructor and dereferenced without null
     * checks, so it must be non-null.
     */
    private RendererCallback callback;

    /**
     * Contract the host implements. The renderer calls these methods from the GL thread during
     * setup, sizing, drawing and teardown.
     */
    interface RendererCallback {

        IRecorderTextureCallBack getTextureCallBack();

        void setRenderState(GL2Renderer renderer, int state);

        void registerSurfaceTexture(GL2Renderer renderer, SurfaceTexture surface,
                                    EGLContext eglContext, int texId);

        void onRendererReady();

        void onSurfaceSized();

        void onSurfaceSizeApplied();

        PreviewConfig getFilterParams();

        void setRenderPaused(boolean paused);

        float[] getPreviewMatrix();

        float getCameraOffset();

        RdMediaPlayer[] getPlayers();

        boolean isBusy();

        void onFrameRendered(GL2Renderer renderer, EGLContext eglContext, SurfaceTexture texture, FrameInfo frameInfo);

        RecorderManager.SizeConfig getSizeConfig();

        RectF getFaceRect();

        int getRotation();

        boolean isStopped();

        Object getLock();

        InputStream openFilterStream(String filterName) throws IOException;

        String[] getFilterNames() throws IOException;

        Map<String, String> getLookupMap();

        boolean isBeautifyEnabled();

        void unregisterRenderer(GL2Renderer renderer);

        int getRenderMode();

        void onFrameSkipped();

        List<String> setFilterId(int id, boolean first);

        void applyDefaultFilters();

        Bitmap getFaceBitmap();
    }

    /**
     * Reused for every frame and filled by getTransformMatrix. frameInfo.matrix refers to this
     * same array, so a stored FrameInfo sees the next frame's matrix.
     */
    private final float[] textureMatrix = new float[16];
    /**
     * Output size after rotation. It holds -1 after resetSize, which keeps state 2 waiting until
     * updateSizeState runs.
     */
    private int outHeight;
    private int outWidth;
    private int textureId;
    private int[] textureIds;
    private int[] secondTextureIds = null;
    /**
     * Passed unchanged to the native renderer together with secondTextureIds. The default of 1.0
     * applies until a three- or five-argument setTextureIds call.
     */
    private double scale = 1.0;
    int viewHeight;
    int viewWidth;

    private String lookupPath;

    /**
     * Stores the path and uploads it as lookup slot 256 through loadLookup(String). It must run on
     * the GL thread, because it calls native code.
     */
    public void setLookupPath(String lookupPath) {
        this.lookupPath = lookupPath;
        loadLookup(lookupPath);
    }

    public void setTextureIds(int[] textureIds) {
        this.textureIds = textureIds;
    }

    public void setTextureIds(int[] textureIds, int[] secondTextureIds, double scale) {
        this.textureIds = textureIds;
        this.secondTextureIds = secondTextureIds;
        this.scale = scale;
    }

    /**
     * Each lookup image is uploaded under the first id of its array before the arrays are stored.
     * Both arrays must therefore be non-null and non-empty.
     */
    public void setTextureIds(String filter1, int[] textureIds, String filter2, int[] secondTextureIds, double scale) {
        loadLookup(textureIds[0], filter1);
        loadLookup(secondTextureIds[0], filter2);
        this.textureIds = textureIds;
        this.secondTextureIds = secondTextureIds;
        this.scale = scale;
    }

    public int getBaseTextureId() {
        return textureIds != null ? textureIds[0] : 0;
    }

    private String maskPath = null;

    /**
     * callback.isBeautifyEnabled() is queried here, so the host must be ready before construction.
     * skipFirstFrame is the negation of the key-frame support check. It is read only in state 3
     * when a texture callback is present.
     */
    public GL2Renderer(RendererCallback callback, String maskPath) {
        this.maskPath = maskPath;
        this.callback = callback;
        if (this.callback.isBeautifyEnabled()) {
            textureIds = new int[]{0, 65538};
        } else {
            textureIds = new int[1];
        }
        this.skipFirstFrame = !DeviceSupportUtils.checkSupportAllKeyFrame();

    }


    private SurfaceTexture surfaceTexture;

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Stores the flag used in the next state-2 configuration and also pushes it to native code at
     * once with the host's current rotation.
     */
    public void updateFacingFrontCamera(boolean front) {
        this.facingFrontCamera = front;
        setFacingFrontCamera(facingFrontCamera, callback.getRotation());
    }

    private void setRenderState(GL2Renderer owner, int state) {
        callback.setRenderState(owner, state);
    }

    /**
     * Negative sizes make state 2 return early on every frame until updateSizeState sets them
     * again.
     */
    public void resetSize() {
        this.outWidth = -1;
        this.outHeight = -1;
    }

    private Bitmap alienMaskBmp;
    private ICustomData customData;

    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }


    @Override
    @SuppressLint("NewApi")
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (!TextUtils.isEmpty(maskPath)) {
            try {
                alienMaskBmp = BitmapFactory.decodeFile(maskPath);
            } catch (Exception e) {
                e.printStackTrace();
                alienMaskBmp = null;
            }
        }
        sdkAtLeast17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (callback.getTextureCallBack() != null) {
            noop();
        }
        textureId = initilize();
        surfaceTexture = new SurfaceTexture(textureId);
        renderState = 1;
        loadFilters();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            callback.registerSurfaceTexture(this, surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        }
        setRenderState(this, 1);
        if (alienMaskBmp != null) {
            initilizeAlienMaskBmp(alienMaskBmp);
        }
        callback.onRendererReady();
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    /**
     * Obtains a fresh native texture and moves the existing SurfaceTexture onto it, so the
     * producer keeps its stream. It then drops back to state 1, so the next frames redo
     * configuration.
     */
    public void reinitialize() {
        textureId = initilize();
        if (surfaceTexture != null) {
            surfaceTexture.detachFromGLContext();
            surfaceTexture.attachToGLContext(textureId);
        }
        renderState = 1;
        setRenderState(this, 1);
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        this.viewWidth = width;
        this.viewHeight = height;

        callback.setRenderPaused(false);
        callback.onSurfaceSized();
        setFreezeFrame(true);
        updateSizeState();
        callback.onSurfaceSizeApplied();

        renderDirty = true;
        cameraTargetDirty = true;
    }

    private void setupPlayer() {
        if (callback.getPlayers() != null) {
            initPlayer(callback.getPlayers());
        }
    }

    /**
     * Runs under the same lock as state 2, so configuration never reads a half-updated size pair.
     * It moves state 3 back to 2, so the next frame reconfigures with the new size.
     */
    public void updateSizeState() {
        synchronized (lock) {
            PreviewConfig filterParams = callback.getFilterParams();
            /**获取宽，高**/
            int rotation = callback.getRotation();
            if (renderState > 2) {
                renderState = 2;
            }

            // Covers 90 and 270, and also negative values such as -90, whose remainder is
            // non-zero. For example, at rotation 90 a config of width 720 and height 1280 gives
            // outWidth 1280 and outHeight 720.
            if (rotation % 180 != 0) {
                outWidth = filterParams.getHeight();
                outHeight = filterParams.getWidth();
            } else {
                outWidth = filterParams.getWidth();
                outHeight = filterParams.getHeight();
            }

            if (renderState >= 2) {
                renderState = 2;
            }
            // This changes only the host's render state; renderState in this object was already
            // adjusted above.
            setRenderState(this, 1);
        }

    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        callback.unregisterRenderer(this);
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        release();
        if (alienMaskBmp != null) {
            if (!alienMaskBmp.isRecycled()) {
                alienMaskBmp.recycle();
            }
            alienMaskBmp = null;
        }
    }

    public boolean freezeFrame = false;

    /**
     * Resetting frameSkipCount means that, with skipFirstFrame, the first rendered frame after
     * every freeze is again withheld from onFrameRendered.
     */
    public void setFreezeFrame(boolean freeze) {
        frameSkipCount = 0;
        this.freezeFrame = freeze;
    }

    private void noop() {
    }

    private Bitmap customFrameBmp = null;
    private boolean unusedFlag = true;
    /**
     * Runs on the main looper after drawFrame posts it. When a different bitmap arrives, the
     * previous one is recycled before the new one is sent to the handler. A missing or recycled
     * bitmap sends MSG_NO_FRAME instead.
     */
    private Runnable customFrameTask = new Runnable() {
        @Override
        public void run() {

            if ( customData != null) {
                Bitmap bmp = customData.getBmp();
                if (bmp != null && !bmp.isRecycled()) {
                    if (customFrameBmp != null && customFrameBmp != bmp && !customFrameBmp.isRecycled()) {
                        customFrameBmp.recycle();
                    }
                    handler.obtainMessage(MSG_CUSTOM_FRAME, bmp).sendToTarget();
                    customFrameBmp = bmp;
                } else {
                    handler.obtainMessage(MSG_NO_FRAME).sendToTarget();
                }
            } else {
                handler.obtainMessage(MSG_NO_FRAME).sendToTarget();
            }
        }
    };
    public boolean customFrameReady = false;
    private final int MSG_CUSTOM_FRAME = 0X38;
    private final int MSG_NO_FRAME = 0X39;
    /**
     * Pushes the custom bitmap, or null, into native code while holding the renderer's monitor. It
     * then removes any queued customFrameTask, because drawFrame posts one per frame and only the
     * newest result matters.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CUSTOM_FRAME:
                    synchronized (GL2Renderer.this) {
                        Bitmap bmp = (Bitmap) msg.obj;
                        initilizeCustomFrameBmp(bmp);
                        if (!customFrameReady) {
                            customFrameReady = true;
                        }
                    }
                    break;
                case MSG_NO_FRAME:
                    synchronized (GL2Renderer.this) {
                        if (customFrameReady) {
                            customFrameReady = false;
                        }
                        initilizeCustomFrameBmp(null);
                    }
                default:
                    break;
            }
            handler.removeCallbacks(customFrameTask);
        }
    };
    private boolean pendingUpdate = true;
    /**
     * State 1 means configuration is needed, 2 means waiting for sizes and configuring, and 3
     * means rendering. Any other value makes drawFrame do nothing.
     */
    private int renderState;
    /**
     * Shared by updateSizeState, which can run on the caller's thread, and by state 2 on the GL
     * thread.
     */
    private final Object lock = new Object();
    private boolean facingFrontCamera;

    private FrameInfo frameInfo = new FrameInfo();

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    private boolean cameraTargetDirty = false;

    public void markCameraTargetDirty() {
        cameraTargetDirty = true;
    }

    private boolean renderDirty = false;

    public void markRenderDirty() {
        renderDirty = true;
    }

    private int frameSkipCount = 0;
    private boolean skipFirstFrame = true;
    private boolean sdkAtLeast17 = true;
    private boolean textureCallbackSet = false;

    @SuppressLint("NewApi")
    private void drawFrame() {
        // The face rectangle is resent only after markCameraTargetDirty or a surface change. A
        // null rectangle sends false with zero bounds.
        if (cameraTargetDirty) {
            cameraTargetDirty = false;
            RectF face = callback.getFaceRect();
            if (face != null) {
                setCameraTarget(true, face.left, face.top, face.right, face.bottom);
            } else {
                setCameraTarget(false, 0, 0, 0, 0);
            }
        }
        // Unlike the target, the offset is pushed on every frame.
        setCameraTargetOffset(callback.getCameraOffset());
        if (renderDirty) {
            renderDirty = false;
            setupPlayer();
        }
        switch (renderState) {
            case 1:
                renderState = 2;
                // Whether a texture callback exists is sampled here; a callback set later takes
                // effect after the state returns to 1, one cleared at once.
                textureCallbackSet = callback.getTextureCallBack() != null;
                break;
            case 2:
                // Zero or negative sizes (unset, or after resetSize) leave the state at 2, so
                // configuration is retried on each following frame.
                if (outWidth <= 0 || outHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
                    return;
                }

                synchronized (lock) {
                    int rotation = callback.getRotation();
                    // Built from this renderer's own sizes and camera facing, not from the host's
                    // config. The output dimensions passed to native code come from the host's
                    // SizeConfig.
                    PreviewConfig filterParams = new PreviewConfig();
                    filterParams.setViewSize(viewWidth, viewHeight);
                    filterParams.setOutputSize(outWidth, outHeight);
                    filterParams.setFrontCamera(facingFrontCamera);
                    RecorderManager.SizeConfig sizeConfig = callback.getSizeConfig();
                    initilizeConfiguration(filterParams.toArray(), rotation, sizeConfig.width, sizeConfig.height);

                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    renderState = 3;
                    callback.setRenderPaused(false);

                    // With a texture callback, the first state-3 frame is cleared and skipped
                    // instead of drawn.
                    if (callback.getTextureCallBack() != null) {
                        setFreezeFrame(true);
                    }
                }
                break;
                /**需要进行渲染**/
            case 3:
                setRenderState(this, 0);

                if (surfaceTexture == null) {
                    return;
                }
                // Runs before the stopped and freeze checks, so each queued camera frame is
                // consumed even when it is not drawn. The host lock serialises this call with
                // other users of the stream.
                synchronized (callback.getLock()) {
                    surfaceTexture.updateTexImage();
                }

                if (callback.isStopped()) {
                    setFreezeFrame(true);
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    GLES20.glFlush();
                    GLES20.glFinish();
                    return;
                }
                // A freeze skips only one frame, because it is cleared here. A busy host keeps
                // frames skipped for as long as isBusy() returns true.
                if (freezeFrame || callback.isBusy()) {
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    GLES20.glFlush();
                    GLES20.glFinish();

                    renderFrameFace(null);
                    callback.onFrameSkipped();
                    setFreezeFrame(false);
                    return;
                }

                surfaceTexture.getTransformMatrix(textureMatrix);

                // These are reference assignments, so the FrameInfo shares arrays with the
                // renderer and is reused on every frame.
                frameInfo.matrix = textureMatrix;
                frameInfo.textureIds = textureIds;
                frameInfo.secondTextureIds = secondTextureIds;
                frameInfo.scale = scale;

                int texture = 0;
                IRecorderTextureCallBack textureCallBack = callback.getTextureCallBack();
                // The texture callback receives the camera texture and may return another one. A
                // different id is drawn with renderFlag 0. The same id results in texture 0 and
                // flag 0, so native code draws its own source.
                if (textureCallbackSet && textureCallBack != null) {
                    texture = textureId;
                    int newTextureId = textureCallBack
                            .onDrawFrame(texture, textureMatrix, 1);
                    if (newTextureId != texture) {
                        frameInfo.texture = newTextureId;
                        frameInfo.renderFlag = 0;
                    } else {
                        frameInfo.renderFlag = frameInfo.texture = 0;
                    }
                    renderPreivewData(textureIds,
                            frameInfo.secondTextureIds, frameInfo.scale, textureMatrix, callback.getRenderMode(), frameInfo.texture, frameInfo.renderFlag, callback.getPreviewMatrix());
                } else {
                    // Without a texture callback, a custom-frame fetch is queued for the main
                    // thread and the face bitmap is drawn. The recorded texture 0 and flag 1 let
                    // renderFrameInfo replay this frame.
                    handler.post(customFrameTask);
                    renderFrameFace(callback.getFaceBitmap());
                    renderPreivewData(textureIds, frameInfo.secondTextureIds, frameInfo.scale, textureMatrix, callback.getRenderMode(), 0, 0, callback.getPreviewMatrix());
                    frameInfo.renderFlag = 1;
                    frameInfo.texture = 0;
                }
                frameInfo.renderer = this;

                // Frames reach the host only on API 17+, since the EGL14 context is passed along.
                // With a texture callback and skipFirstFrame, frameSkipCount goes from 0 to 1 on
                // the first frame, so that frame is withheld and later ones are delivered.
                if (sdkAtLeast17) {
                    if (textureCallbackSet) {
                        if (skipFirstFrame && frameSkipCount < 1) {
                            frameSkipCount++;
                        } else {
                            callback.onFrameRendered(this, EGL14.eglGetCurrentContext(), surfaceTexture, frameInfo);
                        }
                    } else {
                        callback.onFrameRendered(this, EGL14.eglGetCurrentContext(), surfaceTexture, frameInfo);
                    }
                }
                break;
        }
    }

    /**
     * Replays a stored frame using the current render mode and preview matrix; a null info draws
     * nothing.
     */
    void renderFrameInfo(FrameInfo info) {
        if (info != null) {
            renderPreivewData(info.textureIds, info.secondTextureIds, info.scale, info.matrix, callback.getRenderMode(), info.texture, info.renderFlag, callback.getPreviewMatrix());
        }
    }

    /**
     * Each name is expected to start with a numeric id before a dash. For example, "3-warm" loads
     * id 3 from "filter/3-warm". Names whose prefix does not parse are skipped silently, and only
     * the first parsed name is flagged first. Map keys are parsed as ids and map values are used
     * as stream paths.
     */
    private void loadFilters() {
        try {
            String[] filterNames = callback.getFilterNames();
            if (filterNames == null || filterNames.length <= 0) {
                callback.applyDefaultFilters();
            } else {
                boolean first = true;
                for (String filterName : filterNames) {
                    try {
                        String[] parts = filterName.split("-");
                        if (parts.length > 0) {
                            int id = Integer.parseInt(parts[0]);
                            callback.setFilterId(id, first);
                            loadFilter(id, "filter/" + filterName);
                            first = false;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            Map<String, String> lookupMap = callback.getLookupMap();
            if (lookupMap != null) {
                for (String key : lookupMap.keySet()) {
                    loadFilter(Integer.parseInt(key), lookupMap.get(key));
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the stream in one call sized by available() and hands the bytes to native code under
     * the id. It returns false once the try block completes, even when native code reports a
     * negative index, which is only logged. It returns true if an exception interrupts loading.
     */
    private boolean loadFilter(int id, String filterPath) {
        boolean status = true;
        try {
            InputStream in = callback.openFilterStream(filterPath);
            byte[] vcode = new byte[in.available()];
            in.read(vcode);
            in.close();
            int camFilterIndex = initilizeFilter(id, vcode);
            if (camFilterIndex < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
            }
            status = false;
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * The buffer holds 4 bytes per pixel, matching decodeFile's default ARGB_8888 output; a 512 by
     * 512 lookup gives 1,048,576 bytes. An empty or missing path skips loading but still returns
     * false.
     */
    private boolean loadLookup(int id, String lookupPath) {
        boolean ret = true;
        try {
            if (!TextUtils.isEmpty(lookupPath) && FileUtils.isExist(lookupPath)) {
                Bitmap bmp = BitmapFactory.decodeFile(lookupPath);
                ByteBuffer buffer = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight() * 4);
                bmp.copyPixelsToBuffer(buffer);
                bmp.recycle();
                int filterIndex = initilizeFilterLookup(id, buffer.array());
                if (filterIndex < 0) {
                    LogUtil.e(TAG, "initializeFilterLookup camera filter failed!");
                }
                buffer.clear();
            }
            ret = false;
        } catch (Exception e) {
        }
        return ret;
    }

    private boolean loadLookup(String lookupFile) {
        return loadLookup(256, lookupFile);
    }

    /**
     * Returns the texture id that the SurfaceTexture is built on and attached to.
     */
    private native int initilize();

    private native int setCameraTarget(boolean normalized, float left, float top, float right, float bottom);

    private native void setCameraTargetOffset(float offset);

    private native int initilizeConfiguration(int[] viewport, int rotation, int outWidth, int outHeight);

    public native void initilizeCustomFrameBmp(Bitmap bmp);

    public native void initilizeAlienMaskBmp(Bitmap bmp);

    public native void renderFrameFace(Bitmap bmp);

    public native void renderOSD(Bitmap bmp, int x, int y);

    private native int initilizeFilter(int id, byte[] vcode);

    private native int initilizeFilterLookup(int lookupIndex, byte[] lookup);

    /**
     * Draws the preview. Its return value is ignored at every call here.
     */
    private native int renderPreivewData(int[] textureIds, int[] secondTextureIds, double scale, float[] textureMatrix, int renderMode, int texture, int renderFlag, float[] previewMatrix);


    private native int initPlayer(RdMediaPlayer[] mediaPlayer);

    private native void setFacingFrontCamera(boolean front, int rotation);

    private native void release();
}
