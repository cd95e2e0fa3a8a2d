/*
 * Tests the ApkSigningHash command-line tool end to end by launching it in a child JVM against
 * keystores made with keytool and an assets folder holding additional.properties, then reading
 * that file back. Expected keystore hashes are recomputed in-process by digesting the stored
 * certificate with the digest whose length matches the given developer hash: 32 bytes for SHA-256
 * and 20 for SHA-1. Failure cases check the exit code, the standard output text and that the
 * properties file stays without the hash. CommandLineArgsExtractor and getIntHash are exercised
 * directly in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkSigningHashTest {
  /**
   * Each test gets a fresh root, so keystore and assets names never collide between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Only the decoded byte count matters here: the tests pair 32 bytes with a SHA-256 keystore hash
   * and 20 bytes with SHA-1.
   */
  private static final String HASH_20 = Base64.getEncoder().encodeToString(new byte[20]);
  private static final String HASH_32 = Base64.getEncoder().encodeToString(new byte[32]);

  /**
   * Standard output of the latest run call, which the failure and help tests read.
   */
  private String output;

  /** Runs ApkSigningHash.main in a child JVM, keeps its standard output, returns its exit code. */
  private int run(String... args) throws Exception {
    List<String> command = new ArrayList<>();
    // Uses the same JDK and class path as the test JVM, so the child finds the compiled
    // ApkSigningHash class.
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add("ApkSigningHash");
    command.addAll(Arrays.asList(args));
    // Standard error is discarded, so any message checked in output must be printed to standard
    // output. Discarding it also keeps an unread error pipe from filling.
    Process process =
        new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Output is drained fully before waitFor, because waiting first could hang if the child blocks
    // on a full pipe.
    output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return process.waitFor();
  }

  private File keystore(String type) throws Exception {
    File file = new File(tmp.getRoot(), "app." + type);
    // Generates one EC key under alias "app", with "secret" as both store and key password, which
    // fingerprint and runOnKeystore rely on.
    Process process =
        new ProcessBuilder(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", type, "-storepass", "secret",
                "-keypass", "secret", "-alias", "app", "-keyalg", "EC", "-dname", "CN=Test")
            .redirectErrorStream(true)
            .start();
    // Merged output is drained so keytool cannot block before its exit code is checked.
    process.getInputStream().readAllBytes();
    assertEquals(0, process.waitFor());
    return file;
  }

  private File assets() throws Exception {
    File dir = tmp.newFolder("assets");
    try (FileWriter writer = new FileWriter(new File(dir, "additional.properties"))) {
      // A pre-existing entry lets tests check that the tool keeps other keys when it adds its own.
      writer.write("other=1\n");
    }
    return dir;
  }

  private static Properties load(File assets) throws Exception {
    Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream(new File(assets, "additional.properties"))) {
      properties.load(in);
    }
    return properties;
  }

  private static String fingerprint(File keystore, String type, String algorithm)
      throws Exception {
    KeyStore store = KeyStore.getInstance(type);
    try (FileInputStream in = new FileInputStream(keystore)) {
      store.load(in, "secret".toCharArray());
    }
    // The digest covers the encoded certificate under alias "app" and is then Base64 encoded, the
    // form the tool is expected to store.
    byte[] cert = store.getCertificate("app").getEncoded();
    return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(cert));
  }

  private int runOnKeystore(File keystore, String password, File assets, String hash)
      throws Exception {
    return run("--keystorepath", keystore.getPath(), "--keystorepassword", password,
        "--keyalias", "app", "--appname", "demo", "--assetspath", assets.getPath(),
        "--basedir", tmp.getRoot().getPath(), "--keystorehash", hash);
  }

  @Test
  public void jksKeystoreStoresSha256OfCertificateAndDeveloperHash() throws Exception {
    File keystore = keystore("JKS");
    File assets = assets();
    // With a 32-byte developer hash, the expected keystore hash is SHA-256.
    assertEquals(0, runOnKeystore(keystore, "secret", assets, HASH_32));
    Properties properties = load(assets);
    assertEquals(fingerprint(keystore, "JKS", "SHA-256"),
        properties.getProperty("developerSigningKeyStoreHash"));
    assertEquals(HASH_32, properties.getProperty("developerSigningKeyHash"));
    assertEquals("1", properties.getProperty("other"));
  }

  @Test
  public void pkcs12KeystoreWith20ByteDeveloperHashStoresSha1() throws Exception {
    File keystore = keystore("PKCS12");
    File assets = assets();
    assertEquals(0, runOnKeystore(keystore, "secret", assets, HASH_20));
    assertEquals(fingerprint(keystore, "PKCS12", "SHA-1"),
        load(assets).getProperty("developerSigningKeyStoreHash"));
  }

  @Test
  public void uploadHashIsStoredWithoutKeystore() throws Exception {
    File assets = assets();
    assertEquals(0, run("--assetspath", assets.getPath(), "--uploadkeystorehashforci", HASH_20));
    assertEquals(HASH_20, load(assets).getProperty("developerSigningKeyStoreHash"));
  }

  @Test
  public void failuresEndInHashGenerationFailed() throws Exception {
    File keystore = keystore("JKS");
    File assets = assets();
    String hash16 = Base64.getEncoder().encodeToString(new byte[16]);
    // A wrong store password makes keystore loading fail.
    assertEquals(255, runOnKeystore(keystore, "wrong", assets, HASH_32));
    assertTrue(output.contains("Hash generation failed"));
    // Sixteen bytes matches neither 20 nor 32, so the hash is rejected.
    assertEquals(255, runOnKeystore(keystore, "secret", assets, hash16));
    assertTrue(output.contains("Invalid developerSigningKeyHash"));
    // Both hashes are given, with different lengths: 32 bytes against 20.
    assertEquals(255, run("--assetspath", assets.getPath(), "--keystorehash", HASH_32,
        "--uploadkeystorehashforci", HASH_20));
    assertTrue(output.contains("Use same algorithm"));
    // The temporary root holds no additional.properties, and the run is expected to fail.
    assertEquals(255, run("--assetspath", tmp.getRoot().getPath(), "--uploadkeystorehashforci",
        HASH_20));
    assertTrue(output.contains("Hash generation failed"));
    // None of the failed runs left a keystore hash in the real assets file.
    assertFalse(load(assets).containsKey("developerSigningKeyStoreHash"));
  }

  @Test
  public void helpPrintsUsageOfEveryFlag() throws Exception {
    // --help also exits with 255, the same code the failures use.
    assertEquals(255, run("--help"));
    for (String flag : new String[] {"--help", "--keystorepath", "--keystorepassword",
        "--keyalias", "--appname", "--assetspath", "--basedir", "--keystorehash",
        "--uploadkeystorehashforci"}) {
      assertTrue(flag, output.contains(flag));
    }
  }

  @Test
  public void extractorReportsMissingFlags() {
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // The extractor reports errors to System.err in this JVM; the original stream is restored in
    // finally so later tests keep normal error output.
    System.setErr(new PrintStream(captured, true));
    try {
      assertTrue(new CommandLineArgsExtractor(new String[] {"--appname", "demo"}).hasErrors());
      assertTrue(captured.toString().contains("assetsPath argument is missing"));
      // All eight flags are given, each with a value, so no error is expected.
      assertFalse(new CommandLineArgsExtractor(new String[] {"--keystorepath", "k",
          "--keystorepassword", "p", "--keyalias", "a", "--appname", "n", "--assetspath", "s",
          "--basedir", "b", "--keystorehash", "h", "--uploadkeystorehashforci", "u"}).hasErrors());
    } finally {
      System.setErr(err);
    }
  }

  @Test
  public void intHashIsOrderIndependentSumOfChars() {
    // 'a' is 97 and 'b' is 98, so 97 + 98 = 195 in either order.
    assertEquals(195, ApkSigningHash.getIntHash("ab"));
    assertEquals(195, ApkSigningHash.getIntHash("ba"));
  }
}
