/*
 * Crawls a small local site of two HTML pages and one octet-stream document, then checks the crawl
 * table through SQL. It tests three things: that each text page's body is mirrored into the cache
 * directory, what CACHEFULLACTION does once the 1 MB cache limit is reached, and that FILTERPATH
 * pipes a binary document through an external program on a recrawl.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cache of crawled text and the filter program for documents that are not text. */
class CacheFilterTest extends CrawlerTestBase
{
  @BeforeEach
  void site() throws Exception
  {
    startSite();
    pages.put( "/", html( "Home", "home text <a href=a.html>a</a> <a href=doc.bin>d</a>"));
    pages.put( "/a.html", html( "A", "text of a"));
    pages.put( "/doc.bin", page( 200, "application/octet-stream", "binary words"));
  }

  @Test
  void cacheWritesEachTextAndStoresItsServerPath() throws Exception
  {
    // CACHE names the local directory, relative to the test directory, while SRVCACHE is the path
    // recorded in the table, so the two differ on purpose.
    Run run = crawl( "SEED " + site + "/\nCACHE cache 1\nSRVCACHE /srv/cache\nCOLLECT CACHE_FILE_PATH BODY\n");
    assertEquals( 0, run.exit, run.err);
    List<Map<String, Object>> rows = rows( "SELECT body, cache_file_path FROM crawl WHERE status = 200 AND body IS NOT NULL");
    // Only the home page and a.html count, because doc.bin is stored without a body when no filter
    // is set.
    assertEquals( 2, rows.size());
    for (Map<String, Object> row : rows)
      {
	Path path = Path.of( (String) row.get( "CACHE_FILE_PATH"));
	// The stored path is the SRVCACHE directory plus the crawl subdirectory, but the file itself
	// is read from the local cache/crawl directory by its name alone.
	assertEquals( Path.of( "/srv/cache/crawl"), path.getParent());
	assertEquals( row.get( "BODY"), Files.readString( dir.resolve( "cache/crawl").resolve( path.getFileName())));
      }
    assertEquals( 2, Files.list( dir.resolve( "cache/crawl")).count());
  }

  @Test
  void fullCacheStopsTheCrawlOrOnlyTheCaching() throws Exception
  {
    // Each big page is 750,000 characters, so two of them exceed the 1 MB cache.
    String big = "word ".repeat( 150000);
    pages.put( "/", html( "Home", big + "<a href=a.html>a</a>"));
    pages.put( "/a.html", html( "A", big + "<a href=b.html>b</a>"));
    pages.put( "/b.html", html( "B", "small"));
    String config = "SEED " + site + "/\nCACHE cache 1\nCOLLECT CACHE_FILE_PATH\n";
    // A single thread fixes the fetch order: home, then a.html, then b.html.
    Run run = crawl( config + "CACHEFULLACTION stop\n", "-thread", "1");
    assertTrue( run.out.contains( "The cache is full (1 MB); action: stop"), run.out);
    // Only home and a.html are fetched before the stop, and b.html never gets a status.
    assertEquals( 2, rows( "SELECT url FROM crawl WHERE status IS NOT NULL").size());
    assertTrue( Files.exists( Path.of( (String) rows( "SELECT cache_file_path FROM crawl WHERE url = '" + site
						      + "/'").get( 0).get( "CACHE_FILE_PATH"))));
    // Removes the database file so the second crawl does not see the first run's rows.
    Files.delete( dir.resolve( "orcl.mv.db"));
    run = crawl( config + "CACHEFULLACTION continue\n", "-thread", "1");
    assertEquals( 3, statuses().size());
    // b.html is small, but it gets no cache path because caching stayed off after the cache
    // filled.
    assertNull( rows( "SELECT cache_file_path FROM crawl WHERE url = '" + site + "/b.html'").get( 0).get( "CACHE_FILE_PATH"));
  }

  @Test
  void filterTurnsBinaryDocumentsIntoText() throws Exception
  {
    Path script = dir.resolve( "totext.sh");
    // The script turns its input to upper case, so "binary words" comes back as "BINARY WORDS".
    Files.writeString( script, "#!/bin/sh\ntr a-z A-Z\n");
    script.toFile().setExecutable( true);
    String select = "SELECT body, format_type FROM crawl WHERE url = '" + site + "/doc.bin'";
    crawl( "SEED " + site + "/\nCOLLECT BODY FORMAT_TYPE\n");
    assertEquals( "BINARY", rows( select).get( 0).get( "FORMAT_TYPE"));
    assertNull( rows( select).get( 0).get( "BODY"));
    // -recrawl fetches doc.bin again, this time with the filter set.
    Run run = crawl( "SEED " + site + "/\nCOLLECT BODY FORMAT_TYPE\nFILTERPATH " + script + " 2\n", "-recrawl");
    assertEquals( 0, run.exit, run.err);
    assertEquals( "BINARY WORDS", rows( select).get( 0).get( "BODY"));
    assertEquals( "FILTERED", rows( select).get( 0).get( "FORMAT_TYPE"));
  }
}
