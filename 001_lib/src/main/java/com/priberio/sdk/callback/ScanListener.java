/*
 * ScanManager.fireListeners calls this synchronously, on the thread that produced the result.
 */
package com.priberio.sdk.callback;

/**
 * Receives scan results: 0 with the address of the uploaded product's page, 1 with a QR code's or
 * barcode's text, or an error code.
 */
public interface ScanListener
{
	void onScan(int type, String result);
}
