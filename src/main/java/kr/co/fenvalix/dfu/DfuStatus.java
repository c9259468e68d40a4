/*
 * Stages passed to DfuCallback, from connecting through progress to completed, aborted or error.
 */
package kr.co.fenvalix.dfu;

public enum DfuStatus {
  CONNECTING,
  CONNECTED,
  PROCESS_STARTING,
  PROCESS_STARTED,
  ENABLE_DFU_MODE,
  VALIDATING,
  PROGRESS,
  DISCONNECTING,
  DISCONNECTED,
  COMPLETED,
  ABORTED,
  ERROR,
  MAIN
}
