/*
 * Holds the preview settings and the camera, and serves both to GL2Renderer through its callback
 * interface. The constructor builds the renderer and installs it on the view. The view calls its
 * renderer from the GL thread as soon as the surface is created, so the manager must exist before
 * that happens. Most setters only store a value. Those the renderer must act on either mark it
 * dirty or queue work on the GL thread, followed by a draw. The camera opens only when the
 * renderer registers its SurfaceTexture, and it is released or swapped only while the shared lock
 * is held.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.config.PreviewConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The program's hub: creates the renderer, joins it to the view and the camera, and answers its
 * callbacks.
 */
public class RecorderManager implements GL2Renderer.RendererCallback {
    private static String TAG = "RecorderManager";

    /**
     * Output width and height the renderer reads through getSizeConfig; a test passes null here.
     */
    public static class SizeConfig {
        public int width;
        public int height;

        public SizeConfig(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Context context;
    private final GLSurfaceView view;
    private final PreviewConfig config;
    private final SizeConfig sizeConfig;
    private final boolean beautify;
    final GL2Renderer renderer;
    /**
     * Handed out by getLock so the renderer can share it; camera release and reopen happen only
     * while it is held.
     */
    private final Object lock = new Object();
    /**
     * One live list: setFilterId and getFilterIds both return this same instance, so callers see
     * later changes.
     */
    private final List<String> filterIds = new ArrayList<String>();
    private IRecorderTextureCallBack textureCallBack;
    /**
     * Null whenever no camera is open, which is exactly what isStopped reports.
     */
    private Camera camera;
    private boolean frontCamera;
    /**
     * Volatile because switchCamera sets it on the caller's thread while the GL thread reads it
     * and clears it.
     */
    private volatile boolean busy;
    private int rotation;
    private RectF faceRect;
    private Bitmap faceBitmap;
    private float cameraOffset;
    private float[] previewMatrix;
    private int renderMode;
    private RdMediaPlayer[] players;
    private Map<String, String> lookupMap;

    public RecorderManager(Context context, GLSurfaceView view, PreviewConfig config, SizeConfig sizeConfig,
                           boolean beautify, String maskPath) {
        this.context = context;
        this.view = view;
        this.config = config;
        this.sizeConfig = sizeConfig;
        this.beautify = beautify;
        // Installing the renderer here is why the manager must be built before the view's surface
        // exists.
        renderer = new GL2Renderer(this, maskPath);
        view.setRenderer(renderer);
    }

    @Override
    public IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    public void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        this.textureCallBack = textureCallBack;
    }

    @Override
    public PreviewConfig getFilterParams() {
        return config;
    }

    @Override
    public SizeConfig getSizeConfig() {
        return sizeConfig;
    }

    @Override
    public boolean isBeautifyEnabled() {
        return beautify;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        // Queued ahead of requestRender on the same FIFO queue, so the facing and size updates run
        // on the GL thread before the frame they affect is drawn.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.updateFacingFrontCamera(frontCamera);
                renderer.updateSizeState();
            }
        });
        view.requestRender();
    }

    @Override
    public void registerSurfaceTexture(GL2Renderer renderer, SurfaceTexture surface, EGLContext eglContext, int texId) {
        // Every camera frame that arrives in the texture queues exactly one draw, so the camera
        // paces the preview.
        surface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                view.requestRender();
            }
        });
        // The camera opens only here, once the renderer has a texture to receive the preview.
        openCamera(surface);
    }

    private void openCamera(SurfaceTexture surface) {
        // frontCamera starts false, so the first camera opened is the back one.
        camera = Camera.open(frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.e(TAG, "Camera preview failed: " + e.getMessage());
        }
    }

    @Override
    public void unregisterRenderer(GL2Renderer renderer) {
        // Holding the lock keeps this release from interleaving with switchCamera's release and
        // reopen.
        synchronized (lock) {
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulling the field is what makes isStopped return true.
            camera = null;
        }
    }

    @Override
    public Object getLock() {
        return lock;
    }

    @Override
    public boolean isStopped() {
        return camera == null;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    /**
     * Frames are skipped from here until the GL thread has passed the new facing on.
     */
    public void switchCamera() {
        // Set before taking the lock, so a draw that is already queued sees busy and is skipped
        // while the camera changes.
        busy = true;
        synchronized (lock) {
            releaseCamera();
            frontCamera = !frontCamera;
            openCamera(renderer.getSurfaceTexture());
        }
        // busy clears only after the GL thread has applied the new facing; any draw queued before
        // this event still sees it set.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.updateFacingFrontCamera(frontCamera);
                busy = false;
            }
        });
    }

    @Override
    public RectF getFaceRect() {
        return faceRect;
    }

    public void setFaceRect(RectF faceRect) {
        this.faceRect = faceRect;
        // The renderer picks up the new rectangle on its next frame; null clears the target.
        renderer.markCameraTargetDirty();
    }

    @Override
    public Bitmap getFaceBitmap() {
        return faceBitmap;
    }

    public void setFaceBitmap(Bitmap faceBitmap) {
        this.faceBitmap = faceBitmap;
    }

    @Override
    public float getCameraOffset() {
        return cameraOffset;
    }

    public void setCameraOffset(float cameraOffset) {
        this.cameraOffset = cameraOffset;
    }

    @Override
    public float[] getPreviewMatrix() {
        return previewMatrix;
    }

    public void setPreviewMatrix(float[] previewMatrix) {
        this.previewMatrix = previewMatrix;
    }

    @Override
    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Override
    public RdMediaPlayer[] getPlayers() {
        return players;
    }

    public void setPlayers(RdMediaPlayer... players) {
        this.players = players;
        // Marked dirty so the renderer receives the players once, on its next frame.
        renderer.markRenderDirty();
    }

    @Override
    public Map<String, String> getLookupMap() {
        return lookupMap;
    }

    public void setLookupMap(Map<String, String> lookupMap) {
        this.lookupMap = lookupMap;
    }

    @Override
    public String[] getFilterNames() throws IOException {
        // AssetManager.list returns bare names inside the filter folder, while openFilterStream
        // opens paths relative to the assets root.
        return context.getAssets().list("filter");
    }

    @Override
    public InputStream openFilterStream(String filterName) throws IOException {
        return context.getAssets().open(filterName);
    }

    /**
     * first=true starts a new list; for example, (1,true) then (3,false) gives ["1","3"]. Ids are
     * stored as decimal strings and duplicates are kept.
     */
    @Override
    public List<String> setFilterId(int id, boolean first) {
        if (first) {
            filterIds.clear();
        }
        filterIds.add(String.valueOf(id));
        return filterIds;
    }

    public List<String> getFilterIds() {
        return filterIds;
    }

    @Override
    public void applyDefaultFilters() {
        // Leaves exactly ["0"] in the id list.
        setFilterId(0, true);
    }

    // Nothing in this program consumes the notifications below.
    @Override
    public void setRenderState(GL2Renderer renderer, int state) {
    }

    @Override
    public void setRenderPaused(boolean paused) {
    }

    @Override
    public void onRendererReady() {
    }

    @Override
    public void onSurfaceSized() {
    }

    @Override
    public void onSurfaceSizeApplied() {
    }

    @Override
    public void onFrameSkipped() {
    }

    @Override
    public void onFrameRendered(GL2Renderer renderer, EGLContext eglContext, SurfaceTexture texture, FrameInfo frameInfo) {
    }
}
