/*
 * Receives the camera's auto-focus result and stores it in a shared static flag in Constants,
 * which CameraManager resets to false before each autoFocus request.
 */
package com.ixletra.lib.camera;

import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;

import com.priberio.sdk.common.Constants;
import com.priberio.sdk.util.log.Mylog;

/**
 * FileName:     CameraAutoFocusCallBack.java
 * Description:  Implement the focus callback class      
 */
public class CameraAutoFocusCallBack implements AutoFocusCallback
{
	private final String tag = CameraAutoFocusCallBack.class.getSimpleName();

	private CameraHandler handler = null;

	public CameraAutoFocusCallBack(CameraHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * records whether the last auto focus succeeded
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The flag holds only the latest attempt's outcome until the next focus request clears it.
		Constants.CAMERA_AUFO_IS_SUCCESS = success;
		Mylog.e(tag, "---------------------------onAutoFocus-------------------------------");
	}

}
