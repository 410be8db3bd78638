/*
 * Crawls a loopback site, and in one case a folder of files, through the crawler run as a child
 * process, then checks the stored rows, the printed counts and the exit code. The site links to
 * pages in scope, a redirect, a missing page, a robots-disallowed folder and a host outside the
 * INCLUDE rule. Later tests vary one thing each: command-line limits, restarts, separate tables,
 * recrawls, syncs, callbacks, the telnet statistics port, scope rules, a proxy, and file crawls
 * with display prefixes.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Web and file crawls through ImtCrawler and the engine. */
class CrawlTest extends CrawlerTestBase
{
  /**
   * Mixes double, single and root-relative quoting. It links a redirect, a page the server lacks
   * and a path that robots.txt disallows.
   */
  static final String INDEX = "<a href=\"a.html\">a</a> <a href='b.html'>b</a> <a href=\"/moved\">m</a>"
    + " <a href=\"missing.html\">x</a> <a href=\"private/secret.html\">s</a>";

  @BeforeEach
  void site() throws Exception
  {
    startSite();
    pages.put( "/", html( "Home", INDEX + "<a href=\"http://localhost:" + server.getAddress().getPort()
			  + "/other.html\">o</a>"));
    pages.put( "/a.html", page( 200, "text/html", "<html><head><title>Page A</title><meta content=\"Ann\" "
				+ "name=\"author\"></head><body>Text of A <a href=\"c.txt#top\">c</a></body></html>"));
    pages.put( "/b.html", page( 200, "text/html; charset=UTF-8", "<title>Café</title><a href=\"/\">home</a>"));
    pages.put( "/c.txt", page( 200, "text/plain", "plain words"));
    pages.put( "/moved", page( 302, "text/html", "", "Location", "/target.html"));
    pages.put( "/target.html", html( "Target", ""));
    pages.put( "/other.html", html( "Other", ""));
    pages.put( "/private/secret.html", html( "Secret", ""));
    pages.put( "/robots.txt", page( 200, "text/plain", "User-agent: *\nDisallow: /private/\n"));
  }

  String config()
  {
    // Every test starts from this seed and scope; tests append lines or pass flags.
    return "SEED " + site + "/\nINCLUDE 127.0.0.1\nCOLLECT TITLE\n";
  }

  @Test
  void crawlStoresTheInScopePages() throws Exception
  {
    Run run = crawl( config() + "COLLECT TITLE AUTHOR BODY CONTENT_TYPE FORMAT_TYPE LANGUAGE DS_ID\n"
		     + "DATASOURCEID 7\n");
    assertEquals( 0, run.exit, run.err);
    // Seven rows: the redirect keeps its 302 and its target is stored separately, while other.html
    // and the robots-disallowed private page are absent.
    assertEquals( Map.of( "/", 200, "/a.html", 200, "/b.html", 200, "/c.txt", 200, "/moved", 302,
			  "/target.html", 200, "/missing.html", 404), statuses());
    Map<String, Object> a = rows( "SELECT * FROM crawl WHERE url = '" + site + "/a.html'").get( 0);
    assertEquals( 1, ((Number) a.get( "DEPTH")).intValue());
    assertEquals( "Page A", a.get( "TITLE"));
    assertEquals( "Ann", a.get( "AUTHOR"));
    // The stored body is the title text followed by the visible body text, with tags removed.
    assertEquals( "Page A Text of A c", a.get( "BODY"));
    assertEquals( "HTML", a.get( "FORMAT_TYPE"));
    assertEquals( "en", a.get( "LANGUAGE"));
    assertEquals( 7, ((Number) a.get( "DS_ID")).intValue());
    byte[] body = ("<html><head><title>Page A</title><meta content=\"Ann\" name=\"author\"></head>"
		   + "<body>Text of A <a href=\"c.txt#top\">c</a></body></html>").getBytes( UTF_8);
    // The checksum is the MD5 of the exact bytes served, printed as 32 hex digits; %032x keeps any
    // leading zeros.
    assertEquals( String.format( "%032x", new BigInteger( 1, MessageDigest.getInstance( "MD5").digest( body))),
		  a.get( "CHECKSUM"));
    Map<String, Object> c = rows( "SELECT * FROM crawl WHERE url = '" + site + "/c.txt'").get( 0);
    // c.txt is reached only through a.html, so its depth is one more than a.html's.
    assertEquals( 2, ((Number) c.get( "DEPTH")).intValue());
    assertEquals( "TEXT", c.get( "FORMAT_TYPE"));
    assertEquals( "text/plain", c.get( "CONTENT_TYPE"));
    // The é in the title survives only if the declared UTF-8 charset is honoured.
    assertEquals( "Café", rows( "SELECT title FROM crawl WHERE url = '" + site + "/b.html'").get( 0).get( "TITLE"));
    assertTrue( run.out.contains( site + "/missing.html: status 404"), run.out);
    // Without -verbose only failures print a status line.
    assertFalse( run.out.contains( site + "/a.html: status"));
    assertTrue( run.out.contains( "Documents fetched: 7") && run.out.contains( "New documents: 5")
		&& run.out.contains( "Failed documents: 1"), run.out);
  }

  @Test
  void depthLimitAndVerboseTimes() throws Exception
  {
    Run run = crawl( config(), "-depth", "1", "-verbose", "-print_time");
    // With -depth 1, a.html (depth 1) is stored but c.txt (depth 2) is not.
    assertFalse( statuses().containsKey( "/c.txt"));
    assertTrue( statuses().containsKey( "/a.html"));
    // -verbose prints every status, and -print_time adds the fetch time in milliseconds.
    assertTrue( run.out.matches( "(?s).*" + site + "/a.html: status 200 \\(\\d+ ms\\).*"), run.out);
  }

  @Test
  void pageLimitThenRestartCrawlsTheRestOfTheQueue() throws Exception
  {
    // A single thread with -page 2 stops after two fetched documents, leaving the rest queued.
    crawl( config(), "-page", "2", "-thread", "1");
    assertEquals( 2, rows( "SELECT url FROM crawl WHERE status IS NOT NULL").size());
    Run run = crawl( config(), "-restart");
    assertEquals( 0, run.exit, run.err);
    // The restart fetches the five queued documents, so all seven rows now have a status.
    assertEquals( 7, rows( "SELECT url FROM crawl WHERE status IS NOT NULL").size());
    assertTrue( run.out.contains( "Documents fetched: 5"), run.out);
  }

  @Test
  void separateQueueTableAndMappedColumns() throws Exception
  {
    String config = config() + "MAPPING URL/page_url STATUS/http_status\n";
    // An -index run fetches nothing.
    Run index = crawl( config, "-index");
    assertTrue( index.out.contains( "Documents fetched: 0"), index.out);
    crawl( config, "-urltable", "docs", "-queue", "pending", "-page", "3", "-thread", "1");
    // Three queue rows flagged 1 remain after the three-page crawl.
    assertEquals( 3, rows( "SELECT * FROM pending WHERE enqueue_status = 1").size());
    Run run = crawl( config, "-urltable", "docs", "-queue", "pending", "-restart");
    assertEquals( 0, run.exit, run.err);
    // The mapped column names replace url and status in the -urltable table.
    assertEquals( 7, rows( "SELECT page_url FROM docs WHERE http_status IS NOT NULL").size());
    assertEquals( 0, rows( "SELECT * FROM pending WHERE enqueue_status = 1").size());
  }

  @Test
  void unchangedDocumentsKeepTheirRowsUnlessRecrawled() throws Exception
  {
    crawl( config());
    pages.put( "/a.html", html( "Page A2", "<a href=c.txt>c</a>"));
    Run second = crawl( config());
    // Only a.html's content changed between the crawls; the other four documents that answered 200
    // count as unchanged.
    assertTrue( second.out.contains( "Changed documents: 1") && second.out.contains( "Unchanged documents: 4"),
		second.out);
    assertEquals( "Page A2", rows( "SELECT title FROM crawl WHERE url = '" + site + "/a.html'").get( 0).get( "TITLE"));
    Run third = crawl( config(), "-recrawl");
    // -recrawl counts all five 200 documents as changed even though none differ from the second
    // crawl.
    assertTrue( third.out.contains( "Changed documents: 5") && third.out.contains( "Unchanged documents: 0"),
		third.out);
  }

  @Test
  void syncRefetchesOneStatusAndPurgesThoseStillFailing() throws Exception
  {
    crawl( config());
    pages.put( "/", html( "Home", INDEX + "<a href=\"new.html\">n</a>"));
    pages.put( "/new.html", html( "New", ""));
    // The sync run fetches just the single document that had 404; the new.html link added to the
    // home page is not followed.
    Run run = crawl( config(), "-sync", "404");
    assertTrue( run.out.contains( "Documents fetched: 1"), run.out);
    // Without purge the row that still fails is kept.
    assertTrue( statuses().containsKey( "/missing.html"));
    crawl( config(), "-sync", "404", "purge");
    Map<String, Integer> statuses = statuses();
    assertFalse( statuses.containsKey( "/missing.html"));
    // Purge drops only the still-failing row, leaving the other six.
    assertEquals( 6, statuses.size());
    crawl( config(), "-sync", "all");
    // A sync of all statuses does not add the newly linked page either.
    assertFalse( statuses().containsKey( "/new.html"));
  }

  @Test
  void callbackRunsAfterTheLaunchToken() throws Exception
  {
    Run run = crawl( config() + "SQL_CALLBACK CREATE TABLE done AS SELECT COUNT(*) AS n FROM crawl\n");
    assertEquals( 0, run.exit, run.err);
    StringBuilder token = new StringBuilder();
    // The expected token is the 100 characters with codes 0 to 99, in order, at the start of
    // standard error.
    for (char ch = 0; ch < 100; ch++)
      token.append( ch);
    assertTrue( run.err.startsWith( token.toString()));
    // The callback ran after the crawl, so its table counts all seven rows.
    assertEquals( 7, ((Number) rows( "SELECT n FROM done").get( 0).get( "N")).intValue());
  }

  @Test
  void telnetPortGivesTheStatisticsDuringTheCrawl() throws Exception
  {
    pages.put( "/b.html", ex -> {
	try {
	  // The delay keeps the crawl running long enough for the telnet port to be polled.
	  Thread.sleep( 4000);
	} catch (InterruptedException e) {
	}
	page( 200, "text/html", "<title>slow</title>").handle( ex);
      });
    int port;
    // Binding port 0 and closing the socket yields a port number the crawler can then listen on.
    try (ServerSocket free = new ServerSocket( 0)) {
      port = free.getLocalPort();
    }
    CompletableFuture<Run> crawl = CompletableFuture.supplyAsync( () -> {
	try {
	  return crawl( config(), "-telnet_port", Integer.toString( port));
	} catch (Exception e) {
	  throw new RuntimeException( e);
	}
      });
    String stats = null;
    // Connection attempts fail until the crawler opens the port, so the loop retries every 100 ms,
    // giving up after 100 tries.
    for (int i = 0; i < 100 && stats == null; i++)
      {
	try (Socket s = new Socket( "127.0.0.1", port);
	     BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), UTF_8))) {
	  // Joins the first two lines the port sends, which must include both counters.
	  stats = in.readLine() + in.readLine();
	} catch (java.io.IOException e) {
	  Thread.sleep( 100);
	}
      }
    assertTrue( stats != null && stats.startsWith( "Documents fetched: ") && stats.contains( "New documents: "),
		String.valueOf( stats));
    // Waiting here also keeps the site running until the background crawl ends.
    assertEquals( 0, crawl.get().exit);
  }

  @Test
  void scopeRules() throws Exception
  {
    String other = "http://localhost:" + server.getAddress().getPort();
    pages.put( "/", html( "Home", "<a href=a.html>a</a><a href=docs/d.html>d</a><a href=x.bin>x</a>"
			  + "<a href=private/s.html>s</a><a href=slow.html>t</a><a href=" + other + "/o.html>o</a>"));
    pages.put( "/docs/d.html", html( "D", ""));
    pages.put( "/x.bin", page( 200, "application/octet-stream", "xx"));
    pages.put( "/private/s.html", html( "S", ""));
    pages.put( "/o.html", html( "O", ""));
    pages.put( "/slow.html", ex -> {
	try {
	  // Sleeps longer than READ_TIMEOUT 1 allows, so this fetch times out.
	  Thread.sleep( 2500);
	} catch (InterruptedException e) {
	}
	html( "slow", "").handle( ex);
      });
    pages.put( "/robots.txt", page( 200, "text/plain",
				    "User-agent: testbot\nDisallow: /private/\n\nUser-agent: *\nDisallow: /\n"));
    crawl( "SEED " + site + "/\nAGENT testbot\nINCLUDE ^127.0\nPATH_EXCLUDE /docs\nMIMEINCLUDE text/html\n"
	   + "READ_TIMEOUT 1\n");
    // INCLUDE ^127.0 drops the localhost link, PATH_EXCLUDE drops /docs, MIMEINCLUDE drops x.bin
    // and robots.txt drops /private/; the timed-out page is stored with 999.
    assertEquals( Map.of( "/", 200, "/a.html", 200, "/slow.html", 999), statuses());

    // Deleting the database file makes the second crawl start from empty tables.
    Files.delete( dir.resolve( "orcl.mv.db"));
    pages.remove( "/slow.html");
    // Now localhost is excluded by pattern, robots.txt is ignored and a.html is blacklisted, so
    // /docs, x.bin and /private are fetched.
    crawl( "SEED " + site + "/\nEXCLUDE localhost$\nROBOT_EXCLUSION IGNORE\nBLACKLIST " + site + "/a.html\n");
    // With its handler removed the slow page answers 404.
    assertEquals( Map.of( "/", 200, "/docs/d.html", 200, "/x.bin", 200, "/private/s.html", 200,
			  "/slow.html", 404), statuses());
  }

  @Test
  void proxyCarriesRequestsExceptToExcludedDomains() throws Exception
  {
    List<String> proxied = new CopyOnWriteArrayList<>();
    HttpServer proxy = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0), 0);
    String direct = "http://localhost:" + server.getAddress().getPort() + "/a.html";
    proxy.createContext( "/", ex -> {
	proxied.add( ex.getRequestURI().toString());
	// Every proxied request gets a page linking a.html through the localhost name, so only that
	// link leads on.
	html( "via proxy", "<a href=\"" + direct + "\">a</a>").handle( ex);
	ex.close();
      });
    proxy.start();
    try {
      crawl( "SEED " + site + "/\nPROXY http 127.0.0.1 " + proxy.getAddress().getPort()
	     + "\nNOPROXY localhost\nROBOT_EXCLUSION IGNORE\nCOLLECT TITLE\n");
    } finally {
      proxy.stop( 0);
    }
    assertEquals( List.of( site + "/"), proxied);
    assertEquals( "Page A", rows( "SELECT title FROM crawl WHERE url = '" + direct + "'").get( 0).get( "TITLE"));
  }

  @Test
  void fileCrawlFollowsDirectoriesWithinTheLocalScope() throws Exception
  {
    Path docs = Files.createDirectories( dir.resolve( "docs/sub"));
    Files.createDirectories( dir.resolve( "docs/skip"));
    Files.writeString( docs.resolveSibling( "a.html"), "<title>A</title><a href=\"gone.html\">g</a>");
    Files.writeString( docs.resolve( "b.txt"), "b");
    Files.writeString( dir.resolve( "docs/skip/c.txt"), "c");
    // The directory exists, so its URI path ends with a slash and the relative names below join
    // onto root directly.
    String root = "file://" + dir.resolve( "docs").toUri().getRawPath();
    Run run = crawl( "SEED " + root + "\nLOCAL_FILE_EXCLUDE " + dir.resolve( "docs/skip") + "\nFDS_URL_PREFIX "
		     + root + "\nFDS_DISP_PREFIX http://docs.example/\n");
    assertEquals( 0, run.exit, run.err);
    // The skip folder is excluded, the link to a file that does not exist is stored with 404, and
    // stored URLs swap the file prefix for the display prefix.
    assertEquals( Map.of( "http://docs.example/a.html", 200, "http://docs.example/gone.html", 404,
			  "http://docs.example/sub/b.txt", 200), statuses());
    // access_url keeps the file URL the document was read from.
    assertEquals( root + "sub/b.txt", rows( "SELECT access_url FROM crawl WHERE url = 'http://docs.example/sub/b.txt'")
		  .get( 0).get( "ACCESS_URL"));
  }
}
