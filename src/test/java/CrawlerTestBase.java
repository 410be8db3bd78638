/*
 * Runs the crawler as a separate Java process in a per-test temporary directory, serves test pages
 * from an in-process HTTP server on loopback, and reads the database file the crawler leaves
 * there. A test fills pages before crawling; crawl writes the config, run launches and waits for
 * the process, and rows and statuses query the result.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts ImtCrawler in a child JVM in a temporary folder, serves pages on loopback and reads the
 * database file the crawl wrote.
 */
abstract class CrawlerTestBase
{
  /**
   * Writes one response to an exchange; the server closes the exchange afterwards.
   */
  interface Page { void handle( HttpExchange ex) throws IOException; }

  static final class Run
  {
    int exit;
    String out;
    String err;
  }

  /**
   * The crawler's working directory, so its config, output files and database all live here.
   */
  @TempDir Path dir;
  HttpServer server;
  String site;
  /**
   * Concurrent because the server's pool threads read it while tests may add or replace pages.
   */
  final Map<String, Page> pages = new ConcurrentHashMap<>();
  /** The crawler's standard input. */
  File input = new File( "/dev/null");

  /** Serves the pages on a free loopback port; site is its root URL without the slash. */
  void startSite() throws IOException
  {
    server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0), 0);
    server.createContext( "/", ex -> {
	// Looks up the path only, so query strings do not affect which page is served; unknown paths
	// get a 404 page.
	Page page = pages.get( ex.getRequestURI().getPath());
	if (page == null)
	  page = page( 404, "text/html", "<html><title>Not found</title></html>");
	page.handle( ex);
	ex.close();
      });
    // A cached pool so a deliberately slow page does not hold up other requests.
    server.setExecutor( Executors.newCachedThreadPool());
    server.start();
    site = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stopSite()
  {
    // Tests that never call startSite leave server null.
    if (server != null)
      server.stop( 0);
  }

  static Page page( int status, String type, String body, String... headers)
  {
    return ex -> {
      byte[] data = body.getBytes( UTF_8);
      ex.getResponseHeaders().set( "Content-Type", type);
      // Headers come as name/value pairs; an odd trailing name is ignored.
      for (int i = 0; i + 1 < headers.length; i += 2)
	ex.getResponseHeaders().add( headers[i], headers[i + 1]);
      // For HttpServer, -1 means no body, as used by the empty redirect; otherwise the exact
      // length is sent.
      ex.sendResponseHeaders( status, data.length == 0 ? -1 : data.length);
      ex.getResponseBody().write( data);
    };
  }

  static Page html( String title, String body)
  {
    return page( 200, "text/html", "<html><head><title>" + title + "</title></head><body>" + body
		 + "</body></html>");
  }

  /** Writes imtcrawler.cfg (database settings first, then config) and runs the crawler on it. */
  Run crawl( String config, String... args) throws Exception
  {
    // The DATABASE line's last part, orcl, names the database file that rows later opens.
    Files.writeString( dir.resolve( "imtcrawler.cfg"),
		       "USER scott/tiger\nDATABASE localhost:1521:orcl\n" + config);
    List<String> all = new ArrayList<>( List.of( "-config", "imtcrawler.cfg"));
    all.addAll( List.of( args));
    return run( all.toArray( new String[0]));
  }

  Run run( String... args) throws Exception
  {
    // Uses the same Java executable and class path as the test, so the crawler sees the same
    // classes.
    List<String> cmd = new ArrayList<>( List.of(
      new File( System.getProperty( "java.home"), "bin/java").getPath(),
      "-cp", System.getProperty( "java.class.path"), "ImtCrawler"));
    cmd.addAll( List.of( args));
    File out = dir.resolve( "stdout.txt").toFile(), err = dir.resolve( "stderr.txt").toFile();
    Process p = new ProcessBuilder( cmd).directory( dir.toFile()).redirectOutput( out)
      .redirectError( err).redirectInput( ProcessBuilder.Redirect.from( input))
      .start();
    // After 120 s the process is killed and the test fails rather than hanging.
    if (!p.waitFor( 120, TimeUnit.SECONDS))
      {
	p.destroyForcibly();
	throw new AssertionError( "the crawler did not end");
      }
    Run run = new Run();
    run.exit = p.exitValue();
    run.out = Files.readString( out.toPath());
    run.err = Files.readString( err.toPath());
    return run;
  }

  /** The rows of a query on the crawl's database, each column by its upper-case name. */
  List<Map<String, Object>> rows( String sql) throws Exception
  {
    List<Map<String, Object>> rows = new ArrayList<>();
    // Opens the file named after the config's database name in the temporary directory, with the
    // same credentials as the USER line.
    try (Connection c = DriverManager.getConnection( "jdbc:h2:" + dir.resolve( "orcl")
						       + ";MODE=Oracle", "scott", "tiger");
	 ResultSet rs = c.createStatement().executeQuery( sql)) {
      while (rs.next())
	{
	  Map<String, Object> row = new TreeMap<>();
	  for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
	    row.put( rs.getMetaData().getColumnName( i),
		     (rs.getObject( i) instanceof Clob) ? rs.getString( i) : rs.getObject( i));
	  rows.add( row);
	}
    }
    return rows;
  }

  /** url -> status of every row of the table crawl. */
  Map<String, Integer> statuses() throws Exception
  {
    Map<String, Integer> result = new TreeMap<>();
    for (Map<String, Object> row : rows( "SELECT url, status FROM crawl"))
      result.put( (site == null) ? (String) row.get( "URL") : ((String) row.get( "URL")).replace( site, ""),
		  row.get( "STATUS") == null ? null : ((Number) row.get( "STATUS")).intValue());
    return result;
  }
}
