/*
 * Packs a fixed count of flags into a byte array, bit n living at bit n%8 of byte n/8 (least
 * significant bit first); setupcardwrite fills one and passes its array to native code.
 */
package kr.co.fenvalix.api;

import java.util.Arrays;

public class BitSetUtil {

  private static final int BYTE_SIZE = 8;
  private byte[] value;


  public BitSetUtil(int bits) {
    // Rounds up to whole bytes: 10 bits give (10+7)/8 = 2 bytes, and 0 bits give an empty array.
    int byteNum = (bits + BYTE_SIZE - 1) / BYTE_SIZE; 
    value = new byte[byteNum];
  }

  public BitSetUtil(byte[] data) {
    value = Arrays.copyOf(data, data.length);
  }

  public void set(int bit) {
    int byteIndex = bit / BYTE_SIZE;
    int pos = bit % BYTE_SIZE;
    value[byteIndex] |= 1 << pos;
  }

  public boolean get(int bit) {
    int byteIndex = bit / BYTE_SIZE;
    int pos = bit % BYTE_SIZE;
    return (value[byteIndex] & (1 << pos)) != 0;
  }

  public void clear(int bit) {
    int byteIndex = bit / BYTE_SIZE;
    int pos = bit % BYTE_SIZE;
    value[byteIndex] &= ~(1 << pos);
  }
    
  public byte[] getValue() {
    return value;
  }
}
