package oracle.ultrasearch.crawler;

/** Thrown by WebCrawler's init and begin once the engine has logged the failure. */
public class WebCrawlerException extends Exception
{
  /**
   * Carries only the message text; no cause is kept.
   */
  public WebCrawlerException( String message)
  {
    super( message);
  }
}
