import java.io.PrintStream;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.Setter;

@SuppressWarnings("ALL")
public class CommandLineArgsExtractor {
  /** Flag indicating that parse errors have been found. */
  private boolean errors = false;

  /** The console logging output stream to use for displaying parse errors. */
  private PrintStream errorStream;

  /** The set of flags found when parsing the command line string. */
  protected final Flags flags = new Flags();

  /**
   * CommandLineArgsExtractor constructor.
   *
   * @param args the command line arguments
   */
  public CommandLineArgsExtractor(String[] args) {
    initConfigFromFlags(args, System.out, System.err);
  }

  /**
   * Initializes this configuration given the specified command line arguments.
   *
   * @param args the command line arguments
   * @param outStream the normal output stream
   * @param errorStream the error stream
   */
  @SuppressWarnings("StringSplitter")
  private void initConfigFromFlags(String[] args, PrintStream outStream, PrintStream errorStream) {
    // Must be set before any reportError call below.
    this.errorStream = errorStream;

    // On a parse error, fields not yet assigned stay null, and the checks below still run and
    // report them.
    try {
      flags.parse(args);
    } catch (CmdLineException e) {
      reportError(e.getMessage());
    }

    // When the keystore path is missing, the password and alias are not checked, because they are
    // only needed to read a keystore.
    boolean valid = true;
    if (flags.keyStorePath == null || flags.keyStorePath.trim().isEmpty()) {
      reportError("keyStorePath  argument is missing.");
      valid = false;
    }
    if (valid && (flags.keyStorePassword == null || flags.keyStorePassword.length() == 0)) {
      reportError(
          "ERROR - keyStorePassword  argument is missing. Store password is required to genearte hash using key store file");
    }

    if (valid && (flags.keyAlias == null || flags.keyAlias.length() == 0)) {
      reportError(
          "ERROR - keyAlias  argument is missing. Key alias is required to genearte hash using key store file");
    }

    if (flags.appName == null || flags.appName.length() == 0) {
      reportError("ERROR - appName argument is missing.");
    }

    if (flags.assetsPath == null || flags.assetsPath.length() == 0) {
      reportError("ERROR - assetsPath argument is missing.");
    }

    if (flags.baseDir == null || flags.baseDir.length() == 0) {
      reportError("ERROR - baseDir argument is missing.");
    }

    if (flags.keystoreHash == null || flags.keystoreHash.trim().isEmpty()) {
      reportError("keystoreHash argument is missing.");
    }

    if (flags.uploadKeystoreHashForCI == null || flags.uploadKeystoreHashForCI.trim().isEmpty()) {
      reportError("uploadKeystoreHashForCI argument is missing.");
    }

    // Reported errors do not stop the program. Only --help or an empty argument list exits here,
    // with status -1.
    if (flags.displayHelp || args.length == 0) {
      flags.parser.printUsage(outStream);
      System.exit(-1);
    }

    // reportError may only be used during this method, since the stream is null afterwards.
    this.errorStream = null; // no error stream after this point
  }

  /** Records that an error occurred and prints the given message to the error stream. */
  private void reportError(String message) {
    // Only sets the flag and prints. Callers decide whether to continue.
    errors = true;
    errorStream.println("\n" + message);
    errorStream.flush();
  }

  public boolean hasErrors() {
    return errors;
  }

  /** Command line flags accepted by the tool. */
  static class Flags {

    private final CmdLineParser parser;

    @Option(
      name = "--help",
      aliases = "-h",
      handler = Flags.HelpOptionHandler.class,
      usage = "Show the command line usage for an action",
      metaVar = ""
    )
    private boolean displayHelp = false;

    @Option(
        name = "--keystorepath",
        usage = "Path of the keystore file",
        metaVar = "<keyStorePath>")
    protected String keyStorePath;

    @Option(
        name = "--keystorepassword",
        usage = "Password of the keystore",
        metaVar = "<keyStorePassword>")
    protected String keyStorePassword;

    @Option(name = "--keyalias", usage = "Alias of the signing key", metaVar = "<keyAlias>")
    protected String keyAlias;

    @Option(name = "--appname", usage = "Name of the app", metaVar = "<appName>")
    protected String appName;

    @Option(
        name = "--assetspath",
        usage = "Assets folder of additional.properties",
        metaVar = "<assetsPath>")
    protected String assetsPath;

    @Option(name = "--basedir", usage = "Base directory", metaVar = "<baseDir>")
    protected String baseDir;

    @Option(
        name = "--keystorehash",
        usage = "Developer signing key hash (Base64)",
        metaVar = "<keystoreHash>")
    protected String keystoreHash;

    @Option(
        name = "--uploadkeystorehashforci",
        usage = "CI upload key hash (Base64)",
        metaVar = "<uploadKeystoreHashForCI>")
    protected String uploadKeystoreHashForCI;

    Flags() {
      // Create a CmdLineParser for these flags
      parser = new CmdLineParser(this);
    }

    private void parse(String[] args) throws CmdLineException {
      parser.parseArgument(args);
    }

    @SuppressWarnings("UnusedVariable")
    public static class HelpOptionHandler extends BooleanOptionHandler {
      public HelpOptionHandler(CmdLineParser parser, OptionDef option, Setter<Boolean> setter) {
        super(parser, option, setter);
      }

      @Override
      public String printDefaultValue() {
        // Keeps the usage output from listing a default for --help.
        return null; // don't print out "Default" stuff
      }
    }
  }
}
