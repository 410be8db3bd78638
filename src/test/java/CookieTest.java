/*
 * Checks that the crawler keeps cookies from responses and sends them back, using a loopback site
 * where the login page sets a session cookie and two member pages answer 403 unless the request
 * carries it. Each test crawls the same site under different cookie settings and reads both the
 * stored statuses and the trace output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cookies kept from responses and sent back, within the configured limits. */
class CookieTest extends CrawlerTestBase
{
  @BeforeEach
  void site() throws Exception
  {
    startSite();
    pages.put( "/", page( 200, "text/html", "<a href=login.html>in</a>", "Set-Cookie", "a=1; Path=/"));
    pages.put( "/login.html", page( 200, "text/html", "<a href=p1.html>1</a><a href=p2.html>2</a>",
				    "Set-Cookie", "session=abc123; Path=/"));
    // Shared by both member pages: status 200 only when the Cookie header holds session=abc123,
    // otherwise 403, so the stored status shows whether the cookie came back.
    Page members = ex -> {
	String cookie = ex.getRequestHeaders().getFirst( "Cookie");
	page( (cookie != null && cookie.contains( "session=abc123")) ? 200 : 403, "text/html", "members").handle( ex);
      };
    pages.put( "/p1.html", members);
    pages.put( "/p2.html", members);
  }

  String config( String cookies)
  {
    return "SEED " + site + "/\n" + cookies;
  }

  @Test
  void cookiesComeBackOnlyWhenEnabled() throws Exception
  {
    Run run = crawl( config( "COOKIE_ENABLED\nTRACE_COOKIE\n"));
    assertEquals( Map.of( "/", 200, "/login.html", 200, "/p1.html", 200, "/p2.html", 200), statuses());
    assertTrue( run.out.contains( "Cookie kept: session=abc123 (domain 127.0.0.1)"), run.out);
    assertTrue( run.out.contains( "Cookie sent: a=1 (to 127.0.0.1)"), run.out);
    // The same crawl without COOKIE_ENABLED, on the same database, leaves 403 in both member rows.
    crawl( config( "TRACE_COOKIE\n"));
    assertEquals( Map.of( "/", 200, "/login.html", 200, "/p1.html", 403, "/p2.html", 403), statuses());
  }

  @Test
  void cookiesPastTheLimitsAreRefused() throws Exception
  {
    // Under these size limits the session cookie is refused, so p1.html is stored with 403.
    Run run = crawl( config( "COOKIE_ENABLED\nTRACE_COOKIE\nCOOKIE_SIZE 5 5 10\n"));
    assertTrue( run.out.contains( "Cookie refused: session=abc123 (domain 127.0.0.1)"), run.out);
    assertEquals( 403, statuses().get( "/p1.html"));
    // Under a different second limit the root's cookie a=1 is still kept while the session cookie
    // is refused.
    run = crawl( config( "COOKIE_ENABLED\nTRACE_COOKIE\nCOOKIE_SIZE 5 1 100\n"), "-thread", "1");
    assertTrue( run.out.contains( "Cookie kept: a=1") && run.out.contains( "Cookie refused: session=abc123"), run.out);
    assertEquals( 403, statuses().get( "/p1.html"));
  }
}
