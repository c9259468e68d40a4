/*
 * Runs Bluetooth LE scans through the platform scanner API and hands each result to the base
 * scanner's handleScanResult. The scanner object is fetched lazily, and start and stop do nothing
 * while the adapter is not on. Scans use no filters and low-latency mode, so every advertising
 * device is reported as fast as the platform allows.
 */
package kr.co.fenvalix.doorlock.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build.VERSION_CODES;

import java.util.List;

import kr.co.fenvalix.doorlock.L;

@TargetApi(VERSION_CODES.LOLLIPOP)
public final class LollipopScanner extends BaseScanner{
    private ScanSettings scanSettings; // for lollipop
    private BluetoothLeScanner leScanner;
    private ScanResultCallback scanCallback;

    LollipopScanner(CookieService service, BluetoothAdapter adapter) {
        super(service,adapter);
        L.d(L.V.B, "BluetoothScannerLollipop() this = " + this);

        scanCallback = new ScanResultCallback();
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettings = scanSettingsBuilder.build();
    }

    @Override public final void startScan() {
        if (isBluetoothReady()) {
            leScanner.startScan(null, scanSettings, scanCallback);
        }
    }

    @Override public final void stopScan() {
        if(isBluetoothReady()) {
            // Passes the same callback instance that was used to start, which is how the platform
            // identifies the scan to stop.
            leScanner.stopScan(scanCallback);
        }
    }

    /**
     * Returns true only in STATE_ON. The scanner is obtained the first time the adapter is on and
     * cached for later calls.
     */
    private boolean isBluetoothReady() {
        boolean ret = false;
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            if(leScanner == null) {
                leScanner = adapter.getBluetoothLeScanner();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Forwards each single result's device, RSSI and raw scan record bytes to the outer scanner;
     * batch results and scan failures are only logged, not forwarded.
     */
    final class ScanResultCallback extends ScanCallback {
        private LollipopScanner owner;

        private ScanResultCallback()                           { owner = LollipopScanner.this; }
        @Override public final void    onScanResult(int callbackType, ScanResult result)         {
            owner.handleScanResult(
                    result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()
            );
        }
        @Override public final void    onBatchScanResults(List<ScanResult> results)              {
            super.onBatchScanResults(results);
            L.d(L.V.S, "onBatchScanResults = " + results.size());
        }
        @Override public final void    onScanFailed(int errorCode)                               {
            super.onScanFailed(errorCode);
            L.e(L.V.S, "onScanFailed = " + errorCode);
        }
    }

}
