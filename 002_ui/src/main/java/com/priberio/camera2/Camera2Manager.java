/*
 * Call order: start the background thread, open the camera, and close the camera before stopping
 * the thread, because every camera callback, focus retry and image is handled on that thread's
 * handler. Opening is asynchronous. The device arrives in onOpened, which builds the capture
 * session, and onConfigured then starts the repeating request through setLight and begins the
 * focus loop. The instance lock guards the device, session, request builder and image reader
 * against closeCamera running on another thread meanwhile, and each callback checks again for null
 * after taking the lock.
 */
package com.priberio.camera2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.ixletra.lib.camera.CameraManager;
import com.ixletra.lib.camera.CameraPreviewCallback;
import com.priberio.camera2.view.AutoFitTextureView;
import com.priberio.sdk.ScanManager;
import com.priberio.sdk.common.Constants;
import com.priberio.sdk.util.log.Mylog;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The scanning screen's camera, through android.hardware.camera2: the first back camera previews
 * on the TextureView and fills a YUV ImageReader, whose Y planes go to the lib's
 * CameraPreviewCallback while ScanManager is scanning. Auto focus is triggered again every
 * Constants.AUTOFOCUS_INTERVAL_MS.
 */
public class Camera2Manager {
    private static final String TAG = Camera2Manager.class.getSimpleName();
    /**
     * Caps the preview and ImageReader width; a wider YUV size is only used when no size fits.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static Camera2Manager mInstance = null;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader imageReader;
    private Size previewSize;
    /**
     * Kept across sessions, so a torch state chosen before the camera opens is applied in
     * onConfigured.
     */
    private boolean lightOn = false;
    /**
     * A single callback reused for every frame; it is told the frame size each time because it is
     * given no camera.
     */
    private final CameraPreviewCallback previewCallback = new CameraPreviewCallback();

    public static synchronized Camera2Manager getInstance() {
        if (null == mInstance) {
            mInstance = new Camera2Manager();
        }
        return mInstance;
    }

    public void startBackgroundThread() {
        // A second start keeps the thread and handler that are already running.
        if (null != backgroundThread) {
            return;
        }
        backgroundThread = new HandlerThread("Camera2Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (null == backgroundThread) {
            return;
        }
        // quitSafely lets messages already due run, and join waits for them, so no queued callback
        // runs after the handler fields are cleared.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the fields are still cleared below.
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Opens the first back camera with the largest YUV size no wider than MAX_PREVIEW_WIDTH and
     * starts its preview on the view once the camera is open.
     */
    public void openCamera(Activity activity, final AutoFitTextureView textureView, int width, int height) {
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first back-facing camera with a stream configuration map is used; if none
            // is found, nothing is opened and nothing is logged.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (null == facing || facing != CameraCharacteristics.LENS_FACING_BACK || null == map) {
                    continue;
                }
                previewSize = choosePreviewSize(map.getOutputSizes(ImageFormat.YUV_420_888));
                // In portrait the sensor's landscape size is swapped, so the view's aspect ratio
                // matches what is shown: 1920x1080 becomes 1080:1920.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                } else {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                }
                configureTransform(activity, textureView, width, height);
                // Two buffers, so acquireLatestImage can drop an older image. The reader's surface
                // becomes the second output of the capture session.
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
                // If startBackgroundThread has not run, the handler is null, and images arrive on
                // the calling thread's looper instead.
                imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        synchronized (Camera2Manager.this) {
                            if (null == imageReader) {
                                // closeCamera came first
                                camera.close();
                                return;
                            }
                            // Stored under the lock, so closeCamera either sees this device and
                            // closes it, or ran earlier and left imageReader null for the check
                            // above.
                            cameraDevice = camera;
                            createPreviewSession(textureView);
                        }
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        camera.close();
                        cameraDevice = null;
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        Mylog.e(TAG, "camera error " + error);
                        camera.close();
                        cameraDevice = null;
                    }
                }, backgroundHandler);
                // Returns after the first usable camera. The open request is asynchronous, so the
                // device is not open yet at this point.
                return;
            }
        } catch (CameraAccessException | SecurityException e) {
            // A SecurityException covers a missing camera permission. Either failure is only
            // logged, and listeners get no result.
            Mylog.e(TAG, "openCamera: " + e);
        }
    }

    public synchronized void closeCamera() {
        if (null != backgroundHandler) {
            // Stops the focus loop first, so it does not capture on a session that is about to
            // close.
            backgroundHandler.removeCallbacks(autoFocusRunnable);
        }
        if (null != captureSession) {
            captureSession.close();
            captureSession = null;
        }
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
        // Cleared so that setLight and the focus loop return early until a new session exists.
        previewRequestBuilder = null;
    }

    public void openLight() {
        setLight(true);
    }

    public void offLight() {
        setLight(false);
    }

    public void changeAutoFocusIntervalms(long autofocusIntervalms) {
        // Delegates to the lib's CameraManager. The focus loop here reads
        // Constants.AUTOFOCUS_INTERVAL_MS each time it reschedules.
        CameraManager.getInstance().changeAutoFocusIntervalms(autofocusIntervalms);
    }

    /**
     * Rotates and scales the preview to the display's rotation.
     */
    public void configureTransform(Activity activity, TextureView textureView, int viewWidth, int viewHeight) {
        if (null == textureView || null == previewSize) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer rectangle has width and height swapped, matching the sensor image once it is
        // turned by 90 degrees.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio wins, so the preview covers the view and the overflow is cropped: a
            // 2400x1080 view with a 1920x1080 preview gives max(1080/1080, 2400/1920) = 1.25.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this turns the preview by -90 or +90
            // degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private static Size choosePreviewSize(Size[] sizes) {
        // Starts from the first size; an empty array throws ArrayIndexOutOfBoundsException.
        Size best = sizes[0];
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (size.getWidth() <= MAX_PREVIEW_WIDTH
                    && (best.getWidth() > MAX_PREVIEW_WIDTH || area > (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best;
    }

    private void createPreviewSession(TextureView textureView) {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // Both the screen and the ImageReader receive every frame of the repeating request.
            previewRequestBuilder.addTarget(imageReader.getSurface());
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            synchronized (Camera2Manager.this) {
                                // closeCamera may have run while the session was being configured;
                                // in that case the new session is ignored.
                                if (null == cameraDevice) {
                                    return;
                                }
                                captureSession = session;
                                // Auto mode rather than continuous: the lens only moves when
                                // autoFocusRunnable sends a trigger.
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                                // Starts the repeating request with the stored torch state.
                                // setLight synchronizes on the same lock, which this thread
                                // already holds, so the nested call goes through.
                                setLight(lightOn);
                                backgroundHandler.post(autoFocusRunnable);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Mylog.e(TAG, "capture session configuration failed");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            Mylog.e(TAG, "createPreviewSession: " + e);
        }
    }

    /** Puts the torch on or off on the repeating request; a closed camera keeps it for the next session. */
    private synchronized void setLight(boolean on) {
        lightOn = on;
        if (null == captureSession || null == previewRequestBuilder) {
            return;
        }
        previewRequestBuilder.set(CaptureRequest.FLASH_MODE, on ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        try {
            // Replacing the repeating request is how a changed flash mode reaches the camera; its
            // results go to captureCallback, which updates the focus flag.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Mylog.e(TAG, "setRepeatingRequest: " + e);
        }
    }

    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (Camera2Manager.this) {
                if (null == captureSession || null == previewRequestBuilder) {
                    return;
                }
                try {
                    // A one-shot capture with TRIGGER_START starts a focus scan. The builder is
                    // then set back to IDLE, so requests built from it later by setLight do not
                    // start focus again on every frame.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                    captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                } catch (CameraAccessException | IllegalStateException e) {
                    Mylog.e(TAG, "autoFocus: " + e);
                }
                // Reschedules even after a failed capture, so focus is retried every interval
                // until closeCamera removes the callback or the session is gone.
                backgroundHandler.postDelayed(this, Constants.AUTOFOCUS_INTERVAL_MS);
            }
        }
    };

    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // A camera without auto focus reports no state: its frames are always in focus.
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            // Any other state, such as an active scan or NOT_FOCUSED_LOCKED, clears the flag, so
            // frames wait for the next successful focus.
            Constants.CAMERA_AUFO_IS_SUCCESS = null == afState
                    || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }
    };

    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Takes the newest image and drops older queued ones, so a slow consumer skips frames
            // instead of falling behind.
            Image image = reader.acquireLatestImage();
            if (null == image) {
                return;
            }
            try {
                // While scanning is stopped, the image is still acquired and closed, so the reader
                // never runs out of its two buffers.
                if (ScanManager.getInstance().isScanning()) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    // Only the Y plane is copied: the callback gets a width*height luma array,
                    // packed row by row without padding.
                    byte[] luminance = new byte[width * height];
                    for (int row = 0; row < height; row++) {
                        // The row stride may exceed the width, for example 1920 pixels in rows of
                        // 1984 bytes; positioning at each row skips that padding.
                        buffer.position(row * plane.getRowStride());
                        buffer.get(luminance, row * width, width);
                    }
                    previewCallback.setFrameSize(width, height);
                    previewCallback.onPreviewFrame(luminance, null);
                }
            } finally {
                // Closed in finally, so an exception in the copy or the callback still returns the
                // buffer to the reader.
                image.close();
            }
        }
    };
}
