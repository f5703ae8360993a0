// Stand-in for the scan kit's ScanUtil (the kit is not served by any registry here, and the
// scanner is a camera device). It only opens the scan screen for a result; whoever answers that
// intent puts an HmsScan under "SCAN_RESULT".
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {
    public static final String ACTION_SCAN = "com.huawei.hms.hmsscankit.SCAN";

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        // This stub only sends an implicit ACTION_SCAN intent that some other activity must
        // answer, and returns a fixed 0; the scan kit opens its own camera scanning screen.
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("scanTypes", options == null ? 0 : options.scanTypes);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }
}
