/*
 * Keeps one RSA key pair in the Android keystore and uses it with RSA/ECB/PKCS1 padding to turn
 * byte data into Base64 strings without line breaks, and back again. initialize(context) must run
 * first: it creates the pair under a fixed alias only if none exists. getInstance then builds a
 * lazy singleton that loads that entry once and shares a single Cipher between encrypt and
 * decrypt. A second encrypt overload takes another party's Base64 public key and uses a fresh
 * Cipher for each call. Errors are logged and come back as null rather than as exceptions, except
 * during key generation.
 */
package kr.co.fenvalix.api;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import kr.co.fenvalix.doorlock.L;

public class KeyStoreHelper {
  private static String Alias = "ImGATE";
  private static String CipherFormat = "RSA/ECB/PKCS1Padding";
  private static int Base64Flags = Base64.NO_WRAP;

  /**
   * Created by the first getInstance call and never replaced afterwards.
   */
  private static KeyStoreHelper sKeyStoreHelper = null;

  public static void initialize(Context context) {
    try {
      L.v(L.V.S, "KeyStoreHelper.initialize : context = " + context);

      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // The Android keystore reads no stream, so load(null) only prepares it for lookups.
      keyStore.load(null);

      // Generating only when the alias is missing keeps the existing pair, so data encrypted
      // earlier can still be decrypted.
      if( !keyStore.containsAlias(Alias) ) {
        generateKeyPair(context, Alias);
      }
    }
    catch (IOException | GeneralSecurityException e) {
      L.e(L.V.S, "KeyStoreHelper.initialize : ", e);
    }
  }

  /**
   * The first call runs the constructor, which reads the keystore entry, so initialize should
   * already have created that entry.
   */
  public static KeyStoreHelper getInstance() {
    if( sKeyStoreHelper == null ) {
      sKeyStoreHelper = new KeyStoreHelper();
    }
    return sKeyStoreHelper;
  }

  private KeyPair mKeyPair;
  private Cipher mCipher;

  private KeyStoreHelper() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      // The public half is taken from the certificate stored with the entry, the private half from
      // the entry itself.
      final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(Alias, null);
      mKeyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey() , privateKeyEntry.getPrivateKey());
      // A single instance serves encrypt(byte[]) and decrypt; each of those calls re-inits it with
      // the mode and key it needs.
      mCipher = Cipher.getInstance(CipherFormat);
    }
    catch (IOException | GeneralSecurityException e) {
      L.e(L.V.S, "KeyStoreHelper : ", e);
    }
  }

  private static void generateKeyPair(Context context, String alias) {
    try {
      L.v(L.V.S, "generateKeyPair : alias = " + alias);

      // The certificate is valid from now until 100 years from now.
      Calendar start = new GregorianCalendar();
      Calendar end = new GregorianCalendar();
      end.add(Calendar.YEAR, 100);

      // The subject is CN= plus the alias, and the serial number is a random non-negative 64-bit
      // value seeded with the current time.
      KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(context)
        .setAlias(alias)
        .setSubject(new X500Principal( "CN=" + alias ))
        .setSerialNumber(new BigInteger(64, new Random(System.currentTimeMillis())))
        .setStartDate(start.getTime())
        .setEndDate(end.getTime());

      // The key size is set only on API 19 and later; older releases keep the provider default.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        specBuilder.setKeySize(2048);
      }

      // Generating through the AndroidKeyStore provider stores the pair under the alias, so the
      // returned KeyPair is not kept.
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      generator.initialize(specBuilder.build());
      generator.generateKeyPair();
    }
    catch(Throwable e) {
      // Rethrows the original throwable unchanged; initialize still catches it at runtime if it is
      // an IOException or GeneralSecurityException.
      throw sneakyThrow(e);
    }
  }

  private PublicKey generatePublicKey(String key)
  {
    try {
      // Expects Base64 of an X.509-encoded RSA public key; any decoding or parsing failure is
      // printed and yields null.
      byte[] publicBytes = Base64.decode(key.getBytes(), Base64Flags);
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      return keyFactory.generatePublic(keySpec);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public String getPublicKey() {
    // Exports the public key in the same Base64 X.509 form that generatePublicKey reads back.
    String key = Base64.encodeToString(mKeyPair.getPublic().getEncoded(), Base64Flags);
    L.d(L.V.S, "KeyStoreHelper.getPublicKey = " + key);
    return key;
  }

  public String encrypt(String publicKey, final byte[] data) {
    try {
      // A new Cipher per call leaves the shared mCipher and its mode untouched.
      Cipher cipher = Cipher.getInstance(CipherFormat);
      cipher.init(Cipher.ENCRYPT_MODE, generatePublicKey(publicKey));
      // With PKCS#1 padding the data must be at most the modulus length minus 11 bytes, e.g. 245
      // bytes for a 2048-bit key; longer data throws IllegalBlockSizeException and gives null.
      return Base64.encodeToString(cipher.doFinal(data), Base64Flags);
    }
    catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
      L.e(L.V.S, "KeyStoreHelper.encrypt : PublicKey =  " + publicKey + " : ", e);
      return null;
    }
  }

  public String encrypt(final byte[] data) {
    try {
      // Encrypts with this device's own public key, so only decrypt, using the matching private
      // key, can reverse the result.
      mCipher.init(Cipher.ENCRYPT_MODE, mKeyPair.getPublic());
      return Base64.encodeToString(mCipher.doFinal(data), Base64Flags);
    }
    catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
      L.e(L.V.S, "KeyStoreHelper.encrypt : data = " + DoorLockApi.byteToHexString(data) + "\nExceptino : ", e);
      return null;
    }
  }

  public byte[] decrypt(final String data) {
    try {
      mCipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
      // Decodes with the same NO_WRAP flags used by encrypt; input made with another key fails
      // padding and gives null.
      return mCipher.doFinal(Base64.decode(data, Base64Flags));
    }
    catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
      L.e(L.V.S, "KeyStoreHelper.decrypt : data = " + data + "\nExceptino : ", e);
      return null;
    }
  }

  // Rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
