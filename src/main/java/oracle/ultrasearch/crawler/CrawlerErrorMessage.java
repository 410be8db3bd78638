package oracle.ultrasearch.crawler;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/** CrawlerErrorMessage - the crawler's message catalogue, read from
 * CrawlerErrorMessage.properties beside this class.
 */
public class CrawlerErrorMessage
{
  private final ResourceBundle m_bundle;

  public CrawlerErrorMessage()
  {
    this( Locale.getDefault());
  }

  public CrawlerErrorMessage( Locale locale)
  {
    // FORMAT_PROPERTIES restricts the lookup to .properties files and never loads class bundles; a
    // key that is missing makes getString throw MissingResourceException.
    m_bundle = ResourceBundle.getBundle( "oracle.ultrasearch.crawler.CrawlerErrorMessage", locale,
	ResourceBundle.Control.getControl( ResourceBundle.Control.FORMAT_PROPERTIES));
  }

  /** Returns the text for a key such as "Product" or "Copyright". */
  public String getMsg( String key)
  {
    return m_bundle.getString( key);
  }

  /** Returns message id's text with {0}, {1} ... filled in; with no values, the pattern untouched. */
  public String getMsg( int id, String... values)
  {
    String pattern = m_bundle.getString( Integer.toString( id));
    // With no values the pattern never passes through MessageFormat, so any quotes or braces in it
    // print exactly as written.
    return (values.length == 0) ? pattern : MessageFormat.format( pattern, (Object[]) values);
  }

  /** Returns message id's text with the time filled in as a date. */
  public String getDateMsg( int id, long time)
  {
    // The long is read as epoch milliseconds; the pattern decides how the date is shown.
    return MessageFormat.format( m_bundle.getString( Integer.toString( id)), new Date( time));
  }
}
