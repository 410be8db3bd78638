/*
 * Holds the cookie rules the crawler reads straight from these package-level fields: whether
 * cookies are kept at all, whether each cookie sent, kept or refused is logged, and three limits
 * on size and count.
 */
package oracle.ultrasearch.crawler;

/** CookiePolicy - the cookie rules the crawler applies; a limit of 0 means no limit.
 */
public class CookiePolicy
{
  final boolean m_supportCookie;
  final boolean m_trace;
  final int m_maxCookieSize;
  final int m_maxDomainCookies;
  final int m_maxTotalCookies;

  public CookiePolicy( boolean supportCookie, boolean trace)
  {
    // Only switches cookies on or off; all three limits are 0, so none of them applies.
    this( supportCookie, 0, 0, 0, trace);
  }

  public CookiePolicy( int maxCookieSize, int maxDomainCookies, int maxTotalCookies,
		       boolean trace)
  {
    this( true, maxCookieSize, maxDomainCookies, maxTotalCookies, trace);
  }

  private CookiePolicy( boolean supportCookie, int maxCookieSize, int maxDomainCookies,
			int maxTotalCookies, boolean trace)
  {
    m_supportCookie = supportCookie;
    m_maxCookieSize = maxCookieSize;
    m_maxDomainCookies = maxDomainCookies;
    m_maxTotalCookies = maxTotalCookies;
    m_trace = trace;
  }
}
