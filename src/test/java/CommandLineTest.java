/*
 * Runs ImtCrawler as a process and checks its exit code, standard output and standard error. run
 * passes the arguments as written, while crawl adds settings to the given configuration text; as
 * the -print_time test shows, these include the user scott. The last test reads ImtCrawler's own
 * source to check that every message id it uses has text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.ultrasearch.crawler.CrawlerErrorMessage;
import org.junit.jupiter.api.Test;

/** The options, the configuration checks and the messages of ImtCrawler. */
class CommandLineTest extends CrawlerTestBase
{
  @Test
  void helpPrintsTheUsage() throws Exception
  {
    Run run = run( "-help");
    assertEquals( 0, run.exit);
    assertTrue( run.out.contains( "Usage: ImtCrawler [options]"), run.out);
    assertTrue( run.out.contains( "-config <filename>        read the settings from this configuration file"));
  }

  @Test
  void versionPrintsTheBanner() throws Exception
  {
    Run run = run( "-version");
    assertEquals( 0, run.exit);
    assertTrue( run.out.startsWith( "Web Crawler Release 9"), run.out);
    assertTrue( run.out.contains( "Copyright"));
  }

  @Test
  void unknownOptionIsRefusedWithTheUsage() throws Exception
  {
    Run run = run( "-bogus");
    assertEquals( 1, run.exit);
    assertTrue( run.err.contains( "Unknown option: -bogus"), run.err);
    assertTrue( run.out.contains( "Usage: ImtCrawler"));
  }

  @Test
  void configWithoutUserStops() throws Exception
  {
    // The file has a DATABASE line but no USER line.
    Files.writeString( dir.resolve( "imtcrawler.cfg"), "DATABASE localhost:1521:orcl\n");
    Run run = run( "-config", "imtcrawler.cfg");
    assertEquals( 1, run.exit);
    assertTrue( run.err.contains( "The configuration file names no database user (USER)."), run.err);
  }

  @Test
  void configIsReadFromStandardInput() throws Exception
  {
    // Fills the standard input of the next run; with "-config -", the settings are read from that
    // input.
    input = Files.writeString( dir.resolve( "stdin.cfg"),
			       "USER scott/tiger\nDATABASE localhost:1521:orcl\nAGENT from stdin\n").toFile();
    Run run = run( "-config", "-", "-index");
    assertEquals( 0, run.exit, run.err);
    assertTrue( run.out.contains( "User agent: from stdin\n"), run.out);
  }

  @Test
  void databaseHostPortAndSidAreChecked() throws Exception
  {
    Run run = crawl( "DATABASE localhost:1:orcl\n", "-index");
    assertEquals( 0, run.exit, run.err);
    assertTrue( run.out.contains( "Database connection: jdbc:oracle:thin:@localhost:1:orcl"));
    // A port with a non-digit is refused, and a descriptor with only host and port is refused for
    // lacking a SID.
    assertEquals( 1, crawl( "DATABASE localhost:1x:orcl\n").exit);
    assertTrue( crawl( "DATABASE localhost:1521\n").err.contains( "has no SID"));
  }

  @Test
  void agentKeepsEveryWord() throws Exception
  {
    // The value runs to the end of the line, spaces included.
    Run run = crawl( "AGENT my crawler bot\n", "-index");
    assertTrue( run.out.contains( "User agent: my crawler bot\n"), run.out);
  }

  @Test
  void mailUserWithoutPasswordIsReportedMissing() throws Exception
  {
    // MAILUSER is given without the slash and password part that USER uses, as in scott/tiger.
    Run run = crawl( "MAILUSER someone\nMAILSERVER localhost\nMAILARCHIVE arch\nMAILTABLE lists\n");
    assertEquals( 1, run.exit);
    assertTrue( run.err.contains( "The mail settings are incomplete; missing: MAILUSER (password)"), run.err);
  }

  @Test
  void printTimeStartsEachLineWithTheTime() throws Exception
  {
    Run run = crawl( "", "-index", "-print_time");
    assertEquals( 0, run.exit, run.err);
    // In multiline mode, a line must begin with two-digit hours, minutes and seconds and a space,
    // as written by CustomPrintWriter.
    assertTrue( Pattern.compile( "(?m)^\\d\\d:\\d\\d:\\d\\d Database user: scott$").matcher( run.out).find(),
		run.out);
  }

  @Test
  void logFileHoldsTheWholeLogExceptInTestMode() throws Exception
  {
    Run run = crawl( "", "-index", "-log", "logs/crawl.log");
    assertEquals( 0, run.exit, run.err);
    String log = Files.readString( dir.resolve( "logs/crawl.log"));
    assertTrue( log.contains( "Configuration file: imtcrawler.cfg") && log.contains( "Documents fetched: 0"), log);
    // With -log, nothing goes to standard output.
    assertEquals( "", run.out);
    crawl( "", "-index", "-test", "-log", "test.log");
    // Under -test, the log file is not created even though -log is given.
    assertFalse( Files.exists( dir.resolve( "test.log")));
  }

  @Test
  void singleOptionStringTakesTheLogNameAsWritten() throws Exception
  {
    Files.writeString( dir.resolve( "imtcrawler.cfg"), "USER scott/tiger\nDATABASE localhost:1521:orcl\n");
    // The whole command line is one string, and the log path keeps its mixed case and creates the
    // Logs directory.
    Run run = run( "-oracle -config imtcrawler.cfg -index -log Logs/Crawl.LOG");
    assertEquals( 0, run.exit, run.err);
    assertTrue( Files.readString( dir.resolve( "Logs/Crawl.LOG")).contains( "Documents fetched: 0"));
    // -log as the last token has no file name after it.
    run = run( "-oracle -config imtcrawler.cfg -log");
    assertEquals( 1, run.exit);
    assertTrue( run.err.contains( "The -log option needs a file name."), run.err);
  }

  @Test
  void everyMessageIdHasAText() throws Exception
  {
    String source = Files.readString( Paths.get( "src/main/java/ImtCrawler.java"));
    CrawlerErrorMessage messages = new CrawlerErrorMessage( Locale.ENGLISH);
    // Catches each number passed first to getMsg or getDateMsg, allowing whitespace after the
    // parenthesis.
    Matcher m = Pattern.compile( "get(?:Date)?Msg\\(\\s*(\\d+)").matcher( source);
    int ids = 0;
    while (m.find())
      {
	assertFalse( messages.getMsg( Integer.parseInt( m.group( 1))).isBlank());
	ids++;
      }
    // More than 180 ids must be found, so a pattern that matches nothing cannot pass.
    assertTrue( ids > 180);
    // Looks up the Product text by key, and it must contain the 9 shown in the banner.
    assertTrue( messages.getMsg( "Product").contains( "9"));
  }
}
