/*
 * Callbacks through which the service reports found devices, the end of a scan, connection
 * changes, data written and read, adapter and screen state, and real-time status results.
 */
package kr.co.fenvalix.doorlock.service;

import kr.co.fenvalix.doorlock.entity.BleDevice;
import kr.co.fenvalix.doorlock.entity.ControlResult;

// 이벤트 전파
public interface BleEventListener {
    void onFind(BleDevice bd);
    void onStopScan();

    void onConnected(String mac, String name);
    void onDisconnected(String mac, int reason);

    void onWriteData(String mac, byte[] cmd);
    void onReadData(String mac, byte[] data);

    void onBluetoothStateChanged(boolean enabled);
    void onScreen(boolean on);

    void onRealTimeStatus(ControlResult result);
}
