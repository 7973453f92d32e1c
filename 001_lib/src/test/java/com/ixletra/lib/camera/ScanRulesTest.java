/*
 * Robolectric tests that feed CameraPreviewCallback synthetic NV21 frames, each holding a QR code
 * of a product-code string, with uploads going to a local VendorServer. Results are read from
 * ScanTestSupport's queue. Each test starts with the key flag and the focus flag set, and restores
 * the shared SDK statics and singletons afterwards because they outlive a single test. Uploads are
 * checked by fetching the page whose address the stub returns.
 */
package com.ixletra.lib.camera;

import static com.priberio.sdk.ScanTestSupport.fetch;
import static com.priberio.sdk.ScanTestSupport.frame;
import static com.priberio.sdk.ScanTestSupport.productCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;

import com.priberio.sdk.SDKManager;
import com.priberio.sdk.ScanManager;
import com.priberio.sdk.ScanTestSupport;
import com.priberio.sdk.common.Constants;
import com.priberio.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules a product-code frame goes through, on frames that carry their own size. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private final ScanTestSupport results = new ScanTestSupport();
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = new VendorServer(0, Collections.emptyList());
        // Every upload in these tests goes to the stub, whose page addresses the helpers below
        // parse.
        Constants.serverUrl = server.getUrl();
        ScanManager.getInstance().registerScanListener(results);
        SDKManager.bool = true;
        // No camera is opened here, so the focus flag is set by hand.
        Constants.CAMERA_AUFO_IS_SUCCESS = true;
    }

    @After
    public void tearDown() {
        ScanManager.getInstance().unRegisterScanListener(results);
        // Without this reset, the scan type, decode type and key flag set by one test would carry
        // over into the next.
        ScanTestSupport.resetSdk();
        server.stop();
    }

    /** A new callback past the nine frames it drops after it starts. */
    private static CameraPreviewCallback newCallback(int width, int height) {
        CameraPreviewCallback callback = new CameraPreviewCallback();
        // The camera argument is always null in these tests, so the frame size is given up front.
        callback.setFrameSize(width, height);
        for (int i = 0; i < 9; i++) {
            // Null frames count toward the nine dropped at start, so the next real frame is the
            // first one handled.
            callback.onPreviewFrame(null, null);
        }
        return callback;
    }

    private static void scan(CameraPreviewCallback callback, String code) throws Exception {
        callback.onPreviewFrame(frame(code, WIDTH, HEIGHT), null);
    }

    private void scanNew(String code) throws Exception {
        scan(newCallback(WIDTH, HEIGHT), code);
    }

    /** The uploaded product's page, from a result "0 address" (or "10001 address"). */
    private String page(String result, String type) throws Exception {
        // The result must be the type, one space, then a page under the stub's /product/ path; for
        // type "10001" the address starts at index 6.
        assertTrue(result, result.startsWith(type + " " + server.getUrl() + "/product/"));
        return fetch(result.substring(type.length() + 1));
    }

    @Test
    public void queryModeUploadsACheckCodeAsAModeError() throws Exception {
        // Query mode, the default scan type 0, with a code whose scanType field is 1: the code is
        // still uploaded, but it is reported as 10001, and its page shows scanType 1.
        scanNew(productCode("Q1", "1", "0", "3"));

        assertTrue(page(results.next(), "10001").contains("<th>scanType</th><td>1</td>"));
    }

    @Test
    public void checkModeJudgesTheSpacing() throws Exception {
        ScanManager.getInstance().setScanType(1);

        // A code with scanType 0 read in check mode is uploaded as a mode error, and its page
        // records scanMode 1.
        scanNew(productCode("C1", "0", "0", "3"));
        assertTrue(page(results.next(), "10001").contains("<th>scanMode</th><td>1</td>"));

        // Spacing 11, one above MIN_SIZE of 10, is reported as 10007 with empty text.
        scanNew(productCode("C2", "1", "0", String.valueOf(Constants.MIN_SIZE + 1)));
        assertEquals("10007 ", results.next());

        // Spacing exactly equal to MIN_SIZE gives no result at all, neither an upload nor an error
        // code.
        scanNew(productCode("C3", "1", "0", String.valueOf(Constants.MIN_SIZE)));
        results.assertNone();

        // Spacing 3, below MIN_SIZE, passes the check and is uploaded with result Normal and
        // counterfeit 0.
        scanNew(productCode("C4", "1", "0", "3"));
        String page = page(results.next(), "0");
        assertTrue(page, page.contains("<th>result</th><td>Normal</td>"));
        assertTrue(page, page.contains("<th>counterfeit</th><td>0</td>"));
    }

    @Test
    public void aCodeWithAScanTypePassesTheCheckOnlyWithResultZero() throws Exception {
        ScanManager.getInstance().setScanType(1);

        // scanType 1 with checkResult 6 fails the check: the page shows ReadFail and counterfeit
        // 1.
        scanNew(productCode("H1", "1", "6", "3"));
        String page = page(results.next(), "0");
        assertTrue(page, page.contains("<th>result</th><td>ReadFail</td>"));
        assertTrue(page, page.contains("<th>counterfeit</th><td>1</td>"));

        // An empty scanType field with the same checkResult 6 passes, and counterfeit carries the
        // 6.
        scanNew(productCode("H2", "", "6", "3"));
        page = page(results.next(), "0");
        assertTrue(page, page.contains("<th>result</th><td>Normal</td>"));
        assertTrue(page, page.contains("<th>counterfeit</th><td>6</td>"));
    }

    @Test
    public void aFailedCheckIsUploadedOncePerCode() throws Exception {
        ScanManager.getInstance().setScanType(1);
        CameraPreviewCallback callback = newCallback(WIDTH, HEIGHT);

        scan(callback, productCode("F1", "1", "3", "3"));
        page(results.next(), "0");
        // Each wait is longer than the one-second upload spacing tested below, so only the
        // repeated id F1 can explain the missing result, while the new id F2 is uploaded.
        Thread.sleep(1100);
        scan(callback, productCode("F1", "1", "4", "3"));
        results.assertNone();
        Thread.sleep(1100);
        scan(callback, productCode("F2", "1", "3", "3"));
        page(results.next(), "0");
    }

    @Test
    public void uploadsWithinASecondOfTheLastAreDropped() throws Exception {
        CameraPreviewCallback callback = newCallback(WIDTH, HEIGHT);

        scan(callback, productCode("T1", "0", "0", "3"));
        page(results.next(), "0");
        // T2 differs from T1 but arrives within a second of T1's upload, so it is dropped.
        scan(callback, productCode("T2", "0", "0", "3"));
        results.assertNone();
    }

    @Test
    public void aCodeThatDoesNotParseIsDroppedAndTheNextFrameIsRead() throws Exception {
        CameraPreviewCallback callback = newCallback(WIDTH, HEIGHT);

        // "Batch 7" has none of the dot-separated fields, so nothing is reported, and the same
        // callback still reads the next frame.
        scan(callback, "Batch 7");
        results.assertNone();
        scan(callback, productCode("P1", "0", "0", "3"));
        page(results.next(), "0");
    }

    @Test
    public void anUnknownScanModeIsReported() throws Exception {
        // Scan type 2 is neither query nor check, so the scan is reported as 10005.
        ScanManager.getInstance().setScanType(2);

        scanNew(productCode("M1", "0", "0", "3"));

        assertEquals("10005 ", results.next());
    }

    @Test
    public void theKeyAndTheNetworkAreCheckedBeforeAResultIsHandled() throws Exception {
        // With the key flag off, the scan reports 10003 instead of uploading.
        SDKManager.bool = false;
        scanNew(productCode("K1", "0", "0", "3"));
        assertEquals("10003 ", results.next());

        SDKManager.bool = true;
        // The network is only checked once mContext is set. Clearing the active network makes
        // SystemUtils report offline, so the scan reports 10002.
        Constants.mContext = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) Constants.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scanNew(productCode("K2", "0", "0", "3"));
        assertEquals("10002 ", results.next());
    }

    @Test
    public void aFailedUploadIsReported() throws Exception {
        // With the stub stopped, the upload's connection fails and NetWorkManager reports -1 with
        // empty text.
        server.stop();

        scanNew(productCode("U1", "0", "0", "3"));

        assertEquals("-1 ", results.next());
    }

    @Test
    public void aFrameSmallerThanTheCropIsDecodedOnTheCanvas() throws Exception {
        String code = productCode("S1", "0", "0", "3");

        // A 320x240 frame is smaller than the 400-pixel crop, yet the code is still read and its
        // full text appears on the uploaded page.
        newCallback(320, 240).onPreviewFrame(frame(code, 320, 240), null);

        assertTrue(page(results.next(), "0").contains("<td>" + code + "</td>"));
    }

    @Test
    public void optimalSizeIsTheFirstWideEnoughNearSixteenToNine() {
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = new ArrayList<>(Arrays.asList(camera.new Size(2560, 1440),
                camera.new Size(1920, 1440), camera.new Size(1920, 1080), camera.new Size(640, 480)));

        // Expected: from these four sizes, 1920x1080 is chosen for a 1900 target. In the second
        // list, where no size reaches 1900 and none is near 16:9, the wider 1600x1200 is chosen.
        Camera.Size size = CameraUtils.getInstance().getOptimalSize(sizes, 1900);
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);

        sizes = new ArrayList<>(Arrays.asList(camera.new Size(1280, 960), camera.new Size(1600, 1200)));
        assertEquals(1600, CameraUtils.getInstance().getOptimalSize(sizes, 1900).width);
        camera.release();
    }
}
