/*
 * Callback that hands a ZXing decode Result to its implementer through onScanResult.
 */
package app.callback;

import com.google.zxing.Result;

public interface ScanResultListener {
    void onScanResult(Result rawResult);
}
