/*
 * Parses Bluetooth LE advertisements and passes each door lock found to the CookieService;
 * subclasses decide how scanning starts and stops, and they feed results into handleScanResult.
 * Unnamed devices are dropped. onFind runs for every named door lock, but a user id and two counts
 * are set only when the record holds the matching 26-byte structure.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import kr.co.fenvalix.doorlock.entity.BleDevice;

/**
 * Bluetooth LE 단말 검색 수행
 */
abstract class BaseScanner {

    private CookieService cookieService;
    protected BluetoothAdapter adapter;

    BaseScanner(CookieService cookieService, BluetoothAdapter adapter) {
        this.cookieService = cookieService;
        this.adapter = adapter;
    }

    protected final void handleScanResult(@NonNull BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (TextUtils.isEmpty(device.getName())) return;
        BleDevice bleDevice = new BleDevice(device, rssi);
        if (bleDevice.isDoorLock()) {
            byte[] d = scanRecord;
            int i = 0;
            while (i < d.length) {
                // i rests on a length byte that counts the type byte plus the data, so i += len
                // then i++ reaches the next length byte: len 2 at index 0 moves i to 3.
                int len = d[i] & 0xFF;
                if (len == 0 || (i + 1) >= d.length) {
                    break;
                } else if ((d[i + 1] & 0xff) != 0x16) {
                    // 4C 00 02 15 userid[16] counts[4]
                    int start = i;
                    i += len;
                    // start + 25 < length keeps every index below in range. The walk stops after
                    // the first 26-byte structure even if its four leading bytes don't match.
                    // Counts are big-endian: bytes 01 2C give 300.
                    if (len == 0x1a && start + 25 < d.length) {
                        if ((d[start + 2] & 0xFF) == 0x4C && (d[start + 3] & 0xFF) == 0x00 && (d[start + 4] & 0xFF) == 0x02 && (d[start + 5] & 0xFF) == 0x15) {
                            StringBuilder userId = new StringBuilder();
                            for (int k = start + 6; k < start + 6 + 16; k++) {
                                userId.append(String.format("%02x", d[k] & 0xFF));
                            }

                            bleDevice.setUserId(userId.toString());
                            bleDevice.setCounts(
                                    ((d[start + 22] & 0xFF) << 8) + (d[start + 23] & 0xFF),
                                    ((d[start + 24] & 0xFF) << 8) + (d[start + 25] & 0xFF));
                        }
                        break;
                    }
                } else {
                    // A service-data structure is skipped whole.
                    i += len;
                }
                i++;
            }
            cookieService.onFind(bleDevice);
        } else {
            try {
                //noinspection BusyWait
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    abstract void startScan();
    abstract void stopScan();
}
