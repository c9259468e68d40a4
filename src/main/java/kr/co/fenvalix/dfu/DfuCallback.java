/*
 * Receives status changes with a position, and errors with codes and a message.
 */
package kr.co.fenvalix.dfu;

public interface DfuCallback {

  void onStatus(final DfuStatus status, final int position);
  void onError(final DfuStatus status, final int error, final int deviceerror, final String message);
}
