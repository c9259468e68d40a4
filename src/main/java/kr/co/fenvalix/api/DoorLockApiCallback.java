/*
 * Hooks for outgoing writes with a timeout, command results, log status and progress counts.
 */
package kr.co.fenvalix.api;

public interface DoorLockApiCallback {
  abstract void writeData(final byte[] msg, long timeout);
  abstract void onResult(byte[] command, byte[] status);
  abstract void onLogStatus(byte[] status);
  abstract void onProgress(int direction, int total, int progress);
}
