/*
 * Runs Bluetooth LE scans through the adapter's older startLeScan/stopLeScan calls and passes each
 * result straight to the shared parsing in BaseScanner.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import kr.co.fenvalix.doorlock.L;

final class BluetoothScannerCompat extends BaseScanner {

    private BluetoothAdapter.LeScanCallback leScanCallback;

    BluetoothScannerCompat(CookieService cookieService, BluetoothAdapter adapter) {
        super(cookieService, adapter);
        L.d(L.V.B, "BluetoothScannerCompat() this = " + this);
        // One callback is built here and reused, because stopLeScan stops only the scan started
        // with that same callback object.
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                handleScanResult(device, rssi, scanRecord);
            }
        };
    }

    @Override
    public final void startScan() {
        //noinspection deprecation
        adapter.startLeScan(leScanCallback);
    }

    @Override
    public final void stopScan() {
        //noinspection deprecation
        adapter.stopLeScan(leScanCallback);
    }

}
