package com.zbar.lib;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.Map;

/**
 * STAND-IN for the ZBar JNI wrapper that the SDK calls (outside code, not to be had here). It
 * decodes QR codes and barcodes with ZXing core instead.
 */
public class ZbarManager {

    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, (Object) Boolean.TRUE);

    /**
     * Decodes the grayscale image (a byte a pixel, width x height); with isCrop, only the
     * rectangle at x, y of cwidth x cheight. Returns the code's text, or null when none is found.
     */
    public String decode(byte[] data, int width, int height, boolean isCrop, int x, int y, int cwidth, int cheight) {
        if (!isCrop) {
            x = 0;
            y = 0;
            cwidth = width;
            cheight = height;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, x, y, cwidth, cheight, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
