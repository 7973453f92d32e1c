/*
 * Turns a scanned Product into an upload form and sends the outcome to ScanManager's listeners.
 * Because the callback runs where HttpDataAsynHelper runs it, the listeners are called on the
 * SDK's worker thread once the upload finishes.
 */
package com.priberio.sdk.network;

import android.os.Bundle;

import com.priberio.sdk.ScanManager;
import com.priberio.sdk.pojo.Product;

import java.util.LinkedHashMap;
import java.util.Map;

public class NetWorkManager
{
	/**
	 * Posts the product's fields to the vendor server, which answers with the address of the
	 * product's page. Listeners get 0 with that address, or 10001 with it when the code was read
	 * in the wrong scan mode; -1 when the upload fails.
	 */
	public static void uploadProduct(Product pd, final boolean modeError)
	{
		// Null fields are dropped from the form by HttpDataAsynHelper, so a field left unset is
		// absent rather than sent empty.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("id", pd.id);
		params.put("scanMode", String.valueOf(pd.scanMode));
		params.put("scanType", pd.scanType);
		params.put("checkResult", pd.checkResult);
		params.put("spacing", pd.spacing);
		params.put("quality", pd.quality);
		params.put("result", pd.result);
		params.put("counterfeit", pd.counterfeit);
		params.put("location_x", pd.location_x);
		params.put("location_y", pd.location_y);
		params.put("location_adr", pd.location_adr);
		params.put("suntechkey", pd.suntechkey);
		HttpDataAsynHelper.post("/product/upload", params, new HttpDataAsynHelper.Callback() {
			@Override
			public void onResult(String datas) {
				// The server's body is passed on unchanged, so listeners receive the page address
				// as the result text.
				ScanManager.getInstance().fireListeners(modeError ? 10001 : 0, datas);
			}

			@Override
			public void onSuccess(Bundle bundle) {
			}

			@Override
			public void onError(Exception e) {
				// The exception's detail is not passed on; listeners see -1 with an empty string.
				ScanManager.getInstance().fireListeners(-1, "");
			}
		});
	}
}
