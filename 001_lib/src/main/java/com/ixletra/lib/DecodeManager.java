package com.ixletra.lib;

import com.priberio.sdk.common.Constants;

public class DecodeManager
{
	private final String tag = DecodeManager.class.getSimpleName();

	static {
		System.loadLibrary("Decorde");
	}
	
	/**
	 * synchronized, so only one native decode runs at a time on this instance.
	 */
	public synchronized native String stringFromJNI(int flag,int mode,int maxsize,int width,byte[] image);

	
	
	/**
	 * Process the image data
	 * @param data Image data
	 * @param bSquare   Image shape Square (W and H are equal)
	 * @param width width of the camera frame the data was cropped from
	 * @param scanCodeType scan code type (0 query, 1 check), appended to the result after a "-"
	 * @return decoded string with the suffix, or null
	 */
	public synchronized String decodeWithSuffix(byte[] data, boolean bSquare,int width,int scanCodeType) {
		String suffixCode = null;
		try
		{ 
			// A null result leaves the return value null, with no suffix appended.
			suffixCode = stringFromJNI(bSquare?1:0,Constants.THRESHOLD,Constants.MAX_SIZE,width,data);
			if(null != suffixCode)
			{
				// For example, result "123" with scanCodeType 1 becomes "123-1".
				suffixCode = suffixCode +"-" + scanCodeType;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return suffixCode;
	}

	
	
}
