/*
 * Robolectric tests that run the real GLSurfaceView thread with a RecorderManager and check the
 * renderer's work through the lines it prints with the gl2renderer prefix. Each test plays the
 * window system through surfaceCreated, surfaceChanged and surfaceDestroyed, the app and camera
 * through the manager's setters, and frame pacing through requestRender. onGl keeps the threads in
 * step by waiting until the GL thread has drained everything queued earlier. calls() returns and
 * clears the printed output, so each assertion sees only the steps since the last read. Frames
 * handed on are recorded by overriding onFrameRendered.
 */
package com.rd.recorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.*;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Build;

import com.rd.recorder.config.PreviewConfig;
import com.rd.recorder.widget.GLSurfaceView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each job of the preview, driven as the window system, the camera and the app drive it. */
@RunWith(RobolectricTestRunner.class)
public class GL2RendererTest {
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    /**
     * Texture of every frame passed to onFrameRendered, in order.
     */
    private final List<Integer> handedOn = new ArrayList<>();
    private String png;
    private GLSurfaceView view;
    private RecorderManager manager;

    @Before
    public void build() throws Exception {
        // Autoflush puts each printed line into the buffer before calls() reads it.
        System.setOut(new PrintStream(out, true));
        // An 8x8 PNG in the cache dir serves as both the mask and the lookup image.
        png = new File(context.getCacheDir(), "image.png").getPath();
        try (FileOutputStream file = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        view = new GLSurfaceView(context);
        PreviewConfig config = new PreviewConfig();
        config.setOutputSize(720, 1280);
        // Constructing the manager installs its renderer on the view; the override records each
        // handed-on texture.
        manager = new RecorderManager(context, view, config, new RecorderManager.SizeConfig(720, 1280), false, png) {
            @Override
            public void onFrameRendered(GL2Renderer renderer, EGLContext eglContext, SurfaceTexture texture,
                                        FrameInfo frameInfo) {
                handedOn.add(frameInfo.texture);
            }
        };
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    private void onGl(Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Because the queue is FIFO, the latch trips only after every event and draw queued
        // earlier has run.
        view.queueEvent(() -> { work.run(); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Then runs whatever the GL work posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            view.requestRender();
        }
        // The empty event returns only once all count draws have finished.
        onGl(() -> { });
    }

    /** Surface created and sized, the first frame after the resize dropped; returns the renderer's calls. */
    private List<String> up() throws InterruptedException {
        view.surfaceCreated(view.getHolder());
        // Sizing queues a draw of its own, so three draws run in all.
        view.surfaceChanged(view.getHolder(), 0, 1080, 1920);
        frames(2);
        return calls();
    }

    /** The stand-in renderer's lines since the last call, without its prefix. */
    private List<String> calls() {
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            // The prefix is 12 characters long, so substring(12) keeps only the call text.
            if (line.startsWith("gl2renderer ")) {
                lines.add(line.substring(12));
            }
        }
        // Clearing the buffer makes the next read see only new lines.
        out.reset();
        return lines;
    }

    private long count(List<String> calls, String prefix) {
        return calls.stream().filter(line -> line.startsWith(prefix)).count();
    }

    private Camera camera() {
        // Reads the private field, which is null once the camera has been released.
        return ReflectionHelpers.getField(manager, "camera");
    }

    @Test
    public void previewStartLoadsFiltersMaskAndCamera() throws Exception {
        // Start-up is expected to leave only 1, 3 and 5, so this 9 does not survive.
        manager.setFilterId(9, false);
        manager.setLookupMap(Collections.singletonMap("7", "filter/1-cool"));
        List<String> calls = up();
        // The first line is skipped; the next four must be the filter loads in id order, with the
        // lookup map's 7 last.
        assertEquals(Arrays.asList("initilizeFilter id=1 bytes=4", "initilizeFilter id=3 bytes=4",
                "initilizeFilter id=5 bytes=0", "initilizeFilter id=7 bytes=4"),
                calls.subList(1, 5));
        assertTrue(calls.contains("initilizeAlienMaskBmp bitmap=8x8"));
        assertEquals(Arrays.asList("1", "3", "5"), manager.getFilterIds());
        // Exactly one log entry is expected under the renderer's tag.
        assertEquals(1, ShadowLog.getLogsForTag("GL2Renderer").size());
        // registerSurfaceTexture opened the camera and started its preview during start-up.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void noFilterNamesAppliesDefaultFilters() throws Exception {
        // The replacement manager installs a new renderer on the view before the surface exists,
        // with no size config and no mask.
        manager = new RecorderManager(context, view, new PreviewConfig(), null, false, null) {
            @Override
            public String[] getFilterNames() {
                return new String[0];
            }
        };
        view.surfaceCreated(view.getHolder());
        onGl(() -> { });
        // With no filter names, only the default id 0 is set and no filter is loaded.
        assertEquals(Collections.singletonList("0"), manager.getFilterIds());
        assertEquals(0, count(calls(), "initilizeFilter "));
    }

    @Test
    public void outputSizeSwapsAxesAtQuarterTurnsAndWaitsForSizes() throws Exception {
        // At rotation 0 the output 720x1280 is passed as given, after the view size 1080x1920.
        assertTrue(up().contains("initilizeConfiguration viewport=1080,1920,720,1280,0 rotation=0 size=720x1280"));
        manager.setRotation(270);
        // setRotation already requested one draw, so two draws run here.
        frames(1);
        List<String> calls = calls();
        assertTrue(calls.contains("setFacingFrontCamera front=0 rotation=270"));
        // At 270 degrees the output width and height swap in the config.
        assertTrue(calls.contains("initilizeConfiguration viewport=1080,1920,1280,720,0 rotation=270 size=720x1280"));
        // Both calls run in one GL event; after resetSize, the following frames neither configure
        // nor render.
        onGl(() -> { manager.renderer.updateSizeState(); manager.renderer.resetSize(); });
        frames(2);
        calls = calls();
        assertEquals(0, count(calls, "initilizeConfiguration") + count(calls, "renderPreivewData"));
        // updateSizeState on its own brings back exactly one configuration.
        onGl(() -> manager.renderer.updateSizeState());
        frames(1);
        assertEquals(1, count(calls(), "initilizeConfiguration"));
    }

    @Test
    public void framesRenderAndAreHandedOnButNotWhenFrozenOrStopped() throws Exception {
        manager.setFaceBitmap(image);
        manager.setRenderMode(2);
        manager.setPreviewMatrix(new float[16]);
        up();
        frames(1);
        List<String> calls = calls();
        assertTrue(calls.contains("renderFrameFace bitmap=8x8"));
        // Mode 2 and the 16-float preview matrix set before start reach the render call.
        assertTrue(calls.contains("renderPreivewData textureIds=0 second=null scale=1 matrix=16 mode=2 texture=0 flag=0 preview=16"));
        // Across up() and one more frame, only one frame is handed on, with texture 0.
        assertEquals(Collections.singletonList(0), handedOn);
        onGl(() -> manager.renderer.setFreezeFrame(true));
        frames(2);
        // While frozen, two frame requests produce only one render.
        assertEquals(1, count(calls(), "renderPreivewData"));
        // Releases the camera, so isStopped turns true and no frame renders after this.
        manager.unregisterRenderer(manager.renderer);
        frames(2);
        assertEquals(0, count(calls(), "renderPreivewData"));
    }

    @Test
    public void textureCallbackGetsCameraTextureAndMayReplaceIt() throws Exception {
        List<Integer> given = new ArrayList<>();
        manager.setTextureCallBack((textureId, matrix, type) -> { given.add(textureId); return 42; });
        up();
        frames(1);
        // The callback runs once and receives the renderer's own texture id.
        assertEquals(Collections.singletonList(manager.renderer.getTextureId()), given);
        // Returning 42 makes 42 both the rendered texture and the handed-on one.
        assertEquals(1, count(calls(), "renderPreivewData textureIds=0 second=null scale=1 matrix=16 mode=0 texture=42 flag=0"));
        manager.setTextureCallBack((textureId, matrix, type) -> textureId);
        frames(1);
        // Returning the input keeps the camera texture, which is 0 here.
        assertEquals(1, count(calls(), "renderPreivewData textureIds=0 second=null scale=1 matrix=16 mode=0 texture=0 flag=0"));
        manager.setTextureCallBack(null);
        frames(1);
        // A null callback renders the same as one that returns its input.
        assertEquals(1, count(calls(), "renderPreivewData textureIds=0 second=null scale=1 matrix=16 mode=0 texture=0 flag=0"));
        assertEquals(Arrays.asList(42, 0, 0), handedOn);
    }

    @Test
    public void firstFrameAfterFreezeWithheldOnlyWhereKeyFrameCheckFails() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only while build() runs, so any key-frame check made during
        // construction sees JELLY_BEAN_MR1, which is below JELLY_BEAN_MR2; finally restores the
        // real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            // This second build() replaces the view and manager made by @Before.
            build();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        manager.setTextureCallBack((textureId, matrix, type) -> 42);
        up();
        frames(2);
        // Only one frame is handed on across up() and two more frames.
        assertEquals(Collections.singletonList(42), handedOn);
    }

    @Test
    public void filterChoiceLoadsLookupsAndRendersBothChains() throws Exception {
        up();
        // Sets lookup images for both chains with scale 0.5, then a second lookup path, then one
        // that does not exist.
        onGl(() -> manager.renderer.setTextureIds(png, new int[]{4}, png, new int[]{6}, 0.5));
        onGl(() -> manager.renderer.setLookupPath(png));
        onGl(() -> manager.renderer.setLookupPath(context.getCacheDir() + "/missing.png"));
        frames(1);
        // Each load is 256 bytes, which is 8x8 pixels at 4 bytes per pixel.
        assertEquals(Arrays.asList("initilizeFilterLookup index=4 bytes=256", "initilizeFilterLookup index=6 bytes=256",
                "initilizeFilterLookup index=256 bytes=256"), calls().subList(0, 3));
        assertEquals(4, manager.renderer.getBaseTextureId());
        // Only the first chain's ids change; the second chain's 6 and the scale 0.5 carry over
        // from the earlier call.
        onGl(() -> manager.renderer.setTextureIds(new int[]{8}));
        frames(1);
        assertEquals(1, count(calls(), "renderPreivewData textureIds=8 second=6 scale=0.5"));
    }

    @Test
    public void faceRectSetsAndClearsCameraTarget() throws Exception {
        up();
        // The rect is in normalized coordinates, and the offset is sent with the target on the
        // next frame.
        manager.setFaceRect(new RectF(0.1f, 0.2f, 0.6f, 0.7f));
        manager.setCameraOffset(0.5f);
        frames(1);
        List<String> calls = calls();
        assertTrue(calls.contains("setCameraTarget normalized=1 rect=0.1,0.2,0.6,0.7"));
        assertTrue(calls.contains("setCameraTargetOffset offset=0.5"));
        manager.setFaceRect(null);
        frames(1);
        // Clearing the rect sends a zero target with normalized=0.
        assertTrue(calls().contains("setCameraTarget normalized=0 rect=0,0,0,0"));
    }

    @Test
    public void playersReachRendererOnNextFrameOnly() throws Exception {
        up();
        manager.setPlayers(new RdMediaPlayer(), new RdMediaPlayer());
        frames(2);
        // Two frames run, but the players are passed only once, because of the dirty mark.
        assertEquals(1, count(calls(), "initPlayer players=2"));
    }

    @Test
    public void switchCameraSkipsFramesUntilFacingIsPassedOn() throws Exception {
        up();
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the GL thread so the draw queued next is still pending when the camera switches.
        view.queueEvent(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        view.requestRender();
        // Runs on the test thread: it sets busy, reopens the camera facing front, and queues the
        // facing update behind the held draw.
        manager.switchCamera();
        hold.countDown();
        frames(1);
        List<String> calls = calls();
        assertEquals(Arrays.asList("setCameraTargetOffset offset=0", "renderFrameFace bitmap=null",
                "setFacingFrontCamera front=1 rotation=0"), calls.subList(0, 3));
        // Only the draw after the facing update renders.
        assertEquals(1, count(calls, "renderPreivewData"));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(1, handedOn.size());
    }

    @Test
    public void customFrameIsHandedOnOrCleared() throws Exception {
        up();
        manager.renderer.setCustomData(() -> image);
        frames(1);
        assertTrue(calls().contains("initilizeCustomFrameBmp bitmap=8x8"));
        // Read directly from the renderer's field.
        assertTrue(manager.renderer.customFrameReady);
        Bitmap recycled = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        recycled.recycle();
        // A recycled bitmap and null data each clear the custom frame.
        for (ICustomData data : Arrays.<ICustomData>asList(() -> recycled, null)) {
            manager.renderer.setCustomData(data);
            frames(1);
            assertTrue(calls().contains("initilizeCustomFrameBmp bitmap=null"));
            assertFalse(manager.renderer.customFrameReady);
        }
    }

    @Test
    public void capturedFrameRendersAgainAndOsdDraws() throws Exception {
        up();
        FrameInfo info = new FrameInfo();
        info.textureIds = new int[]{2};
        info.scale = 1;
        info.texture = 42;
        onGl(() -> {
            // A null FrameInfo renders nothing, which is why the expected list holds only two
            // lines.
            manager.renderer.renderFrameInfo(null);
            manager.renderer.renderFrameInfo(info);
            manager.renderer.renderOSD(image, 3, 4);
        });
        // The unset matrix and preview print as null; texture 42 comes from the FrameInfo.
        assertEquals(Arrays.asList("renderPreivewData textureIds=2 second=null scale=1 matrix=null mode=0 texture=42 flag=0 preview=null",
                "renderOSD bitmap=8x8 at=3,4"), calls());
    }

    @Test
    public void surfaceGoneReleasesAllAndReinitializeRestarts() throws Exception {
        up();
        List<Integer> attached = new ArrayList<>();
        onGl(() -> {
            // Swaps the renderer's private texture for one that records its attach calls.
            ReflectionHelpers.setField(manager.renderer, "surfaceTexture", new SurfaceTexture(0) {
                @Override
                public void attachToGLContext(int texName) {
                    attached.add(texName);
                }
            });
            manager.renderer.reinitialize();
        });
        // reinitialize attaches the texture to the renderer's own texture id.
        assertEquals(Collections.singletonList(manager.renderer.getTextureId()), attached);
        frames(2);
        List<String> calls = calls();
        // After reinitializing, the following frames set up the texture and the configuration once
        // each.
        assertEquals(1, count(calls, "initilize texture"));
        assertEquals(1, count(calls, "initilizeConfiguration"));
        // Captured first, because releaseCamera nulls the field.
        Camera camera = camera();
        // Returns only after the GL thread has torn down, so the checks below need no waiting.
        view.surfaceDestroyed(view.getHolder());
        assertTrue(calls().contains("release"));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(manager.renderer.getSurfaceTexture());
        // The native handle reads 0 after release.
        assertEquals(0, (int) ReflectionHelpers.getField(manager.renderer, "m_nNativeHandle"));
    }
}
