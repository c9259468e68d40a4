/*
 * Finds a device by address and name, takes a callback, checks a file path, and stops.
 */
package kr.co.fenvalix.dfu;

public interface DfuApi {

  boolean find(final String address, final String name);
  void callback(final DfuCallback callback);
  DfuValidation isValid(final String path);
  boolean stop();
}
