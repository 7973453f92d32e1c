/*
 * Decodes camera preview frames into scanned codes, then reports them or uploads them.
 * onPreviewFrame skips the first frames, puts one frame into frameDataList and decodes it on a
 * ThreadManager executor. While that list is non-empty, later frames are dropped, so each result
 * path must end in clearFrames. decodeFrame and decodeImage crop or rotate the luminance bytes and
 * pass them to DecodeManager or ZbarManager, chosen by Constants.DECODE_TYPE. With type 0,
 * loadData parses the text into a Product and routes it by scan mode to handleNormal or
 * handleCheck, which end in a throttled upload; other outcomes go to listeners through fireEvent.
 */
package com.ixletra.lib.camera;

import android.hardware.Camera;

import com.ixletra.lib.DecodeManager;
import com.ixletra.lib.thread.ThreadManager;
import com.priberio.sdk.SDKManager;
import com.priberio.sdk.ScanManager;
import com.priberio.sdk.common.Constants;
import com.priberio.sdk.network.NetWorkManager;
import com.priberio.sdk.pojo.Product;
import com.priberio.sdk.util.SystemUtils;
import com.priberio.sdk.util.log.Mylog;
import com.zbar.lib.ZbarManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraPreviewCallback implements Camera.PreviewCallback {

    private static final String TAG = CameraPreviewCallback.class.getSimpleName();

    /**
     * Holds at most one frame, and being non-empty marks a decode in progress. It is synchronized
     * because both the camera callback and the executor thread use it.
     */
    private List<byte[]> frameDataList = Collections.synchronizedList(new ArrayList<>());

    private List<String> codeList = new ArrayList<>();

    private List<String> historyList = new ArrayList<>();

    private List<String> uploadingIds = new ArrayList<>();

    private int frameCount = 0;
    /**
     * frameCount runs from 0 through 8 before decoding starts, so the first nine frames are
     * ignored; nothing here resets it, so this happens once per instance.
     */
    private int skipFrames = 8;


    /**
     * currentCode and lastFailedCode hold the id prefix of failed anti-counterfeit checks, so the
     * same failing code is uploaded only once in a row; reset() leaves them unchanged.
     */
    private String currentCode = null;
    private String lastFailedCode = null;
    /**
     * Set by loadData for a code read in a mode that does not match it, passed to
     * NetWorkManager.uploadProduct, and cleared after an upload.
     */
    private boolean modeError = false;

    /**
     * Time of the last upload attempt that passed the interval check; starting at 0 lets the first
     * upload through.
     */
    private long lastUploadTime;
    private long uploadIntervalMillis = 1000;

    /** Set for Camera2 frames, which carry their own size; 0 takes the camera's preview size. */
    private int frameWidth, frameHeight;

    /**
     * A width above zero makes decodeFrame use this size for every later frame instead of asking
     * CameraManager.
     */
    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final int scanCodeType = Constants.SCANCODE_TYPE;
        if (frameCount <= skipFrames) {
            frameCount++;
            return;
        }
        if (!Constants.CAMERA_AUFO_IS_SUCCESS) {     //  该标记代表相机自动对焦成功（也就是相机已经开启）
            return;
        }

        if (null == data) {
            return;
        }
        if (null == frameDataList) {
            frameDataList = new ArrayList<>();
        }
        // Only an empty list starts a new decode, so at most one frame is in flight; the executor
        // task or a later reset() empties it again.
        if (frameDataList.size() == 0) {
            frameDataList.clear();
            Mylog.e(TAG, "onPreviewFrame( )  data = " + data.toString());
            frameDataList.add(data);
            ThreadManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // reset() may have emptied the list before the task runs, in which case
                    // nothing is decoded.
                    if (frameDataList.size() > 0) {
                        String result = decodeFrame(frameDataList.get(0), scanCodeType);
                        Mylog.e(TAG, "doWorkDecode result:" + result);      // 此处时就扫描的结果信息
                        if (null != result) {
                            // A decoded code is processed only when the network and SDK checks
                            // pass; otherwise the frame slot is released so scanning continues.
                            if (!checkEnvironment(scanCodeType)) {
                                clearFrames();
                                return;
                            }
                            handleResult(result);
                        } else {
                            clearFrames();
                        }
                    }

                }
            });
        }
    }


    /**
     * The network is checked first, and only when Constants.mContext is set; failure reports
     * 10002. A false SDKManager.bool then reports 10003. Each failure returns false after its
     * event has fired.
     */
    private boolean checkEnvironment(int scanCodeType) {
        if (null != Constants.mContext) {
            if (!SystemUtils.isNetworkAvailable(Constants.mContext)) {
                fireEvent(10002, null);
                return false;
            }
        }

        if (!SDKManager.bool) {
            fireEvent(10003, null);
            return false;
        }
        return true;
    }


    /**
     * Returns null when there is no data, or no frame size and no preview size. Any exception is
     * logged and also yields null.
     */
    private synchronized String decodeFrame(byte[] data, int scanCodeType) {
        String result = null;
        try {
            if (null == data) {
                return null;
            }
            if (frameWidth > 0) {
                return decodeImage(data, frameWidth, frameHeight, scanCodeType);
            }
            if (CameraManager.getInstance() == null || CameraManager.getInstance().getCameraPreviewSize() == null) {
                return null;
            }
            result = decodeImage(data,
                    CameraManager.getInstance().getCameraPreviewSize().width,
                    CameraManager.getInstance().getCameraPreviewSize().height,
                    scanCodeType);
            Mylog.e(TAG, "decodeToBitMap result:" + result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Treats the first width*height bytes as an 8-bit luminance plane whose rows are width bytes
     * long. Exceptions are logged and give null.
     */
    public String decodeImage(byte[] data, int width, int height, int scanCodeType) {
        String result = null;
        try {

            int previewdesWidth = Constants.previewdesWidth;
            int picturedesWidth;
            boolean mustRotate;
            // mustRotate is true only when DECODE_TYPE is not 1 and scanCodeType is 1; the crop
            // width is the same in every branch.
            if (Constants.DECODE_TYPE == 1) {           //  说明是二维码的逻辑
                picturedesWidth = Constants.picturedesWidth;
                mustRotate = false;
            } else {
                if (scanCodeType == 1) {
                    picturedesWidth = Constants.picturedesWidth;
                    mustRotate = true;
                } else {
                    picturedesWidth = Constants.picturedesWidth;
                    mustRotate = false;
                }
            }

            if (Constants.DECODE_TYPE == 0) {
                DecodeManager decodeManager = new DecodeManager();
                // When it fits, a centered square of picturedesWidth pixels is cut. E.g. a 640x480
                // frame with picturedesWidth 400 gives x = 120 and y = 40, so the first row starts
                // at offset 40*640+120 = 25720 and each next row starts 640 bytes further on.
                if (picturedesWidth <= width && picturedesWidth <= height) {

                    int x = (width / 2) - (picturedesWidth / 2);
                    int y = (height / 2) - (picturedesWidth / 2);

                    byte[] croppedData = new byte[picturedesWidth * picturedesWidth];
                    int offset = y * width + x;

                    for (int i = 0; i < picturedesWidth; i++) {
                        System.arraycopy(data, offset, croppedData, i * picturedesWidth, picturedesWidth);
                        offset += width;
                    }

                    result = decodeManager.decodeWithSuffix(croppedData, mustRotate, width, scanCodeType);
                } else {
                    // When it does not fit, the largest centered square is cut, with side =
                    // min(width, height), and then pasted onto a white canvas of previewdesWidth
                    // squared bytes.
                    int side = 0;
                    if (width < height) {
                        side = width;
                    } else {
                        side = height;
                    }
                    int x = (width / 2) - (side / 2);
                    int y = (height / 2) - (side / 2);


                    byte[] croppedData = new byte[side * side];
                    int offset = y * width + x;

                    for (int i = 0; i < side; i++) {
                        System.arraycopy(data, offset, croppedData, i * side, side);
                        offset += width;
                    }

                    // Filling with 255 makes the area outside the pasted square white.
                    byte[] canvas = new byte[Constants.previewdesWidth * Constants.previewdesWidth];
                    for (int i = 0; i < canvas.length; i++) {
                        canvas[i] = (byte) 255;
                    }
                    int bl = (Constants.previewdesWidth) / 2 - (side / 2);
                    int bt = (Constants.previewdesHeight) / 2 - (side / 2);
                    int al = (Constants.previewdesWidth) / 2 + (side / 2);
                    int at = (Constants.previewdesHeight) / 2 + (side / 2);
                    // bPos is the canvas index of the pasted square's top-left corner, using
                    // previewdesHeight as the row stride; aPos bounds the last row.
                    int bPos = bt * Constants.previewdesHeight + bl;
                    int aPos = at * Constants.previewdesHeight - al;

                    int s = 0;
                    // Each canvas row whose left-edge index q lies between bPos and aPos gets the
                    // next side bytes of the crop, so rows are copied from top to bottom.
                    for (int u = 0; u < Constants.previewdesHeight; u++) {
                        int q = (u * Constants.previewdesHeight + bl);
                        if (aPos >= q && q >= bPos) {
                            System.arraycopy(croppedData, s, canvas, q, side);
                            s += side;
                        }
                    }
                    result = decodeManager.decodeWithSuffix(canvas, mustRotate, width, scanCodeType);
                }
            } else {
                ZbarManager zbarManager = new ZbarManager();
                // Rotates the luminance plane 90 degrees clockwise: pixel (x, y) lands at row x,
                // column height-1-y of an image that is height pixels wide, and bytes past
                // width*height stay zero. E.g. with width 4 and height 3, pixel (0, 0) goes to
                // index 2.
                byte[] rotatedData = new byte[data.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotatedData[x * height + height - y - 1] = data[x + y * width];
                    }
                }
                // The dimensions are swapped to match the rotated image before the whole area is
                // decoded.
                int tmp = width;
                width = height;
                height = tmp;

                Mylog.e(TAG, "开始解二维码");
                result = zbarManager.decode(rotatedData, width, height, false, 0, 0, width, height);
                Mylog.e(TAG, "二维码的解码结果 result = " + result);
            }


        } catch (Exception e) {
            Mylog.e("Sys", "Error:" + e.getMessage());
        }
        return result;
    }

    /**
     * Releases the frame slot and the upload guard; frameCount and lastFailedCode keep their
     * values.
     */
    public void reset() {
        clearFrames();
        clearUploadingIds();
    }


    public void clearFrames() {
        Mylog.e(TAG, "datalist.clear();");
        frameDataList.clear();
    }


    public void clearUploadingIds() {
        uploadingIds.clear();
    }


    /**
     * With DECODE_TYPE 0 the text is parsed as a product code, and one that does not parse is
     * dropped. Otherwise the raw text is passed straight to listeners with code 1.
     */
    private void handleResult(String result) {
        if (null == result) {
            Mylog.e(TAG, "dealCodeData()中的result为空");
            clearFrames();
            return;
        }
        if (Constants.DECODE_TYPE == 0) {
            try {
                loadData(result);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                Mylog.e(TAG, "扫码结果的格式错误！result = " + result);
                clearFrames();
            }
        } else {
            Mylog.e(TAG, "扫描到的二维码地址：" + result);
            fireEvent(1, result);
            clearFrames();
        }
    }


    /**
     * A null result becomes an empty string, so listeners never receive null.
     */
    private void fireEvent(int code, String result) {
        if (null == result) {
            result = "";
        }
        ScanManager.getInstance().fireListeners(code, result);
    }


    /**
     * id is the text before the first '-', and scanMode is the integer between the first and
     * second '-'. scanType, checkResult, spacing and quality are fields 1 to 4 of the text from
     * index 108 on, split on '.'. E.g. a tail "x.A.0.12.9" gives scanType "A", checkResult "0",
     * spacing "12" and quality "9". Parse errors propagate to handleResult.
     */
    private void loadData(String result) {
        if (null == result || result.length() == 0) {
            clearFrames();
            Mylog.e(TAG, "loaddata(result) 中result==null");
            return;
        }
        Product pd = new Product();

        String[] split = splitCode(result);
        // String.split drops trailing empty strings, so a code made only of dots yields an empty
        // array and is rejected here.
        if (null == split || split.length == 0) {
            Mylog.e(TAG, "扫码结果的格式错误！result = " + result);
            clearFrames();
            return;
        }
        String[] parts = result.split("-");
        if (null != parts) {
            if (parts.length > 0) {
                pd.id = parts[0];
            }
            if (parts.length > 1) {
                pd.scanMode = Integer.parseInt(parts[1]);
            }
        }
        String strTemp = result.substring(108);
        String[] sp = strTemp.split("\\.");
        String scanType = sp[1];
        String checkResult = sp[2];
        String spacing = sp[3];
        String quality = sp[4];
        pd.scanType = scanType;
        pd.spacing = spacing;
        pd.quality = quality;
        pd.checkResult = checkResult;

        Mylog.e(TAG, "/************ Constants.SCANCODE_TYPE ************/ = " + Constants.SCANCODE_TYPE);
        Mylog.e(TAG, "/************ result ************/ = " + result);
        Mylog.e(TAG, "/************ scanType ************/ = " + scanType);
        Mylog.e(TAG, "/************ checkResult ************/ = " + checkResult);
        Mylog.e(TAG, "/************ spacing ************/ = " + spacing);
        Mylog.e(TAG, "/************ scanMode ************/ = " + pd.scanMode);
        Mylog.e(TAG, "/************ maxsize ************/ = " + Constants.MAX_SIZE);


        if (null == pd.scanType) {
            pd.scanType = "";
        }
        modeError = false;
        // Mode 0 always uploads as normal; modeError marks a non-empty scanType other than SCAN.
        if (pd.scanMode == 0) { //  scanMode 为0 代表查询模式
            if ((scanType != null && scanType.length() > 0) && (!scanType.equals(Product.ScanType.SCAN.value.toString()))) {
                modeError = true;
                handleNormal(pd);
            } else {
                modeError = false;
                handleNormal(pd);
            }

        } else if (pd.scanMode == 1) {  //  scanMode 为1 代表防伪

            // In mode 1, a SCAN-type code is uploaded as normal with modeError set.
            if (scanType.equals(Product.ScanType.SCAN.value.toString())) {
                Mylog.e(TAG, "鉴伪模式 pd.scanMode 异常");
                Mylog.e(TAG, "//为查询码 isModeError = true;");
                modeError = true;
                handleNormal(pd);
            } else if (null != pd.spacing && pd.spacing.length() > 0) {
                Mylog.e(TAG, "鉴伪模式 ");
                // A spacing below MIN_SIZE runs the check, one above MIN_SIZE up to MAX_SIZE
                // reports 10007, and one equal to MIN_SIZE or above MAX_SIZE drops the frame. A
                // non-numeric spacing throws NumberFormatException, which handleResult catches.
                int size = Integer.parseInt(pd.spacing);
                if (size < Constants.MIN_SIZE) {
                    modeError = false;
                    // checkHead is true when scanType is non-empty, which makes isCheckPassed
                    // accept only SUCCESS_0.
                    handleCheck(pd, pd.scanType.length() > 0);
                    Mylog.e(TAG, "鉴伪正常 ");
                } else if (size >= Constants.MIN_SIZE && size != Constants.MIN_SIZE && size <= Constants.MAX_SIZE) {
                    if (size > Constants.MIN_SIZE) {
                        Mylog.e(TAG, "鉴伪 复制码 ");
                        fireEvent(10007, null);
                        clearFrames();
                    } else {
                        clearFrames();
                        Mylog.e(TAG, "鉴伪模糊 不做处理 ");
                    }
                } else {
                    clearFrames();
                    Mylog.e(TAG, "鉴伪模糊 不做处理 ");
                }
            } else {
                clearFrames();
                Mylog.e(TAG, "鉴伪模糊 不做处理 ");
            }
        } else {
            // Any scanMode other than 0 or 1 reports 10005.
            Mylog.e(TAG, "scanMode 异常");
            fireEvent(10005, null);
            clearFrames();
        }
    }


    private String[] splitCode(String code) {
        String[] sp = code.split("\\.");
        return sp;
    }


    /**
     * Marks the product Normal with no counterfeit value and sends it to upload, which also
     * releases the frame.
     */
    private void handleNormal(Product pd) {
        pd.result = Product.ResultType.Normal.name();
        pd.counterfeit = null;
        upload(pd);
    }


    /**
     * Passing codes are uploaded with counterfeit SUCCESS_0 or SUCCESS_6, matching checkResult. A
     * failing code is uploaded as ReadFail only when its id prefix differs from the last failed
     * one, so repeated reads of the same failing code send one upload.
     */
    private void handleCheck(Product pd, boolean checkHead) {

        if (isCheckPassed(pd.checkResult, checkHead)) {
            Mylog.e(TAG, "鉴伪成功, 上传");
            if (null == pd) {
                pd = new Product();
            }
            pd.result = Product.ResultType.Normal.name();
            if (pd.checkResult.equals(Product.CheckResult.SUCCESS_0.value)) {
                pd.counterfeit = Product.CheckResult.SUCCESS_0.value;
            } else {
                pd.counterfeit = Product.CheckResult.SUCCESS_6.value;
            }
            upload(pd);

        } else {
            currentCode = extractId(pd.id);
            if (null != lastFailedCode && currentCode.equals(lastFailedCode)) {
                Mylog.e(TAG, "鉴伪失败, 不上传");
            } else {
                Mylog.e(TAG, "鉴伪失败, 上传");
                lastFailedCode = currentCode;
                if (null == pd) {
                    pd = new Product();
                }
                pd.result = Product.ResultType.ReadFail.name();
                pd.counterfeit = Product.CheckResult.FAIL.value;
                upload(pd);
            }
            clearFrames();
        }
    }

    /**
     * Returns the text before the first '.', the whole id when it has no '.', and null for a null
     * id.
     */
    private static String extractId(String id) {
        String[] parts;
        String result = null;
        if (null != id) {
            parts = id.split("\\.");
            if (parts.length > 0) {
                result = parts[0];
            }
        }
        return result;
    }

    /**
     * checkResult must be non-null. With checkHead only SUCCESS_0 passes; otherwise SUCCESS_0 or
     * SUCCESS_6 passes.
     */
    private boolean isCheckPassed(String checkResult, boolean checkHead) {
        if (checkHead) {
            return checkResult.equals(Product.CheckResult.SUCCESS_0.value);
        } else {
            return (checkResult.equals(Product.CheckResult.SUCCESS_0.value) || checkResult.equals(Product.CheckResult.SUCCESS_6.value));
        }
    }

    /**
     * Fills the location and key fields from Constants, then uploads at most once per
     * uploadIntervalMillis; every path ends by releasing the frame slot.
     */
    private synchronized void upload(Product pd) {
        if (null == pd.id || pd.id.length() <= 0) {
            clearFrames();
            return;
        }
        pd.location_x = Constants.longitude + "";
        pd.location_y = Constants.latitude + "";
        pd.location_adr = Constants.address;
        pd.suntechkey = Constants.suntehckey;
        long now = System.currentTimeMillis();
        // E.g. after an attempt at t = 5000 ms, a call at 5800 is skipped while one at 6001 goes
        // through. The time is recorded only when the interval has passed.
        if ((now - lastUploadTime) > uploadIntervalMillis) {
            // uploadingIds is emptied right after the call, so here it holds an id only while
            // uploadProduct runs.
            if (uploadingIds.size() == 0) {
                uploadingIds.add(pd.id);
                NetWorkManager.uploadProduct(pd, modeError);
                modeError = false;
                clearUploadingIds();
            }
            lastUploadTime = now;
        }
        clearFrames();
    }


}
