/*
 * Computes a Base64 signing-key hash and writes it, along with an optional developer hash, into
 * additional.properties under the assets path. main reads the flags, then calls createFingerPrint
 * with the keystore type JKS. If that throws, it calls it again with PKCS12. createFingerPrint
 * decodes the developer hash to choose SHA-1 or SHA-256, and takes the signing hash either from
 * the keystore certificate or from the CI upload hash. It writes each value through
 * updateProperty, and any failure ends the process with exit code -1.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

public class ApkSigningHash {

  private static final String SHA1_ALGORITHM = "SHA-1";
  private static final String SHA256_ALGORITHM = "SHA-256";

  public static void main(String[] args) {
    CommandLineArgsExtractor commandLineArgsExtractor = new CommandLineArgsExtractor(args);
    String keyStorePath = commandLineArgsExtractor.flags.keyStorePath;
    String keyStorePassword = commandLineArgsExtractor.flags.keyStorePassword;
    String keyAlias = commandLineArgsExtractor.flags.keyAlias;
    String appName = commandLineArgsExtractor.flags.appName;
    String assetsPath = commandLineArgsExtractor.flags.assetsPath;
    String baseDir = commandLineArgsExtractor.flags.baseDir;
    String keystoreHash = commandLineArgsExtractor.flags.keystoreHash;
    String uploadKeystoreHashForCI = commandLineArgsExtractor.flags.uploadKeystoreHashForCI;
    boolean hashCreated = false;
    try {
      hashCreated =
          createFingerPrint(
              "JKS",
              keyStorePath,
              keyStorePassword,
              keyAlias,
              appName,
              assetsPath,
              keystoreHash,
              uploadKeystoreHashForCI);
    } catch (Exception e) {
      // Any exception from the first attempt lands here, not only a format mismatch; for example,
      // invalid Base64 makes the decoder throw IllegalArgumentException, which also triggers the
      // PKCS12 retry.
      System.out.println("Keystore is not in JKS format:" + e.getMessage());
      try {
        hashCreated =
            createFingerPrint(
                "PKCS12",
                keyStorePath,
                keyStorePassword,
                keyAlias,
                appName,
                assetsPath,
                keystoreHash,
                uploadKeystoreHashForCI);
      } catch (Exception e1) {
        System.out.println("Keystore is not in PKCS12 format:" + e1.getMessage());
      }
    }
    // Reached with false when both formats threw, when a hash was rejected for its length, or when
    // additional.properties could not be read or written.
    if (!hashCreated) {
      System.out.println("Hash generation failed");
      System.exit(-1);
    }
  }

  @SuppressWarnings("ConstantConditions")
  private static boolean createFingerPrint(
      String keytype,
      String keyStoreFilePath,
      String passWord,
      String keyAlias,
      String appName,
      String assetsPath,
      String keystoreHash,
      String uploadSigningKeyHash)
      throws Exception {
    // SHA-256 is the default and becomes SHA-1 only when the developer hash decodes to 20 bytes,
    // so the certificate is digested with the same algorithm as that hash.
    String algorithm = SHA256_ALGORITHM;
    String addtionalPropertiesFile = assetsPath + File.separator + "additional.properties";
    String signingKeyHash = null, developerSigningKeyHash = null;
    // -1 means no developer hash was given; the upload-hash check compares lengths only when this
    // has been set.
    int developerSigningKeyHashlength = -1;
    try {
      if (keystoreHash != null && !keystoreHash.trim().isEmpty()) {
        byte[] developerSigningKeyHashbyte = Base64.getDecoder().decode(keystoreHash);
        developerSigningKeyHashlength = developerSigningKeyHashbyte.length;
        // The decoded length picks the algorithm: 20 bytes is a SHA-1 digest and 32 bytes is a
        // SHA-256 digest. For example, a 28-character Base64 string ending in one '=' decodes to
        // 20 bytes and selects SHA-1, while 44 characters with one '=' decode to 32 bytes.
        if (developerSigningKeyHashlength == 20) {
          algorithm = SHA1_ALGORITHM;
        } else if (developerSigningKeyHashlength != 32) {
          System.out.println("Invalid developerSigningKeyHash key in androidbuild.properties");
          return false;
        }
        // This is written before the keystore is read, so it stays in the file even if loading
        // fails; the PKCS12 retry then writes the same value again.
        developerSigningKeyHash = keystoreHash;
        // Update properties file
        if (!updateProperty(
            addtionalPropertiesFile, developerSigningKeyHash, "developerSigningKeyHash")) {
          return false;
        }
      }
      // A keystore path takes precedence; the upload hash is used only when no path is given.
      if (keyStoreFilePath != null && !keyStoreFilePath.trim().isEmpty()) {
        KeyStore keyStore = KeyStore.getInstance(keytype);
        try (InputStream instream = new FileInputStream(keyStoreFilePath)) {
          // Loading with the wrong type or password throws, which propagates to main and drives
          // the JKS-to-PKCS12 fallback.
          keyStore.load(instream, passWord.toCharArray());
        }
        // KeyStore.getCertificate returns null for an unknown alias, so getEncoded then throws
        // NullPointerException, which main also catches.
        signingKeyHash =
            Base64.getEncoder()
                .encodeToString(
                    generateFingerprint(
                        keyStore.getCertificate(keyAlias).getEncoded(), algorithm));
      } else if (uploadSigningKeyHash != null && !uploadSigningKeyHash.trim().isEmpty()) {
        byte[] signingKeyHashbyte = Base64.getDecoder().decode(uploadSigningKeyHash);
        int signingKeyHashlength = signingKeyHashbyte.length;
        // The upload hash must be a digest size, and when a developer hash exists it must be the
        // same size; for example, a 32-byte upload hash with a 20-byte developer hash is rejected.
        if (signingKeyHashlength == 20 || signingKeyHashlength == 32) {
          if (developerSigningKeyHashlength != -1
              && developerSigningKeyHashlength != signingKeyHashlength) {
            System.out.println(
                "Algorithm used for uploadSigningKeyHash & developerSigningKeyHash are "
                    + "different.Use same algorithm for both key hashes generation");
            return false;
          }
          signingKeyHash = uploadSigningKeyHash;
        } else {
          System.out.println("Invalid uploadSigningKeyHash key length in androidbuild.properties");
          return false;
        }
      }
      // With neither a path nor an upload hash, nothing more is written and the result is true.
      if (signingKeyHash != null && !signingKeyHash.isEmpty()) {
        return updateProperty(
            addtionalPropertiesFile, signingKeyHash, "developerSigningKeyStoreHash");
      }
      return true;
    } catch (KeyStoreException k) {
      throw k;
    } catch (NoSuchAlgorithmException n) {
      throw n;
    }
  }

  private static byte[] generateFingerprint(byte[] key, String algorithm) {
    try {
      // SHA-1 and SHA-256 are required on every Java platform, so the null return below is not
      // reached for the two algorithms this class passes.
      MessageDigest sha = MessageDigest.getInstance(algorithm);
      return sha.digest(key);
    } catch (
        @SuppressWarnings("UnusedException")
        NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Rewrites the whole file with one key changed. Comments and key order are not kept. The file
   * must already exist. IO errors are printed and return false, so the caller reports failure.
   */
  private static boolean updateProperty(String path, String keyStoreHash, String key) {
    try {
      Properties properties = new Properties();
      // The whole file is read into memory first, because opening the output stream truncates the
      // file; this order keeps the other keys.
      try (FileInputStream in = new FileInputStream(path)) {
        properties.load(in);
      }
      try (FileOutputStream out = new FileOutputStream(path)) {
        // This replaces any existing value for the key, and every other loaded entry is written
        // back.
        properties.setProperty(key, keyStoreHash);
        properties.store(out, null);
      }
      return true;
    } catch (
        @SuppressWarnings("UnusedException")
        FileNotFoundException e) {
      e.printStackTrace();
    } catch (
        @SuppressWarnings("UnusedException")
        IOException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Sums the char codes, so anagrams give equal results: "ab" and "ba" both give 97 + 98 = 195.
   * Very long strings can wrap past the int range.
   */
  public static int getIntHash(String str) {
    int hash = 0;
    int len = str.length();
    for (int i = 0; i < len; i++) {
      hash += str.charAt(i);
    }
    return hash;
  }
}
