package com.priberio.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.priberio.camera2.view.AutoFitTextureView;
import com.priberio.sdk.ScanTestSupport;
import com.priberio.sdk.common.Constants;
import com.priberio.sdk.ui.ScanningActivity;
import com.priberio.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The scanning screen's camera2 path, with a back camera in Robolectric's camera2 shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ManagerTest.RecordingCaptureSession.class)
public class Camera2ManagerTest {

    /** Records the requests that reach the capture session. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class RecordingCaptureSession extends ShadowCameraCaptureSessionImpl {
        static final List<CaptureRequest> repeating = new CopyOnWriteArrayList<>();
        static final List<CaptureRequest> captures = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            repeating.add(request);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            captures.add(request);
            return super.capture(request, callback, handler);
        }
    }

    private VendorServer server;
    private ActivityController<ScanningActivity> controller;
    private ScanningActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new VendorServer(0, Collections.emptyList());
        Constants.serverUrl = server.getUrl();
        RecordingCaptureSession.repeating.clear();
        RecordingCaptureSession.captures.clear();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(3840, 2160))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(ScanningActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ScanTestSupport.resetSdk();
        server.stop();
    }

    /** Runs what is due on the camera's background thread, then on the main thread. */
    private static void idleCamera() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Camera2Background")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texture view's surface becomes available, as the system reports it. */
    private AutoFitTextureView surfaceAvailable() {
        AutoFitTextureView preview = (AutoFitTextureView) activity.findViewById(R.id.capture_preview);
        preview.setSurfaceTexture(new SurfaceTexture(false));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 720, 1280);
        for (int i = 0; i < 3; i++) {
            idleCamera();
        }
        return preview;
    }

    private static CaptureRequest lastRepeating() {
        List<CaptureRequest> requests = RecordingCaptureSession.repeating;
        assertFalse("no repeating request", requests.isEmpty());
        return requests.get(requests.size() - 1);
    }

    @Test
    public void surfaceOpensTheCameraAndTheFlashButtonSetsTheTorch() {
        surfaceAvailable();

        assertEquals(2, lastRepeating().getTargets().size());
        assertEquals(CameraMetadata.CONTROL_AF_MODE_AUTO, (int) lastRepeating().get(CaptureRequest.CONTROL_AF_MODE));

        activity.findViewById(R.id.camera_flash_btn).performClick();
        idleCamera();
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) lastRepeating().get(CaptureRequest.FLASH_MODE));
        activity.findViewById(R.id.camera_flash_btn).performClick();
        idleCamera();
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) lastRepeating().get(CaptureRequest.FLASH_MODE));

        controller.pause();
        int requests = RecordingCaptureSession.repeating.size();
        Camera2Manager.getInstance().openLight();
        assertEquals(requests, RecordingCaptureSession.repeating.size());
        controller.resume();
    }

    @Test
    public void focusTimeSetsTheIntervalOfTheFocusLoop() {
        surfaceAvailable();
        assertEquals(1, RecordingCaptureSession.captures.size());
        assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_START,
                (int) RecordingCaptureSession.captures.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));

        activity.findViewById(R.id.rl_focus_time_press).performClick();
        PopupWindow focusTime = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((SeekBar) focusTime.getContentView()).setProgress(20);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        idleCamera();
        assertEquals(2, RecordingCaptureSession.captures.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        idleCamera();
        assertEquals(2, RecordingCaptureSession.captures.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        idleCamera();
        assertEquals(3, RecordingCaptureSession.captures.size());
    }
}
