/*
 * Robolectric tests of the whole path. CameraManager opens a shadow back camera on a SurfaceView
 * holder, and the shadow's focus and preview callbacks feed it frames. Results arrive through a
 * registered ScanTestSupport listener, and uploads go to a local VendorServer. Camera info for id
 * 0 is registered before each test so that a camera can be opened at all.
 */
package com.priberio.sdk;

import static com.priberio.sdk.ScanTestSupport.fetch;
import static com.priberio.sdk.ScanTestSupport.frame;
import static com.priberio.sdk.ScanTestSupport.productCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.ixletra.lib.camera.CameraManager;
import com.priberio.sdk.common.Constants;
import com.priberio.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** The library's jobs as a caller joins CameraManager and ScanManager on a SurfaceHolder. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private final ScanTestSupport results = new ScanTestSupport();
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without a registered back camera, openDriver has no camera to open.
        ShadowCamera.addCameraInfo(0, info);
        server = new VendorServer(0, Collections.emptyList());
        Constants.serverUrl = server.getUrl();
        ScanManager.getInstance().registerScanListener(results);
        SDKManager.bool = true;
    }

    @After
    public void tearDown() {
        ScanManager.getInstance().unRegisterScanListener(results);
        ScanTestSupport.resetSdk();
        server.stop();
    }

    private Camera openFocusedCamera() {
        CameraManager.getInstance().openDriver(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        // The opened camera is private to CameraManager, so it is read by reflection to drive its
        // shadow.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "mCamera");
        // Reports a successful focus, which frame handling waits for.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        return camera;
    }

    /** Ten frames: the first nine after the camera opens are dropped. */
    private static void preview(Camera camera, byte[] frame) {
        for (int i = 0; i < 10; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    private static byte[] previewFrame(String text) throws Exception {
        // Frames must match the preview size CameraManager chose, because NV21 buffers are sized
        // from the width and height.
        Camera.Size size = CameraManager.getInstance().getCameraPreviewSize();
        return frame(text, size.width, size.height);
    }

    @Test
    public void qrFrameGivesListenersItsText() throws Exception {
        ScanManager.getInstance().setCodeType(CodeType.QR_CODE.value);
        Camera camera = openFocusedCamera();

        preview(camera, previewFrame("https://shop.example/item?id=42"));

        // A QR code is reported as type 1 with its text unchanged.
        assertEquals("1 https://shop.example/item?id=42", results.next());
    }

    @Test
    public void productCodeFrameUploadsTheProductAndGivesItsPage() throws Exception {
        Camera camera = openFocusedCamera();
        String code = productCode("P1", "0", "0", "3");

        preview(camera, previewFrame(code));

        String result = results.next();
        // A product code is uploaded and reported as type 0 with its page address; substring(2)
        // drops the leading "0 ".
        assertTrue(result, result.startsWith("0 " + server.getUrl() + "/product/"));
        String page = fetch(result.substring(2));
        assertTrue(page, page.contains("<th>id</th><td>" + code + "</td>"));
        assertTrue(page, page.contains("<th>scanMode</th><td>0</td>"));
        assertTrue(page, page.contains("<th>result</th><td>Normal</td>"));
    }

    @Test
    public void openCameraIsConfiguredAndFollowsLightAndDecodeType() {
        Camera camera = openFocusedCamera();
        Camera.Parameters parameters = camera.getParameters();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        // Right after opening, the test expects NV21 frames, a 640-wide preview and the flash off.
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals("off", parameters.getFlashMode());

        CameraManager.getInstance().openLight();
        assertEquals("torch", camera.getParameters().getFlashMode());
        CameraManager.getInstance().offLight();
        assertEquals("off", camera.getParameters().getFlashMode());

        // The camera gets its zoom ratios through this Parameters object. QR mode is then expected
        // to pick zoom index 0 (ratio 100), and product-code mode index 2 (ratio 200).
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,250");
        ScanManager.getInstance().setCodeType(CodeType.QR_CODE.value);
        assertEquals("0", camera.getParameters().get("zoom"));
        assertEquals(Constants.ZBAR_AUTOFOCUS_INTERVAL_MS, Constants.AUTOFOCUS_INTERVAL_MS);
        ScanManager.getInstance().setCodeType(CodeType.PRIBERIO_CODE.value);
        assertEquals("2", camera.getParameters().get("zoom"));
        assertEquals(Constants.SBAR_AUTOFOCUS_INTERVAL_MS, Constants.AUTOFOCUS_INTERVAL_MS);
        // With no 200 among 100,120,150, product-code mode is expected to fall back to zoom index
        // 0.
        parameters.set("zoom-ratios", "100,120,150");
        ScanManager.getInstance().setCodeType(CodeType.PRIBERIO_CODE.value);
        assertEquals("0", camera.getParameters().get("zoom"));
    }

    @Test
    public void stopScanStopsTheFrameLoopAndStartScanRearmsIt() throws Exception {
        ScanManager.getInstance().setCodeType(CodeType.QR_CODE.value);
        Camera camera = openFocusedCamera();
        byte[] frame = previewFrame("stop and start");

        ScanManager.getInstance().stopScan();
        // Runs the main-looper work due within two frame intervals before the stopped camera is
        // fed frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.PREVIEW_GET_NEXTFRAME_MS * 2));
        preview(camera, frame);
        // While scanning is stopped, ten frames give no result.
        results.assertNone();

        ScanManager.getInstance().startScan();
        // startScan re-arms the frame loop, so the same ten frames now give a result.
        preview(camera, frame);
        assertEquals("1 stop and start", results.next());

        CameraManager.getInstance().closeDriver();
        // closeDriver is expected to release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }
}
