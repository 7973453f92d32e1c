/*
 * A lazily created singleton that keeps the result listeners and a scanning flag, and passes the
 * code and scan types on to the lib's CameraManager. Results reach every listener through
 * fireListeners, which the upload callback calls on the SDK's worker thread. Camera2Manager reads
 * isScanning on its own background thread before it passes a frame on, which is why the flag is
 * volatile.
 */
package com.priberio.sdk;

import com.ixletra.lib.camera.CameraManager;
import com.priberio.sdk.callback.ScanListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry point for callers: the code and scan types, starting and stopping the decoding
 * of frames, and the listeners that receive the results.
 */
public class ScanManager
{
	private static ScanManager mInstance = null;

	/**
	 * Copy-on-write, so fireListeners can iterate on the worker thread while another thread
	 * registers or removes listeners, without locking and without a
	 * ConcurrentModificationException.
	 */
	private final List<ScanListener> listeners = new CopyOnWriteArrayList<>();

	private volatile boolean scanning = false;

	public static synchronized ScanManager getInstance()
	{
		if (null == mInstance)
		{
			mInstance = new ScanManager();
		}
		return mInstance;
	}

	public void registerScanListener(ScanListener listener)
	{
		// Null and duplicate listeners are ignored, so each registered listener receives every
		// result exactly once.
		if (null != listener && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void unRegisterScanListener(ScanListener listener)
	{
		listeners.remove(listener);
	}

	public void fireListeners(int code, String result)
	{
		for (ScanListener listener : listeners)
		{
			listener.onScan(code, result);
		}
	}

	/** 0 = the maker's product code, 1 = QR code or barcode. */
	public void setCodeType(int codeType)
	{
		CameraManager.getInstance().setDecodeType(codeType);
	}

	/** 0 = query, 1 = check. */
	public void setScanType(int scanType)
	{
		CameraManager.getInstance().setScanCodeType(scanType);
	}

	/**
	 * Lets frames be decoded again. The camera's frame loop is re-armed after its queued request
	 * is dropped, so it never runs twice.
	 */
	public void startScan()
	{
		scanning = true;
		CameraManager cameraManager = CameraManager.getInstance();
		cameraManager.unRegisterPreviewCallBack();
		cameraManager.registerPreviewCallBack();
	}

	public void stopScan()
	{
		scanning = false;
		CameraManager.getInstance().unRegisterPreviewCallBack();
	}

	public boolean isScanning()
	{
		return scanning;
	}
}
