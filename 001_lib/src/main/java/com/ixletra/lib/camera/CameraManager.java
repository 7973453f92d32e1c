package com.ixletra.lib.camera;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;

import com.priberio.sdk.common.Constants;
import com.priberio.sdk.common.annotation.NotProguard;

public class CameraManager
{
	private Camera mCamera = null; // Camera
	private CameraAutoFocusCallBack mAutoFocusCallBack = null; // Auto focus
																// callback
	private CameraPreviewCallback mPreviewCallBack = null; // Preview images to
															// get the callback
	private CameraConfigManager mCameraConfigManager = null;// Configure the
															// relevant
															// settings

	private CameraHandler mCameraHandler = null;

	private static CameraManager mInstance = null;
	private String TAG;
	private int decodeType = 0;

	private int scanCodeType = 0;

	public CameraManager()
	{
		TAG = this.getClass().getSimpleName();

		init();
	}

	/**
	 * Created on first call. destroy() clears it, so the next call builds a fresh instance with a
	 * new handler and callbacks.
	 */
	public static CameraManager getInstance()
	{
		if (null == mInstance)
		{
			mInstance = new CameraManager();
		}
		return mInstance;
	}

	/**
	 * init instance
	 */
	public void init()
	{
		mCameraConfigManager = new CameraConfigManager();
		mCameraHandler = new CameraHandler();
		mAutoFocusCallBack = new CameraAutoFocusCallBack(mCameraHandler);
		mPreviewCallBack = new CameraPreviewCallback();
	}

	/**
	 * The camera is left open here. closeDriver needs mCameraHandler to remove pending messages,
	 * so it must run before this nulls the handler.
	 */
	public void destroy()
	{
		mCameraConfigManager = null;
		mCameraHandler = null;
		mAutoFocusCallBack = null;
		mPreviewCallBack = null;
		mInstance = null;
	}

	/**
	 * open the camera and init other instance
	 * 
	 * @param surfaceHolder
	 */
	@NotProguard
	public void openDriver(SurfaceHolder surfaceHolder)
	{
		// Releases any camera still open and drops queued focus and frame messages, so reopening
		// never leaves two loops running.
		closeDriver();
		try
		{
			// open the camera
			if (null == mCamera)
			{
				mCamera = Camera.open(0);
			}

			if (null != mCamera)
			{
				// The display and parameters are set before startPreview. The frame and focus
				// callbacks are registered only once the preview is running.
				mCamera.setPreviewDisplay(surfaceHolder); // 设置预览的Display

				initCameraConfig(); // Initialize the camera configuration

				mCamera.startPreview();

				// start preview and autoFocus call backs

				registerPreviewCallBack();

				registerAutoFocusCallBack();

			}
		} catch (Exception e)
		{
			e.printStackTrace();
			closeDriver();
		}
	}

	/**
	 * camera desroy stop preview and set null instance
	 */
	@NotProguard
	public void closeDriver()
	{
		if (null != mCamera)
		{
			try
			{

				// stop callBack
				mCamera.setOneShotPreviewCallback(null);
				mCamera.autoFocus(null);
				mCamera.stopPreview();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				mCamera.release();
				mCamera = null;
			}
		}

		/*****
		 * stop Handler
		 */
		if (null != mCameraHandler)
		{
			// Removing both message types stops the frame and focus loops.
			mCameraHandler.removeMessages(1);
			// Control focus frequency
			mCameraHandler.removeMessages(0);
		}
	}

	/**
	 * focus camera
	 */
	public void registerAutoFocusCallBack()
	{

		// must camera is open
		if (null == mCamera)
		{
			return;
		}
		// Cleared before each request; the callback then stores the new result.
		Constants.CAMERA_AUFO_IS_SUCCESS = false;
		try
		{
			mCamera.autoFocus(mAutoFocusCallBack);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if (null != mCameraHandler)
		{
			// Control focus frequency
			mCameraHandler.sendEmptyMessageDelayed(0, Constants.AUTOFOCUS_INTERVAL_MS);
		}
	}

	/**
	 * Unregister the auto focus callback
	 */
	public void unRegisterAutoFocusCallBack()
	{
		// must camera is open
		if (null != mCamera)
		{
			mCamera.autoFocus(null);
			mCameraHandler.removeMessages(0);
		}
	}

	/**
	 * request the next preview frame
	 */
	public void registerPreviewCallBack()
	{

		// must camera is open
		if (null == mCamera)
		{
			return;
		}

		// A one-shot callback fires for a single frame only. Message 1 re-arms it after
		// PREVIEW_GET_NEXTFRAME_MS, which limits how often frames are delivered.
		mCamera.setOneShotPreviewCallback(mPreviewCallBack);

		// Get the next preview frame after a delay
		if (null != mCameraHandler)
		{
			mCameraHandler.sendEmptyMessageDelayed(1, Constants.PREVIEW_GET_NEXTFRAME_MS);
		}

	}

	/**
	 * Unregister the preview callback
	 */
	public void unRegisterPreviewCallBack()
	{
		// must camera is open
		if (null != mCamera)
		{
			// 停止图片缓存
			if (null != mPreviewCallBack)
			{
				mPreviewCallBack.reset();
			}

			mCamera.setOneShotPreviewCallback(null);
			mCameraHandler.removeMessages(1);
		}
	}

	/**
	 * open flashlight
	 */
	@NotProguard
	public void openLight()
	{

		try
		{
			// Flashlight open
			if (null != mCamera)
			{
				Camera.Parameters parameter = mCamera.getParameters();
				parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameter);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * off flashlight
	 */
	@NotProguard
	public void offLight()
	{
		try
		{
			// Flashlight off
			if (null != mCamera)
			{
				Camera.Parameters parameter = mCamera.getParameters();
				parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameter);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Initialization relevant configuration camera
	 */
	public void initCameraConfig()
	{
		if (null != mCamera && null != mCameraConfigManager)
		{
			mCameraConfigManager.initFromCamera(mCamera);
		}
	}

	/**
	 * get preview size
	 */
	public Size getCameraPreviewSize()
	{

		return mCameraConfigManager.getPreviewSize();
	}

	@NotProguard
	public void setDecodeType(int decodeType)
	{
		this.decodeType = decodeType;

		// set constants
		Constants.DECODE_TYPE = decodeType;

		if (decodeType == 0)
		{
			// Type 0 uses the SBAR interval and zoom with a 100 ms frame interval. Any other value
			// uses the ZBAR ones with 500 ms.
			Constants.AUTOFOCUS_INTERVAL_MS = Constants.SBAR_AUTOFOCUS_INTERVAL_MS;
			Constants.PREVIEW_GET_NEXTFRAME_MS = 100;
			Constants.CURRENT_CAMERA_ZOOM = Constants.SBAR_CAMERA_ZOOM;
		}
		else
		{
			Constants.AUTOFOCUS_INTERVAL_MS = Constants.ZBAR_AUTOFOCUS_INTERVAL_MS;
			Constants.PREVIEW_GET_NEXTFRAME_MS = 500;
			Constants.CURRENT_CAMERA_ZOOM = Constants.ZBAR_CAMERA_ZOOM;
		}

		// Reapplies camera parameters so the new zoom takes effect if the camera is open. The new
		// intervals apply from the next re-post.
		initCameraConfig();

	}

	public int getDecodeType()
	{
		return this.decodeType;
	}

	@NotProguard
	public void setScanCodeType(int scanCodeType)
	{
		this.scanCodeType = scanCodeType;

		// set constants
		Constants.SCANCODE_TYPE = scanCodeType;
	}

	public int getScanCodeType()
	{
		return this.scanCodeType;
	}

	/****
	 * change AutofocusInterval
	 * 
	 * @param autofocusIntervalms
	 */
	public void changeAutoFocusIntervalms(long autofocusIntervalms)
	{
		// Overwrites both the SBAR default and the active interval, so the value survives a later
		// setDecodeType(0). An already queued focus message keeps its old delay.
		Constants.SBAR_AUTOFOCUS_INTERVAL_MS = autofocusIntervalms;
		Constants.AUTOFOCUS_INTERVAL_MS = autofocusIntervalms;
	}

}
