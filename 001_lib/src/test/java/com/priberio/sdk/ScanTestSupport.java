/*
 * A test helper that is both a ScanListener, queuing each result as a "type text" string, and a
 * set of static builders: NV21 frames with a centred QR code, product-code strings, page fetches
 * and an SDK reset. Results are produced on the SDK's worker thread, so tests wait on the blocking
 * queue instead of reading it at once.
 */
package com.priberio.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixletra.lib.camera.CameraManager;
import com.ixletra.lib.thread.ThreadManager;
import com.priberio.sdk.callback.ScanListener;
import com.priberio.sdk.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** For the tests: camera frames holding a code, and a listener that queues the SDK's results. */
public class ScanTestSupport implements ScanListener {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Override
    public void onScan(int type, String result) {
        results.add(type + " " + result);
    }

    /** The next result as "type text"; decoding and uploads run on the SDK's thread. */
    public String next() throws InterruptedException {
        // Waits up to 20 seconds, which covers a decode plus an HTTP round trip; a timeout fails
        // the test instead of hanging it.
        String result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no scan result", result);
        return result;
    }

    /** Once the SDK's thread has run all it was given, uploads included, no result came. */
    public void assertNone() throws Exception {
        // Two empty tasks are needed. The first waits for a queued decode, which may itself queue
        // an upload on the same single thread; the second waits for that upload.
        for (int i = 0; i < 2; i++) {
            ThreadManager.getInstance().getExecutor().submit(() -> { }).get();
        }
        assertNull(results.poll());
    }

    /** An NV21 frame, white, with the text's QR code at its centre inside the 400 px crop. */
    public static byte[] frame(String text, int width, int height) throws WriterException {
        // The code's side is 90% of the smaller of the crop side and the frame's shorter side: 360
        // px for 640x480, and 216 px for 320x240.
        int side = Math.min(Constants.picturedesWidth, Math.min(width, height)) * 9 / 10;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.MARGIN, 1));
        // Only the first width*height bytes, the luma plane, are drawn on; every byte starts at
        // 255, which is white in that plane.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Sets a black luma pixel at row top+y, column left+x, with rows width bytes
                    // long.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** A product code: its id takes the first 108 characters, then the fields loadData reads. */
    public static String productCode(String prefix, String scanType, String checkResult, String spacing) {
        // Example: prefix "P1" gives "P1." followed by 105 sevens to reach 108 characters, then
        // ".0.0.3.9" for scanType 0, checkResult 0 and spacing 3.
        StringBuilder id = new StringBuilder(prefix).append('.');
        while (id.length() < 108) {
            id.append('7');
        }
        return id + "." + scanType + "." + checkResult + "." + spacing + ".9";
    }

    public static String fetch(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }

    /** The SDK's shared state back as a new app finds it. */
    public static void resetSdk() {
        CameraManager.getInstance().closeDriver();
        CameraManager.getInstance().destroy();
        // Restored before setDecodeType(0), which ScanJobsTest expects to copy the product-code
        // interval into AUTOFOCUS_INTERVAL_MS.
        Constants.SBAR_AUTOFOCUS_INTERVAL_MS = 2000;
        CameraManager.getInstance().setDecodeType(0);
        CameraManager.getInstance().setScanCodeType(0);
        ScanManager.getInstance().stopScan();
        SDKManager.bool = false;
        Constants.mContext = null;
        Constants.CAMERA_AUFO_IS_SUCCESS = false;
    }
}
