/*
 * Encrypts and decrypts strings and files with AES, using a key derived by PBKDF2 from a fixed
 * prefix, the device id and a salt kept in settings. Encrypted strings carry the "@Base64:"
 * marker, so base64Decrypt passes unmarked text through unchanged and may cache results per
 * ciphertext. Every operation builds a fresh cipher via createCipher, which reads the salt through
 * getSalt. The first call creates and stores that salt; later calls need the same salt and device
 * id, or earlier ciphertext will not decrypt.
 */
package com.vmware.mobile.util;

import android.util.Base64;

import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

   private static final String _BASE64_HEADER = "@Base64:";
   private static final String _SEED_HDR = "nocaeb-";
   /**
    * Set lazily on the first createCipher call and kept for the life of the process.
    */
   private static String _Seed;
   private static Logger _Logger = Logger.getLogger(EncryptUtil.class);

   /**
    * Maps each marked ciphertext to its plaintext; nothing in this class removes entries.
    */
   private static Map<String,String> _DecryptMap = Collections.synchronizedMap(new HashMap<String, String>());

   private static boolean isBase64(String str) {
      return str.startsWith(_BASE64_HEADER);
   }

   public static synchronized String base64Encrypt(String str) {
      return base64Encrypt(str, false);
   }

   /**
    * Skips strings that already carry the marker unless force is set, in which case the marker
    * ends up doubled. On failure the input comes back unchanged.
    */
   public static synchronized String base64Encrypt(String str, boolean force) {
      try {
         if (str != null && (force || !isBase64(str))) {
            str = _BASE64_HEADER + encryptToBase64(str);
         }
      } catch (Exception ex) {
         _Logger.error("Unable to encrypt", ex);
      }
      return str;
   }

   public static synchronized String base64Decrypt(String str) {
      return base64Decrypt(str, false);
   }

   /**
    * Returns the input as is when it is null, lacks the marker, or fails to decrypt. Caching
    * relies on the synchronized map, since this overload is not synchronized.
    */
   public static String base64Decrypt(String str, boolean useCache) {
      try {
         if (str == null || !isBase64(str)) {
            return str;
         }
         if (useCache) {
            String pwd = _DecryptMap.get(str);
            if (pwd != null) {
               return pwd;
            }
         }
         long timeBeg = System.currentTimeMillis();
         // The marker is stripped before Base64 decoding.
         String decrypted = decryptFromBase64(str.substring(_BASE64_HEADER.length()));
         _Logger.info("Decryption took=" + (System.currentTimeMillis() - timeBeg));
         if (useCache) {
            _DecryptMap.put(str, decrypted);
         }
         return decrypted;
      } catch (Exception ex) {
         _Logger.error("Unable to decrypt", ex);
      }
      return str;
   }

   public static String encryptToBase64(String text) throws Exception {
      // Uses the platform default charset, matching new String in decryptFromBase64.
      final byte[] plainText = text.getBytes();
      byte[] encrData = encrypt(plainText);
      String endata = Base64.encodeToString(encrData, Base64.NO_WRAP);
      return endata;
   }

   public static String decryptFromBase64(String base64Str) throws Exception {
      final byte[] encrData = Base64.decode(base64Str, Base64.NO_WRAP);
      byte[] decrData = decrypt(encrData);
      String decrText = new String(decrData);
      return decrText;
   }

   public static byte[] encrypt(byte[] data) throws Exception {
      Cipher cipher = createCipher(true);
      byte[] encrypted = cipher.doFinal(data);
      return encrypted;
   }

   public static byte[] decrypt(byte[] data) throws Exception {
      Cipher cipher = createCipher(false);
      byte[] encrypted = cipher.doFinal(data);
      return encrypted;
   }

   public static Cipher createCipher(boolean encrypt) throws Exception {
      Cipher cipher = createCipher("AES", encrypt);
      return cipher;
   }

   public static Cipher createCipher(String name, boolean encrypt) throws Exception {
      if (_Seed == null) {
         _Seed = _SEED_HDR + GlobalHelper.getDeviceId();
      }

      boolean usePBEKey = true;

      SecretKeySpec skeySpec;

      if (usePBEKey) {
         // PBKDF2WithHmacSHA1 over 1000 iterations asking for 256 bits gives a 32-byte key, so the
         // cipher runs AES-256.
         int iterationCount = 1000;
         int keyLength = 256;
         byte[] salt = getSalt();

         KeySpec keySpec = new PBEKeySpec(_Seed.toCharArray(), salt, iterationCount, keyLength);
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
         byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
         skeySpec = new SecretKeySpec(keyBytes, "AES");
      } else {
         KeyGenerator keygen = KeyGenerator.getInstance(name);
         SecureRandom secrand = SecureRandom.getInstance("SHA1PRNG");
         secrand.setSeed(_Seed.getBytes());
         keygen.init(128, secrand);
         SecretKey seckey = keygen.generateKey();
         byte[] rawKey = seckey.getEncoded();
         skeySpec = new SecretKeySpec(rawKey, "AES");
      }
      // The bare "AES" transformation leaves mode and padding to the provider default.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skeySpec);
      return cipher;
   }

   /**
    * Deletes any existing target, then streams the source through a cipher into it. Errors are
    * logged, not thrown, so a failed run can leave a partial or empty target.
    */
   public static void cipherFile(String fromPath, String toPath, boolean encrypt) throws Exception {
      File fromFile = new File(fromPath);
      File toFile = new File(toPath);

      FileInputStream is = null;
      FileOutputStream os = null;
      try {
         if (toFile.exists()) {
            toFile.delete();
         }
         is = new FileInputStream(fromFile);
         os = new FileOutputStream(toFile);

         Cipher cipher = createCipher(encrypt);
         CipherOutputStream cos = new CipherOutputStream(os, cipher);
         FileUtil.copyStream(cos, is);
         // Closing the cipher stream writes the final padded block and closes os; the second close
         // in finally is then a no-op.
         cos.close();
      } catch (Exception ex) {
         _Logger.error("Unable to cipher file", ex);
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (Exception ex) {
            }
         }
         if (os != null) {
            try {
               os.close();
            } catch (Exception ex) {
            }
         }
      }
   }

   /**
    * The first call makes 8 random bytes and saves them Base64-encoded under "login.salt"; later
    * calls decode that value. Clearing or changing the setting changes every derived key.
    */
   private static byte[] getSalt() {

      String salt64;
      salt64 = SettingsHelper.get(null, "login.salt", (String) null);
      byte[] salt;
      if (salt64 == null) {
         SecureRandom random = new SecureRandom();
         salt = new byte[8];
         random.nextBytes(salt);
         String salt64Enc = Base64.encodeToString(salt, Base64.NO_WRAP);
         SettingsHelper.set(null, "login.salt", salt64Enc);
      } else {
         salt = Base64.decode(salt64, Base64.NO_WRAP);
      }
      return salt;
   }
}
