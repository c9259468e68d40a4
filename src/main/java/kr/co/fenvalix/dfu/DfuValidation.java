/*
 * Results of DfuApi.isValid: success, or which check the file failed.
 */
package kr.co.fenvalix.dfu;

public enum DfuValidation {
  SUCCESS,
  INVALID_FILE,
  INVALID_DUPLICATE,
  INVALID_MANIFEST,
  INVALID_TYPE,
  INVALID_VERSION
}
