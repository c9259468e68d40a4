/*
 * Exposes the native DoorLock library to Java and adds hex conversion helpers that other classes
 * use for logging. initialize must run first, because it loads the library that every native
 * method here binds to. Command methods take a callback as a plain Object, return nothing and
 * forward their arguments to native code. Key methods instead return a String straight away.
 * setupcardwrite is the only native entry given a Java wrapper, which turns sparse key positions
 * into a bit mask before the call.
 */
package kr.co.fenvalix.api;

import android.util.SparseBooleanArray;

public class DoorLockApi {

  private final static char[] HexCharArray = "0123456789ABCDEF".toCharArray();


  public static String byteToHexString( byte value ) {
    char[] hexChar = new char[2];
    // Masking to 0..255 keeps negative bytes from indexing below zero: -1 becomes 255, whose
    // halves 15 and 15 give "FF".
    int v = value & 0xFF;
    hexChar[0] = HexCharArray[v >>> 4];
    hexChar[1] = HexCharArray[v & 0x0F];

    return new String(hexChar);
  }

  public static String byteToHexString( final byte[] value ) {
    if (value == null)
      return null;

    // Two characters per byte, since length shifted left by one is length*2; an empty array gives
    // an empty string, while null gives null.
    char[] hexChar = new char[value.length << 1];
    for ( int i = 0; i < value.length; i++ ) {
      int v = value[i] & 0xFF;
      hexChar[i << 1] = HexCharArray[v >>> 4];
      hexChar[(i << 1) + 1] = HexCharArray[v & 0x0F];
    }

    return new String(hexChar);
  }

  public static byte[] hexStringToByteArray(String s) {
      // Null or empty input gives null, not an empty array; each pair of characters becomes one
      // byte, so with an odd length the final character is ignored.
      if (s == null || s.length() == 0)
        return null;

      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < b.length; i++) {
          int index = i * 2;
          // A non-hex pair throws NumberFormatException; "FF" parses to 255 and the byte cast
          // stores it as -1.
          int v = Integer.parseInt(s.substring(index, index + 2), 16);
          b[i] = (byte) v;
      }
      return b;
  }

  
  /**
   * Must be called once before any native method below; until the library is loaded, those calls
   * throw UnsatisfiedLinkError.
   */
  public static void initialize() {
    System.loadLibrary("DoorLock");
  }
  /**
   * Everything from here on is implemented in the loaded library; the Java side only passes the
   * arguments through.
   */
  public static native void use(Object callback, int nDidLength, String pDeviceId, String pEncodeKey, short wKeyStatus, String pDate);
  public static native void useguest(Object callback, String pEncodeKey, String pGuestUsers);
  public static native void disconnect(Object callback);
  public static native void timeout(Object callback);
  public static native void done();
  public static native void receive(Object callback, byte[] rBuffer);
  public static native void doing(Object callback);
  public static native void codebooklist(Object callback);
  public static native void codebookinstall(Object callback, String pszCodeSet, String pszName);
  public static native void codebookdelete(Object callback, byte[] pIndexBuffer);
  public static native void cardread(Object callback);
  public static native void cardupdate(Object callback);
  public static native void carddelete(Object callback);
  public static native void loglist(Object callback, boolean bUpdate);
  public static native void setupread(Object callback);
  public static native void setupdoorlock(Object callback, int nVolume, boolean bAutoDoor, boolean bCookingMode, boolean bDualAuth, boolean bForcedLock);
  public static native void setupdoorlockex(Object callback, int nVolume, boolean bAutoDoor, boolean bLatch, boolean bForcedLock, boolean bDualHanding, int nPresetTime);
  public static native void guestkeydisable(Object callback, String pKey);
  public static native void counter(Object callback);
  public static native void usercodelist(Object callback);
  public static native void usercode(Object callback, boolean bGuest, String pUserCode);
  public static native void programcode(Object callback, String szProgramCode);
  public static native void doorlocklog(Object callback, boolean bDayLightSavingTime);
  public static native void mobilecard(Object callback);
  /**
   * Unlike the command methods, this and the key methods further down return their result as a
   * String and take no callback.
   */
  public static native String timeotpkey(String did, boolean bCbox);
  public static native void dfu(Object callback);
  public static native String device();
  public static native void periodread(Object callback);
  public static native void periodwrite(Object callback, int nValid, long lSlotTime);
  public static native void setupcardread(Object callback);
  /**
   * Raw form taking the packed mask, reachable only through the SparseBooleanArray overload below.
   */
  private static native void setupcardwrite(Object callback, int nBitCount, byte[] pExcepts);
  /**
   * Only the keys of pExcepts are read, never their values, so an entry mapped to false still sets
   * its bit; key 1 sets bit 0 of byte 0 and key 9 sets bit 0 of byte 1.
   */
  public static void setupcardwrite(Object callback, int nBitCount, SparseBooleanArray pExcepts) {
    BitSetUtil pBitValues = new BitSetUtil(nBitCount);
    for ( int i = 0; i < pExcepts.size(); ++i ) {
      // KEY POSITION 따라 설정
      // KEY POSITION 은 1 부터 ~
      // 따라서 index 는 KEY POTISION 에서 -1 해서 구한다.
      pBitValues.set(pExcepts.keyAt(i) - 1);
    }
    // Hands over the helper's own buffer of (nBitCount+7)/8 bytes together with the original bit
    // count.
    setupcardwrite(callback, nBitCount, pBitValues.getValue());
  }
  public static native void setuptxread(Object callback);
  public static native void setuptxwrite(Object callback, int nPower, int nLimit);

  public static native String periodkey(String pApEui, int nDidLength, long lSlotTime, long lHours);
  public static native String tempkey(String pApEui);
  public static native String guestkey(String pDid, String pGuestUsers, byte bKeySel, long lSlotTime, long lValidSlot);
  /**
   * These package-private natives can be called only from classes in this package.
   */
  static native String guestkeyex(String pDid, String pGuestUsers, String pszTag, long lSlotTime, long lValidSlot, int nPeriodicBit);
  static native String encrypt(String key, String data);
  static native String decrypt(String data);
  static native int verify(String did, String otp);
  static native String e(String did, String appkey, String master, int[] value, short keystatus, long valid, long hours);
  static native int[] d(String key);
  static native String extra(String key, byte[] method, boolean loadraw);
  static native String card(byte[] pGuide);
  static native void test();
  static native void test1(Object callback, int total, byte[] extra);
  static native void test2(String key);
  
}
