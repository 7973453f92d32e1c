/*
 * A plain data holder with public fields that are filled one by one and sent as strings in the
 * upload form. Only scanMode is numeric; it is turned into a string when the form is built.
 */
package com.priberio.sdk.pojo;

/**
 * One scanned product code, as CameraPreviewCallback reads it and NetWorkManager uploads it.
 */
public class Product
{
	public String id;
	/** 0 = query, 1 = check: the scan mode the code was read in. */
	public int scanMode;
	public String scanType;
	public String checkResult;
	public String spacing;
	public String quality;
	public String result;
	public String counterfeit;
	public String location_x;
	public String location_y;
	public String location_adr;
	public String suntechkey;

	public enum ScanType
	{
		SCAN(0);

		public final Integer value;

		ScanType(Integer value)
		{
			this.value = value;
		}
	}

	public enum ResultType
	{
		Normal, ReadFail
	}

	public enum CheckResult
	{
		SUCCESS_0("0"), SUCCESS_6("6"), FAIL("1");

		public final String value;

		CheckResult(String value)
		{
			this.value = value;
		}
	}
}
