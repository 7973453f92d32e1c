/*
 * Global, mutable settings shared as public statics by the camera, network and test code.
 * ScanTestSupport.resetSdk puts the ones the tests change back to these starting values after each
 * test.
 */
package com.priberio.sdk.common;

import android.content.Context;
import android.os.Build;

/**
 * Values shared by the SDK's classes. The camera classes switch the decode and scan types, the
 * intervals and the zoom; the integrating app sets mContext, the location, the SDK key and, where
 * it runs against another server, serverUrl.
 */
public class Constants
{
	/** 0 = the maker's product code, 1 = QR code or barcode. */
	public static int DECODE_TYPE = 0;

	/** 0 = query, 1 = check. */
	public static int SCANCODE_TYPE = 0;

	// Product code (SBAR) and QR code (ZBAR) settings; zooms are ratios x100, as in
	// Camera.Parameters.getZoomRatios().
	public static long SBAR_AUTOFOCUS_INTERVAL_MS = 2000;
	/**
	 * ScanJobsTest expects the zoom index to become this ratio's position in the camera's zoom
	 * ratios: 2 for 100,150,200,250, and 0 when 200 is missing, as with 100,120,150.
	 */
	public static int SBAR_CAMERA_ZOOM = 200;
	public static long ZBAR_AUTOFOCUS_INTERVAL_MS = 3000;
	public static int ZBAR_CAMERA_ZOOM = 100;

	// The active values, as CameraManager.setDecodeType(0) sets them.
	public static long AUTOFOCUS_INTERVAL_MS = SBAR_AUTOFOCUS_INTERVAL_MS;
	/**
	 * After stopScan, ScanJobsTest idles the main looper for twice this interval before it feeds
	 * any frames.
	 */
	public static long PREVIEW_GET_NEXTFRAME_MS = 100;
	public static int CURRENT_CAMERA_ZOOM = SBAR_CAMERA_ZOOM;

	/** Whether the latest auto focus succeeded; frames are only decoded while it is true. */
	public static boolean CAMERA_AUFO_IS_SUCCESS = false;

	/** Side of the square cropped from the frame centre for the product-code decoder. */
	public static int picturedesWidth = 400;
	/** The square canvas that a smaller frame's crop is pasted on. */
	public static int previewdesWidth = 400;
	public static int previewdesHeight = 400;

	public static int THRESHOLD = 100;
	/** Check mode: a spacing below MIN_SIZE is an original, above it a copy. */
	public static int MIN_SIZE = 10;
	public static int MAX_SIZE = 30;

	/** Set by the integrating app; while null the network is not checked. */
	public static Context mContext = null;
	public static double longitude = 0;
	public static double latitude = 0;
	public static String address = "";
	/** The SDK key, given by the integrating app. */
	public static String suntehckey = null;

	/**
	 * Read once, when the class loads, from the device's build properties.
	 */
	public static String brand = Build.BRAND;
	public static String model = Build.MODEL;
	public static String osVersion = Build.VERSION.RELEASE;
	public static String ostype = "android";
	public static String imei = "";

	/** The vendor server's base address. */
	public static String serverUrl = "https://api.codevendor.example";
}
