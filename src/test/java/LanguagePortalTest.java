/*
 * Covers two crawl kinds on a loopback site: language detection trained from local text files, and
 * a portal crawl that must stay under its URL base. Each test crawls once and reads the stored
 * language column for chosen pages through the language helper.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Language detection from training documents, and the crawl of a portal's content area. */
class LanguagePortalTest extends CrawlerTestBase
{
  @BeforeEach
  void site() throws Exception
  {
    startSite();
  }

  String language( String url) throws Exception
  {
    // Takes the first row for the page's full URL and fails if the page was never stored.
    return (String) rows( "SELECT language FROM crawl WHERE url = '" + site + url + "'").get( 0).get( "LANGUAGE");
  }

  @Test
  void languageIsTheNearestTrainingProfile() throws Exception
  {
    Files.createDirectories( dir.resolve( "train"));
    // Training texts sit in the train folder named by TRAININGDOCDIR; each TRAINING_DOC line pairs
    // a file with a language code.
    Files.writeString( dir.resolve( "train/english.txt"), "The weather was fine and the children played in the "
		       + "garden while their mother read the newspaper about the election that was held this week.");
    Files.writeString( dir.resolve( "train/german.txt"), "Das Wetter war schön und die Kinder spielten im Garten, "
		       + "während ihre Mutter die Zeitung über die Wahl las, die in dieser Woche stattgefunden hat.");
    pages.put( "/", html( "Start", "<a href=en.html>en</a> <a href=de.html>de</a>"));
    pages.put( "/en.html", html( "News", "Where is the train station? I would like to buy a ticket for the next train."));
    pages.put( "/de.html", html( "Nachrichten", "Wo ist der Bahnhof? Ich möchte eine Fahrkarte für den nächsten Zug kaufen."));
    // The default is fr, so a page that fell back to the default would not pass as en or de.
    Run run = crawl( "SEED " + site + "/\nCOLLECT LANGUAGE\nAUTO_LANGUAGE_DETECTION\nTRAININGDOCDIR train\n"
		     + "TRAINING_DOC english.txt en\nTRAINING_DOC german.txt de\nDEFAULTLANGUAGE fr\n");
    assertEquals( 0, run.exit, run.err);
    assertEquals( "en", language( "/en.html"));
    assertEquals( "de", language( "/de.html"));
  }

  @Test
  void portalCrawlStaysUnderTheUrlBase() throws Exception
  {
    pages.put( "/portal/", html( "Portal", "<a href=a.html>a</a> <a href=/outside.html>o</a>"));
    pages.put( "/portal/a.html", html( "A", "<a href=../portal/b.html>b</a>"));
    pages.put( "/portal/b.html", html( "B", ""));
    pages.put( "/outside.html", html( "Out", ""));
    // No SEED line: the crawl starts from PT_URLBASE, and the name and site id appear in the
    // output.
    Run run = crawl( "DATASOURCETYPE 5\nPT_URLBASE " + site + "/portal/\nPT_SITEID 42\nPT_NAME Sales\nPT_DEFLANG de\n"
		     + "COLLECT LANGUAGE\n");
    assertEquals( 0, run.exit, run.err);
    assertTrue( run.out.contains( "Portal content area Sales, site id 42"), run.out);
    // outside.html, linked from the portal page but outside the base, is not stored;
    // ../portal/b.html resolves back inside it.
    assertEquals( Map.of( "/portal/", 200, "/portal/a.html", 200, "/portal/b.html", 200), statuses());
    // The stored language is the one PT_DEFLANG gives.
    assertEquals( "de", language( "/portal/a.html"));
  }
}
