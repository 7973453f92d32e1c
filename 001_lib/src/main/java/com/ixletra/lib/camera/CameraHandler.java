package com.ixletra.lib.camera;

import android.os.Handler;
import android.os.Message;

/**
 * FileName: CameraHandler.java Description: Camera related processing
 */
public class CameraHandler extends Handler
{
	public void handleMessage(Message msg)
	{
		// 0 reruns autofocus and 1 requests the next frame. Each one re-posts its own message,
		// looping until closeDriver removes them.
		switch (msg.what)
		{
		case 0:
			if (null != CameraManager.getInstance())
			{
				// focus again
				CameraManager.getInstance().registerAutoFocusCallBack();
			}
			break;
		case 1:
			if (null != CameraManager.getInstance())
			{
				// Preview images to get the call back
				CameraManager.getInstance().registerPreviewCallBack();
			}

			break;

		default:
			break;
		}
	}
}
