/*
 * Stand-in for the ZXing Barcode Scanner screen (com.google.zxing.client.android.CaptureActivity),
 * which is part of the ZXing app, not of a library on a Maven registry. The camera is a device this
 * build does not drive: the screen scans nothing itself. It finishes at once, with RESULT_OK and the
 * String extra "qrcode" when it has a code to return (see {@link #sCodeToReturn}), and with
 * RESULT_CANCELED otherwise. Callers: BaseStoreActivity.startScanActivity (request codes 57 and 64),
 * result read in BookStoreActivity.onActivityResult.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Barcode/ISBN scan screen. Returns {@link #sCodeToReturn} as if it had been scanned.
 */
public class CaptureActivity extends Activity {

	/** Result extra holding the scanned code. */
	public static final String EXTRA_QRCODE = "qrcode";

	/**
	 * For tests (and device set-ups without a scanner): the code the next scans return. While it is
	 * null every scan ends with RESULT_CANCELED.
	 */
	public static String sCodeToReturn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String code = sCodeToReturn;
		if (code != null) {
			Intent data = new Intent();
			data.putExtra(EXTRA_QRCODE, code);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
