package com.ixletra.lib.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;

import com.priberio.sdk.common.Constants;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

/**
 * FileName: CameraConfigManager.java Description: Configure the relevant
 * settings class
 */
public class CameraConfigManager
{
	private static final String tag = CameraConfigManager.class.getSimpleName();

	private static final Pattern commaPattern = Pattern.compile(",");

	// preview image size
	private Size previewSize = null;

	/**
	 * Initialization settings when reading configuration from the camera
	 */
	public void initFromCamera(Camera camera)
	{
		if (null == camera)
		{
			return;
		}

		Camera.Parameters parameters = camera.getParameters();

		// init the camera configuration
		setCameraParameters(camera);

		// set the right side screen
		setOrientation(parameters, camera);

	}

	/**
	 * setCameraParameters camera setting
	 * 
	 * @param camera
	 */
	void setCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// Preview frames are delivered in this format.
		parameters.setPreviewFormat(ImageFormat.NV21);

		// set the preview size
		previewSize = findPreviewSize(parameters);

		// getOptimalSize must return a size, because its width and height are read directly here.
		parameters.setPreviewSize(previewSize.width, previewSize.height);

		// set the flash
		setFlashParameters(parameters);

		// set the zoom of the camera
		setZoomParameters(parameters);

		// Nothing above takes effect until this call. The flash and zoom helpers only edit this
		// local Parameters object.
		camera.setParameters(parameters);
	}

	/**
	 * Getting the size of the preview image
	 * 
	 * @return
	 */
	public Size getPreviewSize() {
		return this.previewSize;
	}

	/**
	 * Get the best supported size
	 * 
	 * @param parameters
	 * @return
	 */
	private Size findPreviewSize(Camera.Parameters parameters) {

		List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

		return CameraUtils.getInstance().getOptimalSize(supportedPreviewSizes, 1900);
	}

	/**
	 * flash setting
	 * 
	 * @param parameters
	 */
	private void setFlashParameters(Camera.Parameters parameters)
	{
		// One model on API level 3 gets flash-value 1 and every other device gets 2. The flash
		// mode is forced off either way.
		if (Build.MODEL.contains("Behold II") && Build.VERSION.SDK_INT == Build.VERSION_CODES.CUPCAKE) {
			parameters.set("flash-value", 1);
		} else {
			parameters.set("flash-value", 2);
		}

		parameters.set("flash-mode", "off");
	}

	/**
	 * zoom setting
	 * 
	 * @param parameters
	 */
	private void setZoomParameters(Camera.Parameters parameters)
	{
		String maxZoom = parameters.get("max-zoom");
		String motZoomValues = parameters.get("mot-zoom-values");

		// Zoom is set only when the camera reports one of these keys. Otherwise the zoom parameter
		// is left untouched.
		if (null == maxZoom && null == motZoomValues)
		{
			return;
		}

		List<Integer> zoomRatios = parameters.getZoomRatios();
		int zoomIndex = findZoomIndex(zoomRatios, Constants.CURRENT_CAMERA_ZOOM);

		// The "zoom" key takes an index into the ratio list, not a ratio.
		parameters.set("zoom", String.valueOf(zoomIndex));

	}

	/**
	 * Find the best inside the camera support zoom value
	 */
	private int findZoomIndex(List<Integer> ratios, int setZoom)
	{
		// If the list is empty or every ratio is below setZoom, index 0 is returned. With ratios
		// [100,150,200], setZoom 150 gives 1 and setZoom 300 gives 0.
		int zoomIndex = 0;
		// Find the first index whose ratio is not less than setZoom
		for (int i = 0; i < ratios.size(); i++)
		{
			Integer zoom = ratios.get(i);
			if (zoom >= setZoom)
			{
				zoomIndex = i;
				break;
			}
		}

		return zoomIndex;
	}

	/**
	 * Set the screen orientation
	 * 
	 * @param parameters
	 * @param camera
	 */
	private void setOrientation(Camera.Parameters parameters, Camera camera)
	{
		// setDisplayOrientation exists from API level 8. It is called through reflection, and
		// older levels only get the rotation parameter.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
		{
			invokeSetDisplayOrientation(camera, 90);
		} else
		{
			parameters.setRotation(90);
		}

	}

	private void invokeSetDisplayOrientation(Camera camera, int angle)
	{
		Method setDisplayOrientation;
		try
		{
			setDisplayOrientation = camera.getClass().getMethod("setDisplayOrientation", int.class);
			if (setDisplayOrientation != null)
				setDisplayOrientation.invoke(camera, angle);
		} catch (Exception e)
		{
			// Reflection failures are logged and ignored, and the preview keeps its default
			// orientation.
			Log.e("Came_e", "\u56fe\u50cf\u51fa\u9519");
		}
	}

}
