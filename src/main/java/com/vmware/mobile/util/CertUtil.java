/*
 * Reads PKCS12 key stores, loads and saves single X.509 certificates in GlobalHelper's certificate
 * folder, checks a certificate using itself as trust anchor, hashes certificates, and logs details
 * of keys, certificates and security providers. getCertificates walks the store and uses
 * readCertificates, dumpKey and dumpCertificate to log what it extracts. certHash formats its
 * digest through hexString, and getDNAttribute parses distinguished-name strings. Most methods are
 * static; loadCertificate and saveCertificate need an instance.
 */
package com.vmware.mobile.util;

import android.util.Base64;

import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CertUtil {

   private static Logger _Logger = Logger.getLogger(CertUtil.class);

   /**
    * The same password both unlocks the store and reads each entry. Every private-key entry adds
    * its whole chain to outCerts and replaces privKey, so with two key entries outCerts holds both
    * chains and only the last key is returned. Load and read errors are thrown to the caller.
    */
   public static PrivateKey getCertificates(String path, String password, final List<X509Certificate> outCerts) throws Exception {
      PrivateKey privKey = null;

      InputStream fis = new FileInputStream(path);
      try {
         KeyStore keystore = KeyStore.getInstance("PKCS12");
         KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password.toCharArray());
         keystore.load(fis, passwordProtection.getPassword());

         Enumeration<String> aliases = keystore.aliases();
         // Acts as an if: a store with no aliases returns null at once, leaves outCerts untouched,
         // and the finally block still closes the stream.
         while (!aliases.hasMoreElements()) {
            return null;
         }

         while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            KeyStore.Entry entry = keystore.getEntry(alias, passwordProtection);

            _Logger.infoCat("extracted alias = " + alias + ", entry=" + entry.getClass());
            // Other entry kinds, such as trusted certificates, are logged but contribute nothing.
            if (entry instanceof KeyStore.PrivateKeyEntry) {
               KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;
               privKey = pkEntry.getPrivateKey();
               dumpKey(privKey);
               Certificate[] certs = readCertificates(pkEntry);
               for (Certificate cert : certs) {
                  // The cast assumes every chain member is X.509; any other certificate type
                  // throws ClassCastException and ends the whole extraction.
                  outCerts.add((X509Certificate) cert);
               }
            }
         }
      } finally {
         fis.close();
      }
      return privKey;
   }

   /**
    * Returns the chain in stored order after logging each member.
    */
   public static Certificate[] readCertificates(KeyStore.PrivateKeyEntry entry) {
      Certificate[] certs = entry.getCertificateChain();
      _Logger.infoCat("# certs extracted = " + certs.length);
      for (Certificate c : certs) {
         X509Certificate cert = (X509Certificate) c;
         dumpCertificate(cert);
      }
      return certs;
   }

   /**
    * Reads certFolder + fileName + ".cer". Despite the throws clause, failures are logged and null
    * is returned.
    */
   public X509Certificate loadCertificate(String fileName) throws Exception {
      String certFile = GlobalHelper.getCertFolder() + fileName + ".cer";
      InputStream inStream = null;
      X509Certificate x509Cert = null;
      try {
         inStream = new FileInputStream(certFile);
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         _Logger.infoCat(">>>>>CertificateFactory provider=" + cf.getProvider().toString());
         x509Cert = (X509Certificate) cf.generateCertificate(inStream);
      } catch (Exception ex) {
         _Logger.error("Unable to load certificate", ex);
      } finally {
         FileUtil.close(inStream);
      }
      return x509Cert;
   }

   /**
    * Writes a PEM-style file to the same path loadCertificate reads: the header, the DER encoding
    * as one unwrapped Base64 line, and the footer with no trailing newline. The X.509
    * CertificateFactory accepts this Base64 form, so the two methods round-trip. Errors are
    * logged, not thrown.
    */
   public void saveCertificate(String fileName, X509Certificate cert) throws Exception {
      String certFile = GlobalHelper.getCertFolder() + fileName + ".cer";
      OutputStream outStream = null;
      try {
         outStream = new FileOutputStream(certFile);
         String beginStr = "-----BEGIN CERTIFICATE-----\n";
         String endStr = "\n-----END CERTIFICATE-----";
         String encCertStr = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
         outStream.write(beginStr.getBytes());
         outStream.write(encCertStr.getBytes());
         outStream.write(endStr.getBytes());
      } catch (Exception ex) {
         _Logger.error("Unable to save certificate", ex);
      } finally {
         FileUtil.close(outStream);
      }
   }

   /**
    * Builds a one-certificate path whose only trust anchor is that same certificate, with
    * revocation checks off. Nothing is returned, so success or failure shows only in the log.
    */
   public static void validate(X509Certificate cert) {

      try {
         // Throws first for a certificate that is expired or not yet valid, before any path is
         // built.
         cert.checkValidity();
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         List<X509Certificate> mylist = new ArrayList<X509Certificate>();
         mylist.add(cert);
         CertPath cp = cf.generateCertPath(mylist);
         TrustAnchor anchor = new TrustAnchor(cert, null);
         PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
         params.setRevocationEnabled(false);
         CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
         PKIXCertPathValidatorResult pkixCertPathValidatorResult =  (PKIXCertPathValidatorResult) cpv.validate(cp, params);
         _Logger.infoCat(">>>>>Validate cert=" + pkixCertPathValidatorResult);
      } catch (Exception ex) {
         _Logger.error("Unable to validate vert", ex);
      }
   }

   public static void dumpKey(Key key) {
      _Logger.infoCat("*** Found private key");
      _Logger.infoCat("Key algorithm=" + key.getAlgorithm());
      _Logger.infoCat("Key format=" + key.getFormat());
   }

   /**
    * Logs the array length, then the details of each certificate.
    */
   public static void dumpCertificate(X509Certificate[] certs) {
      _Logger.infoCat(">>>>Certs size=" +certs.length);
      for (X509Certificate cert : certs) {
         dumpCertificate(cert);
      }
   }

   public static void dumpCertificate(X509Certificate cert) {
      _Logger.infoCat("-----Certificate=" + cert.getType());
      _Logger.infoCat("version=" + cert.getVersion());
      // The serial number is shown in hexadecimal.
      _Logger.infoCat("serial=" + cert.getSerialNumber().toString(16));
      _Logger.infoCat("subject=" + cert.getSubjectDN());
      _Logger.infoCat("DN=" + cert.getIssuerDN());
      _Logger.infoCat("from=" + cert.getNotBefore());
      _Logger.infoCat("to=" + cert.getNotAfter());
      _Logger.infoCat("algorithm=" + cert.getSigAlgName());
      byte[] sig = cert.getSignature();
      // BigInteger reads the signature bytes as signed two's complement. A first byte with its
      // high bit set therefore prints negative, e.g. {0x80, 0x01} gives "-7fff", and leading zero
      // bytes disappear.
      _Logger.infoCat("signature=" + new BigInteger(sig).toString(16));
   }

   /**
    * Each provider goes to standard output, while its property keys go to the logger.
    */
   public static void dumpProviders() {
      try {
         Provider[] p = Security.getProviders();
         for (int i = 0; i < p.length; i++) {
            System.out.println(p[i]);
            for (Enumeration e = p[i].keys(); e.hasMoreElements(); )
               _Logger.infoCat(">>>>>\t"+e.nextElement());
         }
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   /**
    * Each byte becomes two lowercase hex digits, with colons only between bytes. For Byte values
    * %02x adds 256 to negatives, so {0x0A, (byte)0xFF} gives "0a:ff"; an empty array gives "".
    */
   private static String hexString(byte[] data) {
      StringBuffer si = new StringBuffer();
      for (int i = 0; i < data.length; i++) {
         si.append(String.format("%02x", data[i]));
         if (i < data.length-1)
            si.append(":");
      }
      return si.toString();
   }

   /**
    * digest is a MessageDigest algorithm name such as "SHA-256", applied to the DER encoding. On
    * an encoding error or an unknown algorithm, the exception's message text is returned in place
    * of the hash.
    */
   public static String certHash(X509Certificate cert, String digest) {
      String certHash = null;
      try {
         MessageDigest md = MessageDigest.getInstance(digest);
         md.update(cert.getEncoded());
         certHash = hexString(md.digest());
      } catch (CertificateEncodingException e) {
         certHash = e.getMessage();
      } catch (NoSuchAlgorithmException e) {
         certHash = e.getMessage();
      }
      return certHash;
   }

   /**
    * Splits on every comma, trims each piece and takes the first one starting with attrib + "="
    * (case-sensitive). With trimTillFirstBlank it cuts at the first space: "CN=alpha beta, OU=x"
    * with "CN" gives "alpha". Returns null when nothing matches.
    */
   public static String getDNAttribute(String dn, String attrib, boolean trimTillFirstBlank) {
      String attValue = null;
      String prefix = attrib + "=";
      String[] cns = dn.split(",");
      for (String cn : cns) {
         cn = cn.trim();
         if (cn.startsWith(prefix)) {
            attValue = cn.substring(prefix.length());
            if (trimTillFirstBlank) {
               int idx = attValue.indexOf(' ');
               if (idx >= 0) {
                  attValue = attValue.substring(0, idx);
               }
            }
            break;
         }
      }
      return attValue;
   }
}
