/*
 * Drives one whole preview session on the real GL thread and prints the renderer's output and the
 * logs, without asserting anything. Settings are applied before the surface exists, so the work
 * they queue runs right after onSurfaceCreated. The session then sizes the surface and changes
 * filters, lookups and the camera between frames. It finishes with a reinitialize, an OSD and a
 * captured frame before surfaceDestroyed ends it.
 */
package com.rd.recorder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.rd.recorder.config.PreviewConfig;
import com.rd.recorder.widget.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The preview from start to end; run it with mvn -B test -Dtest=PreviewExample. */
@RunWith(RobolectricTestRunner.class)
public class PreviewExample {
    private GLSurfaceView view;

    /** Runs work on the GL thread after everything queued before it, then lets main-thread work run. */
    private void onGl(Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> { work.run(); done.countDown(); });
        done.await(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            view.requestRender();
        }
        // The empty event returns only after all requested draws have run.
        onGl(() -> { });
    }

    @Test
    public void preview() throws Exception {
        // Sends Robolectric's log output to the console next to the renderer's lines.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The same 8x8 PNG serves as both the mask and the lookup image.
        String png = new File(context.getCacheDir(), "lookup.png").getPath();
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view = new GLSurfaceView(context);
        PreviewConfig config = new PreviewConfig();
        config.setOutputSize(720, 1280);
        RecorderManager manager = new RecorderManager(context, view, config,
                new RecorderManager.SizeConfig(720, 1280), true, png);
        // Queued before the GL thread exists, so it runs right after onSurfaceCreated, ahead of
        // any draw.
        manager.setRotation(90);
        manager.setTextureCallBack((textureId, matrix, type) -> 42);
        manager.setFaceRect(new RectF(0.1f, 0.2f, 0.6f, 0.7f));
        manager.setFaceBitmap(image);
        manager.setPlayers(new RdMediaPlayer(), new RdMediaPlayer());
        manager.setLookupMap(Collections.singletonMap("7", "filter/1-cool"));

        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 1080, 1920);
        // Sizing queued one draw of its own, so three frames run here.
        frames(2);
        // Prints the ids the filters set at start-up.
        System.out.println("filter ids: " + manager.getFilterIds());
        manager.setCameraOffset(0.5f);
        manager.setPreviewMatrix(new float[16]);
        manager.setRenderMode(1);
        // First one chain, then two chains with scale 0.5, then both with lookup images and scale
        // 0.25.
        onGl(() -> manager.renderer.setTextureIds(new int[]{3}));
        frames(1);
        onGl(() -> manager.renderer.setTextureIds(new int[]{1}, new int[]{3}, 0.5));
        frames(1);
        onGl(() -> manager.renderer.setTextureIds(png, new int[]{1}, png, new int[]{3}, 0.25));
        onGl(() -> manager.renderer.setLookupPath(png));
        frames(1);
        // Frames drawn before the facing update reaches the GL thread are skipped.
        manager.switchCamera();
        frames(2);

        // From here on, the camera texture is shown as it is.
        manager.setTextureCallBack(null);
        manager.renderer.setCustomData(() -> image);
        // Reattaches the texture; the following frames set it up again and load the custom frame.
        onGl(() -> manager.renderer.reinitialize());
        frames(3);
        FrameInfo info = new FrameInfo();
        info.textureIds = new int[]{1};
        info.matrix = new float[16];
        info.scale = 1;
        onGl(() -> {
            manager.renderer.renderOSD(image, 10, 20);
            // Renders the hand-built frame: texture ids {1}, a zero matrix and scale 1.
            manager.renderer.renderFrameInfo(info);
        });
        // Blocks until the GL thread has released everything.
        view.surfaceDestroyed(view.getHolder());
    }
}
