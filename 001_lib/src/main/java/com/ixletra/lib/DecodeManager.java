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
	 * @param codeType Code rescognition type
	 * @param suffixCodeType value appended to the result after a "-"
	 * @return decoded string with the suffix, or null
	 */
	public synchronized String decodeWithSuffix(byte[] data, boolean bSquare,int codeType,int suffixCodeType) {
		String suffixCode = null;
		try
		{ 
			int SQUARE = bSquare?1:0;
			// A null result leaves the return value null, with no suffix appended.
			suffixCode = stringFromJNI(SQUARE,Constants.THRESHOLD,Constants.MAX_SIZE,codeType,data);
			if(null != suffixCode)
			{
				// For example, result "123" with suffixCodeType 5 becomes "123-5".
				suffixCode = suffixCode +"-" + suffixCodeType;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return suffixCode;
	}

	
	
}
