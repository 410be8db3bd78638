/*
 * Starts a crawl from the command line: run scans the options, reads a keyword-per-line
 * configuration file, checks the combined settings and passes them to the WebCrawler singleton
 * before calling init, begin and the statistics report. Options arrive either as separate argv
 * entries or, when the sole argument contains "-oracle", as one whitespace-split string;
 * getNexttoken serves both forms and can replay one token. setLocale and OpenLogFile pre-scan argv
 * through the shared cursor m_tokenCount and reset it to zero. readConfigFile runs after the
 * option loop and before withinMaxFileDescriptor, which needs the caching and filter settings it
 * records.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ultrasearch.crawler.CookiePolicy;
import oracle.ultrasearch.crawler.CrawlerErrorMessage;
import oracle.ultrasearch.crawler.WebCrawler;
import oracle.ultrasearch.crawler.WebCrawlerException;
import oracle.ultrasearch.util.LazyOutputStream;
import oracle.ultrasearch.util.io.CustomPrintWriter;

/** ImtCrawler - the crawler program that utilizes the WebCrawler java class.
 */
public class ImtCrawler implements Runnable
{

/**
 * Stays -1 unless -telnet_port gives an integer; run passes it unchanged as the third argument of
 * m_crawler.init.
 */
private int m_telnet_port = -1; // telnet monitoring module port no.
/**
 * A DATABASE line replaces the default; run builds an oci8 JDBC URL with no database part only
 * while the value still equals LOCAL_ORACLE and the options were not passed as one "-oracle"
 * string.
 */
private String m_database = LOCAL_ORACLE; // database name, contains host, port and SID
/**
 * Filled by each -seed value and each SEED line, copied into an array in run and then emptied;
 * with sync > 0 its entries are read but not passed on.
 */
private Vector m_seedList = null;
/**
 * Filled by BLACKLIST lines, one URL per line; run hands it over as an array only when it is
 * non-empty, then clears it.
 */
private Vector m_blackList = null;
/**
 * Lower-cased MIME types from all MIMEINCLUDE lines, appended in file order; null means no
 * MIMEINCLUDE line was seen, and run then sets no MIME list.
 */
private String[] m_mimeInclude = null;
/**
 * Paths from LOCAL_FILE_INCLUDE and LOCAL_FILE_EXCLUDE lines after normalising through a file URL;
 * they reach the crawler only while file protocol support stays on.
 */
private String[] m_fileInclude = null;
private String[] m_fileExclude = null;
/**
 * Raw tokens from PATH_INCLUDE and PATH_EXCLUDE lines, appended across lines and passed on
 * whatever the file protocol setting.
 */
private String[] m_pathInclude = null;
private String[] m_pathExclude = null;
/**
 * Default names for the eight core URL-table columns; a MAPPING line replaces one and also fills
 * the matching slot of m_urlTableColumnNames, while run only prints these fields.
 */
private String m_urlColName = "url";
private String m_depthColName = "depth";
private String m_checksumColName = "checksum";
private String m_lastmodColName = "last_modified";
private String m_statusColName = "status";
private String m_urlidColName = "url_id";
private String m_accessurlColName = "access_url";
private String m_enqueueStatusColName = "enqueue_status";
/**
 * Set by FILTERPATH only after the named file is found to exist; non-null turns filtering on in
 * run and adds two descriptors per filter, plus two, to the descriptor test.
 */
private String m_filterPath = null;
/**
 * Updated by -thread before the configuration file is read, so FILTERPATH sees the command-line
 * value when it rejects more filters than threads.
 */
private int m_threadNum = 5; // number of threads, default 5
private int m_filterNum = 1; // number of filters
/**
 * Turned on by any CACHE line, which also requires a directory or exits, so run can rely on
 * m_cacheDir being non-null whenever this is true.
 */
private boolean m_cachingOn = false;
/**
 * run validates and forwards the two marks only when either differs from its default; the
 * configuration accepts a high mark of 1 to 100 and a low mark of 0 or more.
 */
private int m_cacheQueHighMark = CACHE_QUEUE_DEFAULT_HIGH_WATERMARK; // percentage (1-100) of the full cached_queue
private int m_cacheQueLowMark = CACHE_QUEUE_DEFAULT_LOW_WATERMARK; // percentage of the full cache queue
/**
 * -1 means CACHE gave no size, which run reports with a separate message; a given size below 1 is
 * raised to 1.
 */
private int m_cacheSize = -1; // cache size
private String m_cacheDir = null; // Local machine cache path
private String m_serverCacheDir = null; // server machine cache path
private String m_archiveDir = null; // Local machine archive path
/**
 * Replaced by the whole CACHEFULLACTION value, its tokens joined with single spaces, and passed to
 * setCacheOn.
 */
private String m_cacheFullAction = "stop";
/**
 * Character set names passed to setCacheOn and setDefaultCharSet; CACHECHARSET and DEFAULTCHARSET
 * lines replace them.
 */
private String m_cacheCharSet = "8859_1";
private String m_defaultCharSet = "8859_1";
private String m_defaultLanguage = "en";
/**
 * m_user is set by USER and must be non-null after the configuration is read or run exits; m_argv
 * is the untouched argument array that getNexttoken walks.
 */
private String m_user = null; private String m_argv[];
/**
 * Both writers are rebuilt as UTF-8 at the start of run, and OpenLogFile may swap m_log for a
 * CustomPrintWriter over the log file stream, so m_log is always a CustomPrintWriter there, which
 * -print_time relies on when it casts it.
 */
private PrintWriter m_log = null; // default to system.out
private PrintWriter m_err = null; // default to system.err
/**
 * Portal content-area values from the PT_ lines, forwarded to the crawler as they stand and null
 * when their line is absent.
 */
protected String m_portal_contentarea_urlbase = null;
protected String m_portal_contentarea_siteid = null;
protected String m_portal_contentarea_deflang = null;
protected String m_portal_contentarea_name = null;
/**
 * Created only when a log file name was given; run calls switchToFile on it after m_crawler.init
 * succeeds and skips that call in test mode.
 */
private LazyOutputStream m_lazyout = null;
private boolean isTestMode = false;
private boolean m_fileProtocol = true;
/**
 * Seconds from READ_TIMEOUT, 1 to 86400; 0 means unset, in which case run reads the crawler's own
 * timeout back in milliseconds only to print it.
 */
private int m_readTimeout = 0;
/**
 * Joined SQL_CALLBACK text; when present, run sends the launch-success token on stderr after init
 * and then passes the statement to the crawler.
 */
private String m_sqlCallbackStmt = null;
private boolean m_autoLanguageDetection = false;
private String m_trainingDocDir = null;
/**
 * Flat list built by TRAINING_DOC lines, each adding exactly two tokens in order; run copies it
 * into an array, empties it and drops the reference.
 */
private Vector m_trainSet = null;
/**
 * Domain suffixes from NOPROXY lines, each starting with a dot, grown by one element per line in
 * file order.
 */
private String[] m_proxyExclusion = null;
/**
 * DATASOURCEID and COLLECT DS_ID must come together: readConfigFile exits if only one of them is
 * present, and only with both passes m_ds_id on.
 */
private int m_ds_id = -1;
private boolean m_ds_set = false; // true if DataSourceID is set
/**
 * Free text from AGENT, DS_NAME and SCHEDULE lines, tokens rejoined with single spaces; m_agent
 * goes to setUserAgentName, the other two are only printed.
 */
private String m_agent = null;
private String m_dsName = null;
private String m_schedName = null;
/**
 * -nocache and -index set the first two flags; run passes one to the crawler only when the other
 * is false, so giving both options passes neither.
 */
private boolean m_crawlOnly = false;
private boolean m_indexOnly = false;
private boolean m_forceRecrawl = false;
private boolean m_ignoreRobotsExclusion = false;
/**
 * Cookie settings from COOKIE_ENABLED, TRACE_COOKIE and COOKIE_SIZE; the three sizes stay 0 unless
 * COOKIE_SIZE gives three integers of at least 1.
 */
private boolean m_supportCookie = false;
private boolean m_traceCookie = false;
private int m_totalCookies = 0;
private int m_totalDomainCookies = 0;
private int m_maxCookieSize = 0;

/**
 * Boundary inside m_urlTableColumnNames: slots below it are the core columns MAPPING renames,
 * slots from it on mirror m_collectionSet.
 */
private static final int S_CORE_ATTR_COUNT = 8; // core attribute columns setting for a crawler

/**
 * Names chosen by COLLECT: the upper-cased override after "/" if given, else the upper-cased
 * keyword itself; run only prints them.
 */
private String m_titleColName = null;
private String m_bodyColName = null;
private String m_authorColName = null;
private String m_crawltimeColName = null;
private String m_cntlengthColName = null;
private String m_cnttypeColName = null;
private String m_insoFormatColName = null;
private String m_languageColName = null;
private String m_cacheFilePathColName = null;
private String m_datasourceColName = null;
/**
 * Set by DATASOURCETYPE; -1 means unset and is passed to the crawler as it is.
 */
private int m_dataSourceType = -1;
private static final int S_OPTION_ATTR_COUNT = 10; // the number of supported options (as columns)

/**
 * One flag per optional COLLECT keyword, in the order TITLE, BODY, AUTHOR, CRAWL_TIME,
 * CONTENT_LENGTH, CONTENT_TYPE, FORMAT_TYPE, LANGUAGE, CACHE_FILE_PATH, DS_ID; run passes the
 * array only when at least one flag is set.
 */
private boolean[] m_collectionSet = { false, false, false, false, false, false,
					false, false, false, false };

// Column names: the 8 core attributes followed by the 10 optional
// ones corresponding to the elements of m_collectionSet.
//
private String[] m_urlTableColumnNames = {
	null,	// The first 8 core attributes.
	null,
	null,
	null,
	null,
	null,
	null,
	null,
					// The remaining 10 correspond to
					// the elements of
					// m_collectionSet.
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null
 };

private static final String PROG_NAME =	"ImtCrawler";

/**
 * Built for the default locale; setLocale replaces it when -locale is given, so messages printed
 * before that call use the default locale.
 */
private CrawlerErrorMessage m_crwerr =  new CrawlerErrorMessage();
private Locale m_locale = null;
private WebCrawler m_crawler;
/**
 * Cursor into m_argv used by getNexttoken when no tokenizer is given; the pre-scans in setLocale
 * and OpenLogFile end by resetting it to 0.
 */
private int m_tokenCount = 0;

/**
 * Number of chars in the token sendLaunchSuccessToken writes, which are the char codes 0 through
 * 99.
 */
public static final int CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH = 100;
public static final int CACHE_QUEUE_DEFAULT_HIGH_WATERMARK = 10;
public static final int CACHE_QUEUE_DEFAULT_LOW_WATERMARK = 1;

protected boolean DEBUG_TIMING = false; // Turning this on produces timing messages for debugging.

public static final String LOCAL_ORACLE = "LOCAL";

/**
 * run prints the localized product message with everything from its last '9' character onward
 * replaced by this string.
 */
public static final String PRODUCT_VERSION = "9.2.0.7 Production";

  /**
   * run ends the process with System.exit on every path, so the call below does not return to
   * main.
   */
  public static void main( String argv[])
  {
    ImtCrawler ic = new ImtCrawler( argv);
    ic.run();
  }

  /**
   * Marks on stderr that startup got through m_crawler.init; run calls it only when SQL_CALLBACK
   * is configured, after init and after the log switch to its file, and before begin.
   */
  public void sendLaunchSuccessToken()
  {
    if (DEBUG_TIMING)
      m_err.println( "Time(seconds)=" + System.currentTimeMillis()/1000 +
		     " -- " + PROG_NAME + ": crawler begins transmitting launch-success token");
    // The token is the chars with codes 0, 1, ... 99 in order, written with print so no line
    // separator follows it.
    char[] tokenChars = new char[CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH];
    for (int i = 0; i < CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH; i++)
      tokenChars[i] = (char) i;
    String token = new String( tokenChars);
    m_err.print( token);
    // PrintWriter auto-flush acts only on println, printf and format, so after a bare print the
    // flush has to be done by hand.
    m_err.flush(); // Must flush m_err.
    if (DEBUG_TIMING)
      m_err.println( "Time(seconds)=" + System.currentTimeMillis()/1000 +
		     " -- " + PROG_NAME + ": crawler completes transmitting launch-success token");
  }

  /**
   * Only keeps the arguments and creates the seed and blacklist vectors; all parsing and
   * validation happens in run.
   */
  public ImtCrawler( String argv[])
  {
    m_argv = argv;

    m_seedList = new Vector();
    m_blackList = new Vector();
  }

  /**
   * Returns the path unmodified.
   *
   * @param path the path to modify
   */
  public String fixPathSlashes( String path)
  {
    // Callers such as FILTERPATH rely on null passing through, since a missing token then reaches
    // their own null check.
    if (path == null) {
      return null;
    }

    return path;
  }

  public void run()
  {
    // verbose is only reported after parsing; restart starts true and -restart turns it false
    // before it reaches m_crawler.init.
    boolean verbose = false;
    boolean restart = true;
    // -1 when there are no arguments, which exits right after the writers are set up.
    int argvLast = m_argv.length-1;
    String base_table = "crawl";
    String queue_table = null;
    String configFile = "imtcrawler.cfg"; // default config file name
    // Local copy starting at the default of 5; -thread changes both it and m_threadNum, and this
    // local value sizes the descriptor test and setMaxThreads.
    int threadNum = m_threadNum;
    int max_page = 0,
      max_depth = -1; // initialized to -1, because the first
		     // level of seed URLs needs to be crawled,
		     // the depth of which is thus 0.
    int sync = 0; // sync code
    int syncMode = 0; // sync code passed to the crawler, plus 10000 to purge
    // Non-null only when the sole argument contains "-oracle"; getNexttoken then reads from it
    // instead of m_argv.
    StringTokenizer st = null;

    // Updated before each major step and printed with any exception other than WebCrawlerException
    // caught at the end of run.
    String lastStep = "beginning of run()";

    boolean isOracle = false;

    try {
      // If the JVM lacks the UTF8 encoding, both writers fall back to the platform default
      // encoding and the exception text goes to stderr.
      m_log = new CustomPrintWriter(
				   new OutputStreamWriter(System.out, "UTF8"), true /* auto flush */);
      m_err = new PrintWriter( new OutputStreamWriter(System.err, "UTF8"), true);
    } catch (UnsupportedEncodingException e) {
      m_log = new CustomPrintWriter( System.out, true);
      m_err = new PrintWriter( new OutputStreamWriter(System.err), true);
      m_err.println( e.toString());
    }

    if ( argvLast < 0 )
      {
	m_log.println(m_crwerr.getMsg( 30401));
	m_err.println(m_crwerr.getMsg( 30401));
	usage();
	System.exit( 1 );
      }

    // For argv[0], check whether the crawler is run by oracle.
    String firstArg = null;

    // Single-argument form: only a string containing "-oracle", in any case, is split; a single
    // ordinary option such as "-help" still goes through m_argv.
    if ( argvLast == 0 )
    {
      // For oracle, argv[0] = the whole option trunk,
      // for example "-oracle -log /tmp/out ..."
      firstArg = m_argv[0].toLowerCase();
      // check whether oracle exists in the argument string
      if ( firstArg.indexOf( "-oracle" ) != -1 )
      {
	// split the whole string into multiple tokens based on
	// whitespace
	st = new StringTokenizer( m_argv[0], " \t\r\n" );
	isOracle = true;
      }
    }

    // Initialize locale and locale specific Message
    lastStep = "setLocale()";
    // setLocale runs first so later messages use the chosen locale; it reads m_argv entries
    // directly, so -locale is found only as a separate argument. OpenLogFile then opens the log,
    // reading -log from the raw string in the "-oracle" form.
    setLocale( firstArg, argvLast);

    // Initialize log process
    String logName = OpenLogFile( isOracle, m_argv[0], argvLast);

    try {
      lastStep = "get WebCrawler and set log writer and jdbc driver";
      // All configuration goes into this shared instance; the log writer is set before any option
      // could print through it.
      m_crawler = WebCrawler.getInstance();

      m_crawler.setLogWriter(m_log, logName);
      m_crawler.setJdbcDriver("oracle.jdbc.driver.OracleDriver");

      String str = null;
      boolean load = false;
      lastStep = "scan command line";

      // When load is true getNexttoken hands back the previous token instead of reading, which
      // lets -seed and -sync return a token they read too far; load is cleared at the top so each
      // token is replayed once. Example: "-seed a b -thread 3" adds a and b, then -thread is
      // handled by the next pass.
      while ((str = getNexttoken( st, argvLast, load, str)) != null)
	{
	  load = false;

	  if (str.equals("-verbose"))
	    {
	      m_crawler.setVerbose( verbose = true);
	      continue;
	    }
	  else if (str.equals("-print_time"))
	    {
	      // Switches the log line prefix to time of day; the cast holds because m_log is always
	      // created as a CustomPrintWriter in run and OpenLogFile.
	      m_crawler.setPrintTime(true);
	      ((CustomPrintWriter)m_log).setMode(CustomPrintWriter.TIME_OF_DAY_MODE);
	      continue;
	    }
	  else if (str.equals("-depth"))
	    {
	      // The value must parse and be 0 or more, so max_depth stays at -1 only when -depth is
	      // absent, which run later reports with the no-depth message.
	      str = getNexttoken( st, argvLast, load, str);
	      if (str == null)
		{
		  m_log.println(m_crwerr.getMsg( 30402 ));
		  m_err.println(m_crwerr.getMsg( 30402 ));
		  usage();
		  System.exit( 1 );
		}
	      else {
		try {
		  max_depth = Integer.parseInt( str );
		} catch ( NumberFormatException nfe) {
		  m_log.println(m_crwerr.getMsg( 30403, str));
		  m_err.println(m_crwerr.getMsg( 30403, str));
		  usage();
		  System.exit( 1 );
		}
	      }
	      if (max_depth < 0) {
		m_log.println(m_crwerr.getMsg( 30404,
					       Integer.toString( max_depth )));
		m_err.println(m_crwerr.getMsg( 30404,
					       Integer.toString( max_depth )));
		usage();
		System.exit( 1 );
	      }
	      continue;
	    } // -depth
	  else if (str.equals("-urltable"))
	    {
	      str = getNexttoken( st, argvLast, load, str);
	      // A value beginning with "-" is taken as a missing name; the same rule applies to
	      // -telnet_port, -seed and -queue.
	      if ((str == null) || str.startsWith("-"))
		{
		  m_log.println(m_crwerr.getMsg( 30405));
		  m_err.println(m_crwerr.getMsg( 30405));
		  usage();
		  System.exit( 1 );
		}
	      else
		{
		  base_table = str;
		}
	    }
	  else if (str.equals("-telnet_port"))
	    {
	      str = getNexttoken( st, argvLast, load, str);
	      if ((str == null) || str.startsWith("-"))
		{
		  usage();
		  System.exit(1);
		}
	      try
		{
		  m_telnet_port = Integer.parseInt(str);
		}
	      catch (Exception e)
		{
		  usage();
		  System.exit(1);
		}
	      continue;
	    } // -telnet_port
	  else if (str.equals("-config"))
	    {
	      str = getNexttoken( st, argvLast, load, str);
	      // "-" alone names standard input.
	      if ((str == null) || (str.startsWith("-") && !str.equals("-")))
		{
		  m_log.println(m_crwerr.getMsg( 30406 ));
		  m_err.println(m_crwerr.getMsg( 30406 ));
		  usage();
		  System.exit( 1 );
		}
	      else
		{
		  configFile = fixPathSlashes( str);
		}
	      continue;
	    } // -config
	  else if (str.equals("-seed"))
	    {
	      str = getNexttoken( st, argvLast, load, str);
	      if ((str == null) || str.startsWith("-")) {
		m_log.println(m_crwerr.getMsg( 30407 ));
		m_err.println(m_crwerr.getMsg( 30407 ));
		usage();
		System.exit( 1 );
	      }
	      while (true) {
		m_seedList.addElement(str);

		str = getNexttoken( st, argvLast, load, str);
		// The first token that is absent or starts with "-" ends the seed list and is replayed
		// through load.
		if ((str == null) || str.startsWith("-")) {
		  load = true;
		  break;
		}
	      }
	      continue;
	    } // -seed
	  else if (str.equals("-queue"))
	    {
	      str = getNexttoken( st, argvLast, load, str);
	      if ((str == null) || str.startsWith("-"))
		{
		  m_log.println(m_crwerr.getMsg( 30425));
		  m_err.println(m_crwerr.getMsg( 30425));
		  usage();
		  System.exit( 1 );
		}
	      else
		{
		  queue_table = str;
		}
	    }
	  else if (str.equals("-sync"))
	    {
	      // -sync and -restart exclude each other in either order: this test catches -restart seen
	      // first, and the sync > 0 test under -restart catches -sync seen first.
	      if (!restart) /* Incompatible with -restart
			       option. */
		{
		  m_log.println(m_crwerr.getMsg( 30408 ));
		  m_err.println(m_crwerr.getMsg( 30408 ));
		  usage();
		  System.exit( 1 );
		}

	      String syncStr = getNexttoken( st, argvLast, load, str);

	      if (syncStr == null) {
		m_log.println(m_crwerr.getMsg( 30409 ));
		m_err.println(m_crwerr.getMsg( 30409 ));
		usage();
		System.exit( 1 );
	      }

	      // "all" becomes 3, any other value must be a positive integer; an optional following
	      // "purge", in any case, adds 10000 to form syncMode. Example: "-sync 404 purge" gives
	      // sync 404 and syncMode 10404, while "-sync all -verbose" gives 3 and replays -verbose.
	      String value = syncStr;
	      if ( value.equals( "all" ) == true)
		{
		  sync = 3;
		}
	      else
		{
		  try
		    {
		      int codeNumber = Integer.parseInt( value );
		      if (codeNumber > 0)
			{
			  sync = codeNumber;
			}
		      else {
			m_log.println(m_crwerr.getMsg(30410,
						       value));
			m_err.println(m_crwerr.getMsg(30410,
						       value));
			usage();
			System.exit( 1 );
		      }
		    } catch (NumberFormatException nfe) {
		      m_log.println(m_crwerr.getMsg(30411,
						     syncStr));
		      m_err.println(m_crwerr.getMsg(30411,
						     syncStr));
		      usage();
		      System.exit( 1 );
		    }
		}
	      str = getNexttoken( st, argvLast, load, syncStr);
	      if ((str != null) && str.toLowerCase().equals("purge")) {
		syncMode = sync + 10000;
	      } else {
		syncMode = sync;
		load = true;
	      }
	    } // -sync
	  else if (str.equals("-thread"))
	    {
	      str = getNexttoken( st, argvLast, load, str);
	      if (str == null) {
		m_log.println(m_crwerr.getMsg( 30412 ));
		m_err.println(m_crwerr.getMsg( 30412 ));
		usage();
		System.exit( 1 );
	      }
	      else {
		try {
		  // Must be a positive integer; the new count is also stored in m_threadNum for the later
		  // FILTERPATH check.
		  threadNum = Integer.parseInt( str );
		} catch ( NumberFormatException nfe) {
		  m_log.println(m_crwerr.getMsg( 30413,
						 str));
		  m_err.println(m_crwerr.getMsg( 30413,
						 str));
		  usage();
		  System.exit( 1 );
		}
	      }
	      if (threadNum <= 0)
		{
		  m_log.println(m_crwerr.getMsg( 30414,
						 Integer.toString( threadNum )));
		  m_err.println(m_crwerr.getMsg( 30414,
						 Integer.toString( threadNum )));
		  usage();
		  System.exit( 1 );
		}
	      this.m_threadNum = threadNum;
	    } // -thread
	  else if (str.equals("-page"))
	    {
	      // Must be a positive integer; unlike most other options, a bad value exits without
	      // printing usage.
	      str = getNexttoken( st, argvLast, load, str);
	      if (str == null)
		{
		  m_log.println(m_crwerr.getMsg( 30416));
		  m_err.println(m_crwerr.getMsg( 30416));
		  usage();
		  System.exit( 1 );
		}
	      else {
		try {
		  max_page = Integer.parseInt( str );
		  if ( max_page <= 0 )
		    {
		      m_log.println(m_crwerr.getMsg( 30417,
						     Integer.toString( max_page )));
		      m_err.println(m_crwerr.getMsg( 30417,
						     Integer.toString( max_page )));
		      System.exit( 1 );
		    }
		} catch ( NumberFormatException nfe) {
		  m_log.println(m_crwerr.getMsg( 30418, str));
		  m_err.println(m_crwerr.getMsg( 30418, str));
		  System.exit( 1 );
		}
	      }
	    } // -page
	  else if (str.equals("-restart"))
	    {
	      /* sync number means such users are trying to synchronize the urls */
	      if (sync > 0) {
		m_log.println(m_crwerr.getMsg( 30408));
		m_err.println(m_crwerr.getMsg( 30408));
		usage();
		System.exit( 1 );
	      }
	      restart = false;
	    } // -restart
	  else if (str.equals("-log")) {
	    // already processed
	    str = getNexttoken( st, argvLast, load, str);
	  } //-log
	  else if (str.equals("-locale")) {
	    // already processed
	    str = getNexttoken( st, argvLast, load, str);
	  } // -locale
	  else if (str.equals("-oracle")) {
	    // already processed before
	  } // -oracle
	  else if ( str.equals( "-test" ) ) {
	      // Test mode is forwarded at once and later keeps run from switching the lazy log stream
	      // to its file.
	      isTestMode = true;
	      m_crawler.setTestMode( isTestMode );
	  } // testMode
	  else if (str.equals("-help")) {
	      usage();
	      System.exit( 0 );
	  } // -help
	  else if (str.equals("-version")) {
	      // -version prints the two messages and exits with status 0 before any configuration is
	      // read.
	      m_log.println( m_crwerr.getMsg("Product"));
	      m_log.println( m_crwerr.getMsg("Copyright"));
	      System.exit( 0 );
	  } // -version
	  else if (str.equals("-nocache")) {
	      m_crawlOnly = true;
	  }
	  else if (str.equals("-index")) {
	      m_indexOnly = true;
	  }
	  else if (str.equals("-recrawl")) {
	      m_forceRecrawl = true;
	  }
	  else if (str.startsWith("-")) {
	    m_log.println(m_crwerr.getMsg( 30419, str));
	    m_err.println(m_crwerr.getMsg( 30419, str));

	    usage();
	    System.exit( 1);
	  }
	} // while true

      // print product name and version number
      m_log.println();
      // The banner keeps the localized text up to its last '9' character and appends
      // PRODUCT_VERSION.
      String versionHeader = m_crwerr.getMsg( "Product" );
      int indexNumber = versionHeader.lastIndexOf( "9" );
      String newVersionHeader = versionHeader.substring( 0, indexNumber ) +
	PRODUCT_VERSION;
      m_log.println( newVersionHeader );
      m_log.println(m_crwerr.getMsg( "Copyright"));
      m_log.println();

      m_log.println( "================== " +
		     m_crwerr.getMsg(30302) +
		     "==================" );
      // check if crawl-only or index-only is set
      if ( ( m_crawlOnly == true ) && ( m_indexOnly == false ) ) {
	  m_crawler.setCrawlOnly( m_crawlOnly );
	  // print out crawl only info
          m_log.println(m_crwerr.getMsg(30379));
      }
      else if ( ( m_indexOnly == true ) && ( m_crawlOnly == false ) ) {
	  m_crawler.setIndexOnly( m_indexOnly );
	  // print out index only info
          m_log.println(m_crwerr.getMsg(30380));
      }

      if ( m_forceRecrawl == true ) {
	  m_crawler.setForceRecrawl( m_forceRecrawl );
	  // print out recrawl info
          m_log.println(m_crwerr.getMsg(30381));
      }

      // Read configuration file
      m_log.println(m_crwerr.getMsg( 30516,
                                     configFile));

      lastStep = "read config file";
      // Configuration is read only after every option is parsed, so -thread is already in
      // m_threadNum, and before the descriptor test, which needs the caching and filter settings
      // set here.
      readConfigFile( configFile );

      lastStep = "test number of threads allowed";
      // Fails when the process cannot open the configuration file as many times at once as the
      // estimated crawl needs descriptors; see withinMaxFileDescriptor.
      if (withinMaxFileDescriptor( configFile, threadNum) == false)
	{
	  m_log.println(m_crwerr.getMsg( 30415,
					 Integer.toString( threadNum)));
	  m_err.println(m_crwerr.getMsg( 30415,
					 Integer.toString( threadNum)));

	  usage();
	  System.exit( 1);
	}

      // A USER line must have set a name; a USER line without a value only logs, leaving m_user
      // null unless an earlier line set it, and the run stops here.
      if (m_user == null)
	{
	  m_log.println(m_crwerr.getMsg( 30420));
	  m_err.println(m_crwerr.getMsg( 30420));
	  usage();
	  System.exit( 1);
	}

      m_log.println(m_crwerr.getMsg( 30501,
				     m_user));

      if (m_database != null)
	{
	  // URL choice: the "-oracle" string form uses kprb with m_database appended, the default
	  // LOCAL value uses oci8 with nothing after "@", and anything else uses thin with m_database
	  // appended. Example: DATABASE h:1234:s gives "jdbc:oracle:thin:@h:1234:s".
	  if ( isOracle )
	  {
	    m_crawler.setJdbcDataSource(
				      "jdbc:oracle:kprb:@" + m_database);
	    m_log.println(
			 m_crwerr.getMsg( 30502,
					  "jdbc:oracle:kprb:@", m_database ));
	  }
	  else if ( m_database.compareTo( LOCAL_ORACLE ) == 0 )
	  {
	    m_crawler.setJdbcDataSource(
				      "jdbc:oracle:oci8:@" );
	    m_log.println(
			  m_crwerr.getMsg( 30502,
					   "jdbc:oracle:oci8:@", "" ));
	  }
	  else
	  {
	    m_crawler.setJdbcDataSource(
				      "jdbc:oracle:thin:@" + m_database);
	    m_log.println(
			  m_crwerr.getMsg( 30502,
					   "jdbc:oracle:thin:@", m_database ));
	  }
	} else {
	  m_log.println(m_crwerr.getMsg( 30421 ));
	  m_err.println(m_crwerr.getMsg( 30421 ));
	  System.exit(1);
	}



      // The blacklist is sent as an array and the vector is cleared afterwards, so it holds no
      // entries once the crawl starts.
      if (m_blackList.size() > 0) {
	lastStep = "blacklist URL setup";
	String[] blackList = new String[ m_blackList.size() ];
	int i = 0;

	for ( Enumeration seeds = m_blackList.elements();
	      seeds.hasMoreElements(); ) {
	  blackList[i++] = (String)seeds.nextElement();
	}
	m_crawler.setBlacklistURLs( blackList );
	m_blackList.removeAllElements();
      }

      // Types 1 to 5 each print their own message, any type above 100 shares one message, and
      // other values except the unset -1 print an error line without stopping the run.
      lastStep = "display data source type";
      // print data source type
      switch(m_dataSourceType)
	  {
	  case 1:
	      m_log.println(m_crwerr.getMsg( 30540 ));
	      break;
	  case 2:
	      m_log.println(m_crwerr.getMsg( 30541 ));
	      break;
	  case 3:
	      m_log.println(m_crwerr.getMsg( 30542 ));
	      break;
	  case 4:
	      m_log.println(m_crwerr.getMsg( 30543 ));
	      break;
	  case 5:
	      m_log.println(m_crwerr.getMsg( 30544 ));
	      break;
	  default:
	      if ( m_dataSourceType > 100 )
		  m_log.println(m_crwerr.getMsg( 30545 ));
	      else if ( m_dataSourceType != -1 )
		  m_log.println(m_crwerr.getMsg( 30100,
						 "Invalid data source type id: " + m_dataSourceType,
						 "ImtCrawler.run, " + lastStep));
	  }

      lastStep = "display data source name";
      if ( m_dsName != null ) {
          m_log.println(m_crwerr.getMsg( 30539, m_dsName));
      }

      // While synchronizing (sync > 0) seeds are consumed but not copied, so i counts copied seeds
      // and only the first i slots are printed; the crawler then gets null instead of the array.
      lastStep = "seed URL setup";
      // Set seed URLs
      String[] seedURLs = new String[ m_seedList.size() ];
      int i = 0;
      for ( Enumeration seeds = m_seedList.elements();
	    seeds.hasMoreElements(); ) {
	if ( sync > 0 )
	  {
	    seeds.nextElement();
	    // During synchronization, the seed URLs are not needed.
	  }
	else {
	  seedURLs[i++] = (String)seeds.nextElement();
	}
      }

      if ( i > 0 ) {
	m_log.print(m_crwerr.getMsg( 30503 ));
	for ( int idx = 0; idx < i; idx++ )
	  {
	    m_log.print( " " + seedURLs[idx] );
	  }
	m_log.println();
      }
      m_seedList.removeAllElements();
      if (sync > 0)
	{
	  m_crawler.setSeedURLs( null ); // No seed URLs are passed
					 // during synchronization.
	}
      else
	{
	  m_crawler.setSeedURLs( seedURLs );
	}

      // The crawler may use between 1 and threadNum threads.
      m_crawler.setMinThreads( 1 );
      m_crawler.setMaxThreads( threadNum );

      m_log.println(m_crwerr.getMsg( 30504,
				     Integer.toString( threadNum)));

      // Without -queue the queue table shares the base table's name; queue_table is also the last
      // path element of the cache directory built below.
      if ( queue_table != null ) {
	m_crawler.setQueueTableName( queue_table );

	m_log.println(m_crwerr.getMsg( 30518,
				       queue_table));
      } else {
	queue_table = base_table;
	m_crawler.setQueueTableName( queue_table );
      }
      lastStep = "finish setting queueTableName = " + queue_table;

      m_crawler.setBaseTableName( base_table );
      m_log.println(m_crwerr.getMsg( 30505,
				     base_table));

      // set data source type
      m_crawler.setDataSourceType( m_dataSourceType);

      // Data source type 5 marks a portal crawl; the four portal values are passed whatever the
      // type, null when their PT_ lines are absent.
      if ( m_dataSourceType == 5 ) { // portal
	  m_crawler.setIsPortalCrawl( true );
      } else {
	  m_crawler.setIsPortalCrawl( false );
      }
      m_crawler.setPortalContentAreaName( m_portal_contentarea_name );
      m_crawler.setPortalContentAreaDefaultLanguage( m_portal_contentarea_deflang );
      m_crawler.setPortalContentAreaSiteid( m_portal_contentarea_siteid );
      m_crawler.setPortalContentAreaUrlbase( m_portal_contentarea_urlbase );

      // Set agent
      m_crawler.setUserAgentName( m_agent );

      // 0 means -page was not given; the crawler still receives it and the log prints the
      // no-page-limit message.
      m_crawler.setMaxPagesToCrawl( max_page );
      if ( max_page > 0 )
	{
	  m_log.println(m_crwerr.getMsg( 30506,
					 Integer.toString( max_page)));
	} else {
	  m_log.println(m_crwerr.getMsg( 30507 ));
	}

      // setLevelToFollowLinks is called only when -depth gave a value; otherwise it is not called
      // and the no-depth message is printed.
      if ( max_depth > -1 )
	{
	  m_crawler.setLevelToFollowLinks( max_depth );
	  m_log.println(m_crwerr.getMsg( 30508,
					 Integer.toString( max_depth)));
	}
      else
	{
	  m_log.println(m_crwerr.getMsg( 30509 ));
	}

      if (m_locale != null)
	{
	  m_log.println(m_crwerr.getMsg( 30525, m_locale.toString()));
	}

      lastStep = "set file protocol settings";
      // Local file include and exclude lists are passed only while file protocol support is on;
      // NO_FILE_PROTOCOL suppresses them even if given.
      m_crawler.setFileProtocolSupport( m_fileProtocol );
      if (m_fileProtocol == false) {
	m_log.println(m_crwerr.getMsg( 30522 ));
      } else {
	if ( m_fileInclude != null ) {
	  m_crawler.addLocalhostInclusions( m_fileInclude );
	  m_log.print(m_crwerr.getMsg( 30523 ));
	  for ( int idx = 0; idx < m_fileInclude.length; idx++ )
	    {
	      m_log.print( " " + m_fileInclude[idx] );
	    }
	  m_log.println();
	}
	if ( m_fileExclude != null ) {
	  m_crawler.addLocalhostExclusions( m_fileExclude );
	  m_log.print(m_crwerr.getMsg( 30524 ));
	  for ( int idx= 0; idx < m_fileExclude.length; idx++ )
	    {
	      m_log.print( " " + m_fileExclude[idx] );
	    }
	  m_log.println();
	}
      }

      // Path inclusions and exclusions are passed whatever the file protocol setting.
      if ( m_pathInclude != null ) {
	m_crawler.addPathInclusions( m_pathInclude );
	m_log.println(m_crwerr.getMsg( 30531 ));
	for ( int idx= 0; idx < m_pathInclude.length; idx++ )
	  {
	    m_log.println( "   " + m_pathInclude[idx] );
	  }
      }

      if ( m_pathExclude != null ) {
	m_crawler.addPathExclusions( m_pathExclude );
	m_log.println(m_crwerr.getMsg( 30532 ));
	for ( int idx= 0; idx < m_pathExclude.length; idx++ )
	  {
	    m_log.println( "   " + m_pathExclude[idx] );
	  }
      }

      // Configured seconds become milliseconds for the crawler: READ_TIMEOUT 30 gives 30000.
      // Without it the crawler's current value, in milliseconds, is divided back to seconds just
      // for the message.
      if ( m_readTimeout > 0 )
	{
	  m_crawler.setReadTimeout( m_readTimeout * 1000 );
	}
      else
	{
	  m_readTimeout = m_crawler.getReadTimeout() / 1000;
	}
      // Message 30517 is used as a MessageFormat pattern with the timeout in seconds as its only
      // argument.
      Format fmt = new MessageFormat(
				     m_crwerr.getMsg( 30517 ));
      Object args[] = { String.valueOf( m_readTimeout ) };

      m_log.println( fmt.format( args ) );

      m_crawler.setDefaultCharSet( m_defaultCharSet);
      m_log.println( m_crwerr.getMsg(30538, m_defaultCharSet));

      m_crawler.setDefaultLanguage( m_defaultLanguage);
      m_log.println( m_crwerr.getMsg(30537, m_defaultLanguage));

      m_crawler.setAutoLanguageDetection(m_autoLanguageDetection);

      if (m_ignoreRobotsExclusion) {
	  m_log.println("Robots exclusion is ignored");
      }

      if (m_trainingDocDir != null) {
	m_crawler.setTrainingDocDir( m_trainingDocDir );
      }

      // TRAINING_DOC pairs are flattened into one array in file order, reusing the seed counter i,
      // and the vector is released after the copy.
      if ( m_trainSet != null ) {
          String trainingDocList[] = new String[ m_trainSet.size() ];
          i = 0;
          for ( Enumeration trainingDocs = m_trainSet.elements();
                trainingDocs.hasMoreElements(); ) {
              trainingDocList[i++] = (String)trainingDocs.nextElement();
          }
          m_trainSet.removeAllElements();
          m_trainSet = null;
          m_crawler.setTrainingDocList( trainingDocList );
      }

      if (m_autoLanguageDetection) {
        m_log.println(m_crwerr.getMsg( 30520));
      } else {
        m_log.println(m_crwerr.getMsg( 30521));
      }

      if (verbose)
	{
	  m_log.println(m_crwerr.getMsg( 30529 ));
	} else {
	  m_log.println(m_crwerr.getMsg( 30530 ));
	}

      // The cache path is the cache directory plus the queue table name, adding a separator only
      // when missing: "/c" or "/c/" with queue "crawl" gives "/c/crawl" where the separator is
      // "/". The server cache path, if SRVCACHE was given, is built the same way.
      if (m_cachingOn) {
	lastStep = "set caching on settings";
	String separator = System.getProperty("file.separator");
	String path = null;
	String serverPath = null;

	if ((m_cacheDir.endsWith(separator) == false))
	  {
	    path = m_cacheDir.concat( separator).concat( queue_table);
	  } else {
	    path = m_cacheDir.concat( queue_table);
	  }

	if ( m_serverCacheDir != null ) {
	  if ((m_serverCacheDir.endsWith(separator) == false))
	    {
	      serverPath = m_serverCacheDir.concat( separator).concat( queue_table);
	    } else {
	      serverPath = m_serverCacheDir.concat( queue_table);
	    }
	}

	// check if cache directory exist
	File file = new File( m_cacheDir );
	// Only the base cache directory is checked: an existing one must be writable, a missing one is
	// created with its parents, and either failure exits.
	if ( file.exists() )
	{
	   if ( file.canWrite() == false )
	   {
	        m_err.println(m_crwerr.getMsg( 30725, m_cacheDir ));
	        m_log.println(m_crwerr.getMsg( 30725, m_cacheDir ));
	        System.exit(1);
	   }
	}
	else
	{
	   if ( file.mkdirs() == false )
	   {
		m_err.println(m_crwerr.getMsg( 30726, m_cacheDir ));
		m_log.println(m_crwerr.getMsg( 30726, m_cacheDir ));
	        System.exit(1);
	   }
	}

	m_crawler.setCacheOn( m_cacheSize, path, serverPath, m_cacheFullAction, m_cacheCharSet);
	// -1 means no size was configured, which selects the message without a size.
	if ( m_cacheSize == -1) {
	  m_log.println(m_crwerr.getMsg( 30526,
					 path, m_cacheFullAction));
	} else {
	  m_log.println(m_crwerr.getMsg( 30510,
					 path, String.valueOf( m_cacheSize ),
					 m_cacheFullAction));
	}
	
	// Set the cache queue high water mark, low water mark
	
	if ( ( m_cacheQueHighMark != CACHE_QUEUE_DEFAULT_HIGH_WATERMARK ) ||
	     ( m_cacheQueLowMark != CACHE_QUEUE_DEFAULT_LOW_WATERMARK ) ) 
	{
	    // Check if the cache queue low water mark is less than 
	    // the cache queue high water mark
	    if ( m_cacheQueLowMark >= m_cacheQueHighMark ) {
               // Reached only when caching is on and a mark differs from its default; the low mark
               // must be strictly below the high mark, so high 10 with low 10 exits here.
               m_err.println(m_crwerr.getMsg( 30744, 
                                              Integer.toString(m_cacheQueLowMark),
                                              Integer.toString(m_cacheQueHighMark)));
               m_log.println(m_crwerr.getMsg( 30744, 
                                              Integer.toString(m_cacheQueLowMark),
                                              Integer.toString(m_cacheQueHighMark)));
	        System.exit(1);
	    }
	    // Print a high water mark message
	    m_log.println(m_crwerr.getMsg( 30527, Integer.toString(m_cacheQueHighMark) ));
	    // Print a low water mark message
	    m_log.println(m_crwerr.getMsg( 30528, Integer.toString(m_cacheQueLowMark) ));

	    // Set the high water mark with the crawler.
	    m_crawler.setCacheQueHighMark( m_cacheQueHighMark );
	    // Set the low water mark with the crawler.
	    m_crawler.setCacheQueLowMark( m_cacheQueLowMark );
	}
      }

      // setFilterOn gets the path checked by FILTERPATH and the filter count, which is 1 unless
      // FILTERPATH gave one.
      if (m_filterPath != null) {
	lastStep = "set m_filterPath = " + m_filterPath;
	m_crawler.setFilterOn( m_filterPath, m_filterNum );
	fmt = new MessageFormat(
				m_crwerr.getMsg( 30511 ));
	args = new Object[] { m_filterPath, String.valueOf( m_filterNum ) };
	m_log.println( fmt.format( args ) );
      }

      // Proxy exclusions from NOPROXY lines are sent only if at least one such line was read.
      if ( m_proxyExclusion != null ) {
	  m_crawler.setProxyAddressExclusions( m_proxyExclusion );
      }

      // Without a filter, only plain text and HTML can be cached.
      if (m_mimeInclude != null)
	{
	  // The test compares lower-cased strings, matching how MIMEINCLUDE stores them; any other
	  // type while caching without a filter exits.
	  if ((m_cachingOn == true) && (m_filterPath == null))
	    {
	      for (int idx= 0; idx < m_mimeInclude.length; idx++ )
		{
		  if ((m_mimeInclude[idx].toLowerCase().equals("text/plain") == false) &&
		      (m_mimeInclude[idx].toLowerCase().equals("text/html") == false))
		    {
		      m_log.println(m_crwerr.getMsg( 30716 ));
		      m_err.println(m_crwerr.getMsg( 30716 ));
		      System.exit( 1 );
		    }
		}
	    }

	  // The list is forwarded whether or not caching is on; the check above applies only when
	  // caching without a filter.
	  m_crawler.setMimeTypesToRetrieve( m_mimeInclude );
	  m_log.print(m_crwerr.getMsg( 30512 ));
	  for ( int idx = 0; idx < m_mimeInclude.length; idx++ )
	    {
	      m_log.print( " " + m_mimeInclude[idx] );
	    }
	  m_log.println();
	}

      // Prints the column list: each core slot shows its MAPPING name if any, else its default,
      // and each chosen optional column follows with a ", " prefix. flag records any chosen
      // optional column, hasURLNames any slot holding a name.
      lastStep = "set page collection set and url column names";
      boolean flag = false;
      boolean hasURLNames = false; // Whether actual URL table
				   // column names are used instead
				   // of default column names.

      m_log.print(m_crwerr.getMsg( 30513 ));
      for (int idx = 0; idx < S_CORE_ATTR_COUNT; idx++)
	{
	  if (m_urlTableColumnNames[idx] != null)
	    {
	      // Only the eighth core column goes without a trailing comma, since optional columns add
	      // their own separator.
	      if (idx == (S_CORE_ATTR_COUNT - 1))
		{
		  m_log.print( " " + m_urlTableColumnNames[idx]);
		}
	      else
		{
		  m_log.print( " " + m_urlTableColumnNames[idx]
			       + ",");
		}
	      hasURLNames = true;
	    }
	  else {
	    switch (idx)
	      {
	      case 0:
		m_log.print( " " + m_urlColName + ",");
		break;
	      case 1:
		m_log.print( " " + m_depthColName + ",");
		break;
	      case 2:
		m_log.print( " " + m_checksumColName + ",");
		break;
	      case 3:
		m_log.print( " " + m_lastmodColName + ",");
		break;
	      case 4:
		m_log.print( " " + m_statusColName + ",");
		break;
	      case 5:
		m_log.print( " " + m_urlidColName + ",");
		break;
	      case 6:
		m_log.print( " " + m_accessurlColName + ",");
		break;
	      case 7:
		m_log.print( " " + m_enqueueStatusColName);
		break;
	      default:
		break;
	      }
	  }
	}

      for (int idx = 0; idx < S_OPTION_ATTR_COUNT; idx++) {
	if (m_collectionSet[idx] == true) {
	  m_log.print( ", ");
	  flag = true;

	  // A COLLECT token with "/name" fills this slot; a plain keyword leaves it as it was and
	  // prints the upper-cased keyword held in the name field.
	  if (m_urlTableColumnNames[S_CORE_ATTR_COUNT + idx] != null)
	    {
	      hasURLNames = true;
	      m_log.print(m_urlTableColumnNames[S_CORE_ATTR_COUNT + idx]);
	    }
	  else
	    {
	      switch (idx)
		{
		case 0:
		  m_log.print( m_titleColName);
		  break;
		case 1:
		  m_log.print( m_bodyColName);
		  break;
		case 2:
		  m_log.print( m_authorColName);
		  break;
		case 3:
		  m_log.print( m_crawltimeColName);
		  break;
		case 4:
		  m_log.print( m_cntlengthColName);
		  break;
		case 5:
		  m_log.print( m_cnttypeColName);
		  break;
		case 6:
		  m_log.print( m_insoFormatColName);
		  break;
		case 7:
		  m_log.print( m_languageColName);
		  break;
		case 8:
		  m_log.print( m_cacheFilePathColName);
		  break;
		case 9:
		  m_log.print( m_datasourceColName);
		  break;
		default:
		  break;
		}
	    }
	}
      }

      m_log.println();

      // Collection flags are sent only when at least one optional column was chosen, and the name
      // array only when any slot, core or optional, holds a name.
      if (flag == true)
	{
	  m_crawler.setUrlCollectSet( m_collectionSet );
	}

      if (hasURLNames == true)
	{
	  m_crawler.setUrlTableColumnNames( m_urlTableColumnNames );
	}

      // Only for printing: 3 ("all") and the listed codes print a message, other positive codes
      // print nothing but still reach init through syncMode.
      switch (sync)
	{
	case 3:
	  m_log.println(m_crwerr.getMsg( 30515 ));
	  break;

	case 200:
	case 301:
	case 302:
	case 400:
	case 401:
	case 402:
	case 403:
	case 404:
	case 405:
	case 406:
	case 407:
	case 408:
	case 409:
	case 410:
	case 500:
	case 501:
	case 502:
	case 503:
	case 504:
	case 505:
	case 999:
	  m_log.println(m_crwerr.getMsg( 30514,
					 Integer.toString( sync )));
	  break;

	default:
	  break;
	}

      // The callback statement is only printed here; it is handed to the crawler after init, next
      // to the launch token.
      if (m_sqlCallbackStmt != null) {
	fmt = new MessageFormat(
				m_crwerr.getMsg( 30519 ));
	args = new Object[] { m_sqlCallbackStmt };
	m_log.println( fmt.format( args ) );
      }

      if ( m_supportCookie ) {
          m_log.println(m_crwerr.getMsg( 30556));
      }

      if ( m_traceCookie ) {
          m_log.println(m_crwerr.getMsg( 30552));
      }

      // COOKIE_SIZE forces every size to at least 1, so m_totalCookies > 0 means that line was
      // read; with cookies enabled the limits go to the four-argument CookiePolicy in the order
      // maximum size, per-domain count, total count, trace flag. Otherwise only the two flags are
      // passed.
      if ( ( m_supportCookie ) && ( m_totalCookies > 0 ) ) {
            m_crawler.setCookiePolicy( new CookiePolicy( m_maxCookieSize,
                                                         m_totalDomainCookies,
                                                         m_totalCookies,
                                                         m_traceCookie ));
            m_log.println(m_crwerr.getMsg( 30549, Integer.toString(m_totalCookies)));
            m_log.println(m_crwerr.getMsg( 30551, Integer.toString(m_totalDomainCookies)));
            m_log.println(m_crwerr.getMsg( 30550, Integer.toString(m_maxCookieSize)));
      }
      else {
            m_crawler.setCookiePolicy( new CookiePolicy( m_supportCookie,
                                                         m_traceCookie ));
      }

      // These values come back from the crawler because DS_AGENT, SQL_HOOK_ID and the two SQL hook
      // lines store them there directly rather than in fields of this class.
      if ( m_crawler.getAgentName() != null )
      {
        m_log.println(m_crwerr.getMsg( 30536, m_crawler.getAgentName()));
      }

      if ( m_crawler.getHookID() != null ) {
        m_log.println(m_crwerr.getMsg( 30535, m_crawler.getHookID()));
      }

      if ( m_crawler.getCmdHookStmt() != null ) {
        m_log.println(m_crwerr.getMsg( 30533, m_crawler.getCmdHookStmt()));
      }

      if ( m_crawler.getResHookStmt() != null ) {
        m_log.println(m_crwerr.getMsg( 30534, m_crawler.getResHookStmt()));
      }

      if ( m_schedName != null ) {
        m_log.println(m_crwerr.getMsg( 30546, m_schedName));
      }

      m_log.println();
      m_log.println( "=================== " +
		     m_crwerr.getMsg(30301) +
		     "===================" );
      // start is taken before init, so the crawling time reported later includes initialisation.
      long start = System.currentTimeMillis();
      m_log.println(m_crwerr.getDateMsg( 30304, start ));

      lastStep = "initializing the crawler, m_telnet_port= "+ m_telnet_port;
      // init receives restart, the sync code with 10000 added for purge, and the telnet port, -1
      // when unset.
      m_crawler.init(restart, syncMode, m_telnet_port);
      m_crawler.setStartTime(start);

      lastStep = "open log file";
      // The lazy log stream is moved to its file only after init succeeded and never in test mode;
      // failing to open it exits with 1.
      if ((m_lazyout != null) && (isTestMode != true)) {
        try {
	 m_lazyout.switchToFile();
        } catch (IOException ioe) {
          m_err.println( "log file cannot be opened");
          System.exit(1);
        }
      }

      // The token goes out only after init and the log switch succeeded, and before begin starts
      // crawling.
      if ( m_sqlCallbackStmt != null ) {
	lastStep = "send launch success token";
	sendLaunchSuccessToken();
	m_crawler.setCallbackStmt( m_sqlCallbackStmt );
      }

      lastStep = "start m_crawler.begin()";
      // begin runs the crawl; the finish time and statistics are taken only after it returns
      // without throwing.
      m_crawler.begin();
      long finish = System.currentTimeMillis();
      m_log.println();
      m_log.println( "=================== " +
		     m_crwerr.getMsg(30303) +
		     "===================" );
      m_log.println(m_crwerr.getDateMsg( 30304, start ));
      m_log.println(m_crwerr.getDateMsg( 30334, finish ));

      // Elapsed milliseconds from before init to after begin returned.
      long total = finish - start;
      m_crawler.setCrawlingTime(total);
      m_crawler.reportCrawlingStatistics();
    }
    catch( Exception e)
      {
	// WebCrawlerException is not printed here; all other exceptions are written with lastStep and
	// a stack trace to both writers. Either way the log file, if any, is closed and the process
	// exits with 1.
	if ( ( e instanceof WebCrawlerException ) == false ) {
	  m_log.println(m_crwerr.getMsg( 30100,
					 e.toString(),
					 "ImtCrawler.run, " + lastStep));
	  m_err.println(m_crwerr.getMsg( 30100,
					 e.toString(),
					 "ImtCrawler.run, " + lastStep));
	  e.printStackTrace( m_err );
	  e.printStackTrace( m_log );
	}
	if (logName != null) {
	  m_log.close();
	}
	System.exit( 1 );
      }
    if (logName != null) {
      m_log.close();
    }
    System.exit( 0 );
  }

  /**
   * Printed to m_log only, not to stderr, in the current message locale.
   */
  private void usage()
    {
	m_log.println( m_crwerr.getMsg( 30616, PROG_NAME ));
	m_log.println();
	m_log.println( m_crwerr.getMsg( 30617 ));
	m_log.println( "-help                     " +
		       m_crwerr.getMsg( 30601 ));
	m_log.println( "-version                  " +
		       m_crwerr.getMsg( 30602 ));
	m_log.println( "-config <filename>        " +
		       m_crwerr.getMsg( 30603 ));
	m_log.println( "-queue <name>             " +
		       m_crwerr.getMsg( 30613 ));
	m_log.println( "-urltable <tableName>     " +
		       m_crwerr.getMsg( 30604 ));
	m_log.println( "-thread <number>          " +
		       m_crwerr.getMsg( 30605 ));
	m_log.println( "-seed <URL>+              " +
		       m_crwerr.getMsg( 30606 ));
	m_log.println( "-log <filename>           " +
		       m_crwerr.getMsg( 30607 ));
	m_log.println( "-depth <max_depth>        " +
		       m_crwerr.getMsg( 30608 ));
	m_log.println( "-page <max_page>          " +
		       m_crwerr.getMsg( 30609 ));
	m_log.println( "-restart                  " +
		       m_crwerr.getMsg( 30610 ));
	m_log.println( "-locale                   " +
		       m_crwerr.getMsg( 30614 ));
	m_log.println( "-sync [all|<code>] purge  " +
		       m_crwerr.getMsg( 30611 ));
	m_log.println( "-oracle                   " +
		       m_crwerr.getMsg( 30612 ));
	m_log.println( "-verbose                  " +
		       m_crwerr.getMsg( 30615 ));
	m_log.println();
    }


  // Reads the configuration file; "-" reads it from standard input.
  private void readConfigFile( String fileName)
    {
      // Keywords are matched after upper-casing the first token, so "seed" and "SEED" are the
      // same; only lines starting with "#" in the first column are comments, and a line starting
      // with "@END" ends this file. Unknown keywords exit. The token array is local, so an IMPORT
      // recursion leaves the caller's tokens intact.
      try
	{
	  BufferedReader br = null;
	  // "-" reads standard input as UTF-8; a named file must exist and be readable or the run
	  // exits before it is opened.
	  if ( fileName.compareTo( "-" ) == 0 )
	    {
	      br = new BufferedReader( new InputStreamReader(
							     System.in, "UTF8"), 1);
	    }
	  else
	    {
	      File fptr = new File( fileName );
	      if (( fptr.exists() == false ) ||
		  ( fptr.canRead() == false ))
		{
		  m_log.println(m_crwerr.getMsg( 30424,
						 fileName));
		  m_err.println(m_crwerr.getMsg( 30424,
						 fileName));
		  usage();

		  System.exit(1);
		}
	      br = new BufferedReader( new InputStreamReader(
							     new FileInputStream( fptr ), "UTF8" ));
	    }
	  // At most 50 tokens per line are kept; any beyond that are dropped without notice.
	  int maxToken =  50;
	  String strToken[] = new String[ maxToken ];
	  String line;

	  while (( line = br.readLine()) != null )
	    {
	      // ignore comments
	      if ( line.startsWith( "#" ) )
		{
		  continue;
		}
	      // finished reading config file
	      if ( line.startsWith( "@END" ))
		{
		  break;
		}

	      StringTokenizer st = new StringTokenizer( line );
	      int curToken = 0;
	      while ((st.hasMoreTokens() == true) &&
		     (curToken < maxToken)) {
		strToken[ curToken++] = st.nextToken();
	      }

	      // empty line
	      if (curToken == 0)
		{
		  continue;
		}

	      // Slots past the last token are nulled, so strToken[k] == null means the line has fewer
	      // than k+1 tokens; every keyword check below relies on this.
	      for ( int i=curToken; i < maxToken; i++)
		{
		  strToken[i] = null;
		}
	      strToken[0] = strToken[0].toUpperCase();

	      // import
	      if ( strToken[0].compareTo( "IMPORT" ) == 0 )
		{
		  // the first token is the name of import, following
		  // are the file lists to be imported
		  if ( strToken[1]!= null )
		    {
		      // Each listed file is read fully, in order, before the next token, including its own
		      // IMPORT lines and its end-of-file checks.
		      for ( int i=1; i < curToken; i++ )
			{
			  // recursive call
			  readConfigFile(fixPathSlashes( strToken[i]));
			}
		    }
		}
	      // http proxy
	      else if ( strToken[0].compareTo( "PROXY" ) == 0 )
		{
		  if ( strToken[1] != null )
		    {
		      // Form is PROXY http host [port]: the scheme must be exactly "http" or "HTTP", the
		      // host must resolve through InetAddress.getByName, and the port defaults to 80.
		      // Example: "PROXY http proxyhost" sets port 80.
		      if (( strToken[1].compareTo( "http" ) != 0 ) &&
			  ( strToken[1].compareTo( "HTTP" ) != 0 ))
			{
			  m_log.println(m_crwerr.getMsg( 30704,
							 strToken[1]));
			  m_err.println(m_crwerr.getMsg( 30704,
							 strToken[1]));
			  m_log.println(m_crwerr.getMsg( 30901 ));
			  System.exit( 1 );
			}

		      if ( strToken[2] != null )
			{
			  try {
			    InetAddress.getByName( strToken[2] );
			  } catch ( UnknownHostException uhe ) {
			    m_log.println(m_crwerr.getMsg( 30701,
							   strToken[2]));
			    m_err.println(m_crwerr.getMsg( 30701,
							   strToken[2]));
			    m_log.println(m_crwerr.getMsg( 30901 ));
			    System.exit( 1 );
			  }
			  m_log.println(m_crwerr.getMsg( 30951, strToken[2] ));
			  m_crawler.setProxyAddress( strToken[2] );
			}
		      else
			{
			  m_log.println(m_crwerr.getMsg( 30702 ));
			  m_err.println(m_crwerr.getMsg( 30702 ));
			  m_log.println(m_crwerr.getMsg( 30901 ));
			  System.exit( 1 );
			}

		      if ( strToken[3] != null )
			{
			  try
			    {
			      int proxyPort = Integer.parseInt( strToken[3] );
			      m_crawler.setProxyPort( proxyPort );
			    } catch ( NumberFormatException nfe)
			      {
				m_log.println(m_crwerr.getMsg( 30703,
							       strToken[3]));
				m_err.println(m_crwerr.getMsg( 30703,
							       strToken[3]));
				m_log.println(m_crwerr.getMsg( 30901 ));
				System.exit( 1 );
			      }
			}
		      else
			{
			  m_crawler.setProxyPort( 80 );
			}
		    } else {
		      m_log.println(m_crwerr.getMsg( 30705 ));
		      m_err.println(m_crwerr.getMsg( 30705 ));
		      m_log.println(m_crwerr.getMsg( 30901 ));
		      System.exit( 1 );
		    }
		}
	      // no proxy - domain suffixes excluded from proxy use
	      else if ( strToken[0].compareTo( "NOPROXY" ) == 0 )
		{
		  if ( strToken[1] == null ) {
		    m_log.println(m_crwerr.getMsg( 30706 ));
		    m_err.println(m_crwerr.getMsg( 30706 ));
		    m_log.println(m_crwerr.getMsg( 30902 ));
		    System.exit( 1 );
		  }
		  // Tokens are never empty, so charAt(0) is defined; "foo" becomes ".foo" while ".foo" is
		  // kept as written.
		  String suffix = strToken[1];
		  // Require domain designations to begin with a dot,
		  // because only actual domain suffixes are handled.
		  if (strToken[1].charAt( 0 ) != '.')
		    {
		      suffix = "." + suffix;
		    }
		  // Each line copies the old array into one a slot longer, keeping earlier suffixes in
		  // order.
		  if (m_proxyExclusion != null) {
		    // The domain suffix must be added to the already
		    // specified ones.
		    String[] old = m_proxyExclusion;
		    m_proxyExclusion = new String[ old.length + 1 ];
		    for (int ii = 0; ii < old.length; ii++)
		      {
			m_proxyExclusion[ii] = old[ii];
		      }
		  } else {
		    m_proxyExclusion = new String[ 1 ];
		  }
		  // The domain suffix must be last, because the old ones were copied.
		  m_proxyExclusion[m_proxyExclusion.length - 1] = suffix;
		}
	      // database
	      else if ( strToken[0].compareTo( "DATABASE" ) == 0 )
		{
		  if ( strToken[1] != null )
		    {
		      m_database = strToken[1];
		      //
		      // Check for well-formedness of database name token;
		      // a "(DESCRIPTION" string is accepted as it is.
		      int leftIndex = 0;
		      // A connect descriptor starting "(DESCRIPTION", in any case, is stored unchecked;
		      // continue moves on to the next configuration line.
		      if ( m_database.toUpperCase().startsWith( "(DESCRIPTION" ) ) {
			continue;
		      }
		      // Otherwise the value must be host:port:sid with a non-empty host, a numeric port
		      // and a non-empty part after the second colon. Example: ":1234:s" exits with 30707,
		      // "h:12x:s" with 30708, "h:1234:" with 30710. The parsed port is used only for this
		      // check.
		      int rightIndex = m_database.indexOf( ":", leftIndex );
		      if (rightIndex != -1)
			{
			  if (rightIndex == leftIndex)
			    {
			      m_log.println(m_crwerr.getMsg( 30707,
							     m_database));
			      m_err.println(m_crwerr.getMsg( 30707,
							     m_database));
			      m_log.println(m_crwerr.getMsg( 30903 ));
			      System.exit( 1 );
			    }
			  leftIndex = rightIndex + 1;
			}
		      else
			{
			  m_log.println(m_crwerr.getMsg( 30709,
							 m_database));
			  m_err.println(m_crwerr.getMsg( 30709,
							 m_database));
			  m_log.println(m_crwerr.getMsg( 30903 ));
			  System.exit( 1 );
			}
		      if (leftIndex >= m_database.length())
			{
			  m_log.println(m_crwerr.getMsg( 30709,
							 m_database));
			  m_err.println(m_crwerr.getMsg( 30709,
							 m_database));
			  m_log.println(m_crwerr.getMsg( 30903 ));
			  System.exit( 1 );
			}
		      rightIndex = m_database.indexOf( ":", leftIndex );
		      if (rightIndex != -1)
			{
			  if (rightIndex == leftIndex) {
			    m_log.println(m_crwerr.getMsg( 30709,
							   m_database));
			    m_err.println(m_crwerr.getMsg( 30709,
							   m_database));
			    m_log.println(m_crwerr.getMsg( 30710,
							   m_database));
			    m_err.println(m_crwerr.getMsg( 30710,
							   m_database));
			    m_log.println(m_crwerr.getMsg( 30903 ));
			    System.exit( 1 );
			  }
			  int port = 0;
			  try {
			    port = Integer.parseInt(
					       m_database.substring( leftIndex, rightIndex));
			  } catch ( NumberFormatException nfe) {
			    m_log.println(m_crwerr.getMsg( 30708,
							   m_database));
			    m_err.println(m_crwerr.getMsg( 30708,
							   m_database));
			    m_log.println(m_crwerr.getMsg( 30903 ));
			    System.exit( 1 );
			  }

			  leftIndex = rightIndex + 1;
			} else {
			  m_log.println(m_crwerr.getMsg( 30710,
							 m_database));
			  m_err.println(m_crwerr.getMsg( 30710,
							 m_database));
			  m_log.println(m_crwerr.getMsg( 30903 ));
			  System.exit( 1 );
			}
		      if (leftIndex >= m_database.length())
			{
			  m_log.println(m_crwerr.getMsg( 30710,
							 m_database));
			  m_err.println(m_crwerr.getMsg( 30710,
							 m_database));
			  m_log.println(m_crwerr.getMsg( 30903 ));
			  System.exit( 1 );
			}
		    } else {
		      m_log.println(m_crwerr.getMsg( 30711 ));
		      m_err.println(m_crwerr.getMsg( 30711 ));
		      m_log.println(m_crwerr.getMsg( 30903 ));
		      System.exit( 1 );
		    }
		}
	      // include list
	      else if ( strToken[0].equals( "INCLUDE" ) )
		{
		  // Each token after INCLUDE is classed: "^www" gives the host prefix "www", "lan$" the
		  // host suffix "lan", anything else an exact host. A token with both marks counts as a
		  // prefix and keeps its "$". Each non-empty group is passed in one call.
		  int numOfHostPrefix = 0;
		  int numOfHost = 0;
		  int numOfHostSuffix = 0;
		  int hostPrefixCnt = 0;
		  int hostCnt = 0;
		  int hostSuffixCnt = 0;
		  String[] hostPrefix = null;
		  String[] host = null;
		  String[] hostSuffix = null;

		  for ( int i=1; i < curToken; i++ )
		    {
		      if ( strToken[i].startsWith( "^" ) )
			{
			  ++numOfHostPrefix;
			}
		      else if ( strToken[i].endsWith( "$" ) )
			{
			  ++numOfHostSuffix;
			}
		      else
			{
			  ++numOfHost;
			}
		    }
		  int totalTokens = numOfHostPrefix+numOfHostSuffix+numOfHost;
		  if ( numOfHostPrefix > 0 ) {
		    hostPrefix = new String[ numOfHostPrefix ];
		  }
		  if ( numOfHostSuffix > 0 ) {
		    hostSuffix = new String[ numOfHostSuffix ];
		  }
		  if ( numOfHost > 0 ) {
		    host = new String[ numOfHost ];
		  }
		  // totalTokens equals curToken - 1, so this second pass visits the same tokens in the
		  // same order and the counters fill each array exactly.
		  for ( int i=1; i<=totalTokens; i++ )
		    {
		      if ( strToken[i].startsWith( "^" ) )
			{
			  hostPrefix[hostPrefixCnt++] = strToken[i].substring( 1 );
			}
		      else if ( strToken[i].endsWith( "$" ) )
			{
			  hostSuffix[hostSuffixCnt++] = strToken[i].substring( 0, strToken[i].length()-1 );
			}
		      else
			{
			  host[hostCnt++] = strToken[i];
			}
		    }

		  if ( numOfHostPrefix > 0 ) {
		    m_crawler.addHostPrefixInclusions( hostPrefix );
		  }
		  if ( numOfHostSuffix > 0 ) {
		    m_crawler.addHostSuffixInclusions( hostSuffix );
		  }
		  if ( numOfHost >0 ) {
		    m_crawler.addHostInclusions( host );
		  }
		}
    // exclude list
    else if ( strToken[0].equals( "EXCLUDE" ) )
    {
      // Same classification as INCLUDE, with the groups sent to the exclusion setters.
      int numOfHostPrefix = 0;
      int numOfHost = 0;
      int numOfHostSuffix = 0;
      int hostPrefixCnt = 0;
      int hostCnt = 0;
      int hostSuffixCnt = 0;
      String[] hostPrefix = null;
      String[] host = null;
      String[] hostSuffix = null;

      for ( int i=1; i < curToken; i++ )
      {
        if ( strToken[i].startsWith( "^" ) )
        {
          ++numOfHostPrefix;
        }
        else if ( strToken[i].endsWith( "$" ) )
        {
          ++numOfHostSuffix;
        }
        else
        {
          ++numOfHost;
        }
      }
      int totalTokens = numOfHostPrefix+numOfHostSuffix+numOfHost;
      if ( numOfHostPrefix > 0 )
      {
        hostPrefix = new String[ numOfHostPrefix ];
      }
      if ( numOfHostSuffix > 0 )
      {
        hostSuffix = new String[ numOfHostSuffix ];
      }
      if ( numOfHost > 0 )
      {
        host = new String[ numOfHost ];
      }
      for ( int i=1; i<=totalTokens; i++ )
      {
        if ( strToken[i].startsWith( "^" ) )
        {
          hostPrefix[hostPrefixCnt++] = strToken[i].substring( 1 );
        }
        else if ( strToken[i].endsWith( "$" ) )
        {
          hostSuffix[hostSuffixCnt++] = strToken[i].substring( 0, strToken[i].length()-1 );
        }
        else
        {
          host[hostCnt++] = strToken[i];
        }
      }

      if ( numOfHostPrefix > 0 )
      {
        m_crawler.addHostPrefixExclusions( hostPrefix );
      }
      if ( numOfHostSuffix > 0 )
      {
        m_crawler.addHostSuffixExclusions( hostSuffix );
      }
      if ( numOfHost >0 )
      {
        m_crawler.addHostExclusions( host );
      }
    }
    // no file protocol - disable all file protocols
    else if ( strToken[0].equals( "NO_FILE_PROTOCOL" ) )
    {
       m_fileProtocol = false;
    }
    // portal content area attrs
    else if ( strToken[0].compareTo( "PT_SITEID" ) == 0 )
    {
       // PT_SITEID and PT_URLBASE exit without a value; PT_DEFLANG and PT_NAME only log and keep
       // any earlier value.
       if ( strToken[1]!= null )
       {
          m_portal_contentarea_siteid = strToken[1];
       }
       else
       {
         m_log.println(m_crwerr.getMsg(30760));
         m_err.println(m_crwerr.getMsg(30760));
         System.exit( 1 );
       }
    }
    else if ( strToken[0].compareTo( "PT_URLBASE" ) == 0 )
    {
       if ( strToken[1]!= null )
       {
          m_portal_contentarea_urlbase = strToken[1];
       }
       else
       {
         m_log.println(m_crwerr.getMsg(30761));
         m_err.println(m_crwerr.getMsg(30761));
         System.exit( 1 );
       }
    }
    else if ( strToken[0].compareTo( "PT_DEFLANG" ) == 0 )
    {
       if ( strToken[1]!= null )
       {
          m_portal_contentarea_deflang = strToken[1];
       }
       else
       {
         m_log.println(m_crwerr.getMsg(30762));
         m_err.println(m_crwerr.getMsg(30762));
       }
    }
    else if ( strToken[0].compareTo( "PT_NAME" ) == 0 )
    {
       if ( strToken[1]!= null )
       {
          m_portal_contentarea_name = strToken[1];
       }
       else
       {
         m_log.println(m_crwerr.getMsg(30763));
         m_err.println(m_crwerr.getMsg(30763));
       }
    }
    // data source type
    else if ( strToken[0].compareTo( "DATASOURCETYPE" ) == 0 )
    {
       if ( strToken[1]!= null )
       {
          // A non-numeric type throws NumberFormatException, which this method does not catch, so
          // run's general handler reports it with lastStep and exits with 1.
          m_dataSourceType = Integer.parseInt( strToken[1] );
       }
       else
       {
	  m_log.println(m_crwerr.getMsg( 30759 ));
	  m_err.println(m_crwerr.getMsg( 30759 ));
	  System.exit( 1 );
       }
    }
    // data source name
    else if ( strToken[0].compareTo( "DS_NAME" ) == 0 )
      {
	if ( strToken[1] != null )
	  {
	    // Tokens are rejoined with single spaces, so runs of whitespace in the name collapse; a
	    // DS_NAME without a value is ignored. SCHEDULE, SQL_CALLBACK and CACHEFULLACTION join the
	    // same way.
	    StringBuffer nameStr = new StringBuffer( strToken[1] );
	    for ( int idx = 2; idx < curToken; idx++ )
	      {
		nameStr.append( " " + strToken[ idx ] );
	      }
	    m_dsName = nameStr.toString();
          }
      }
    // schedule name
    else if ( strToken[0].compareTo( "SCHEDULE" ) == 0 )
      {
	if ( strToken[1] != null )
	  {
	    StringBuffer schedStr = new StringBuffer( strToken[1] );
	    for ( int idx = 2; idx < curToken; idx++ )
	      {
		schedStr.append( " " + strToken[ idx ] );
	      }
	    m_schedName = schedStr.toString();
          }
      }

    // local file include list
    else if ( strToken[0].compareTo( "LOCAL_FILE_INCLUDE" ) == 0 )
    {
      if ( curToken > 1 )
      {
        int ii = 0;
        // The include list grows with each line.
        if (m_fileInclude != null) {
          String[] old = m_fileInclude;
          // The array grows by the number of new tokens, old entries are copied first, and ii
          // carries on after them for the new ones.
          m_fileInclude = new String[ old.length + (curToken - 1) ];
          for (ii = 0; ii < old.length; ii++)
            {
              m_fileInclude[ii] = old[ii];
            }
        } else {
          m_fileInclude = new String[ curToken - 1 ];
        }

        for ( int i=0; i < (curToken-1); i++, ii++ )
        {
          // the path part of a file URL
          URL myURL = new URL( "file:///" + strToken[i+1] );
          if ( myURL.getFile().startsWith("//"))
	    {
	      m_fileInclude[ii] = myURL.getFile().replaceFirst("^/+", "/");
	    }
	  else
	    {
	      m_fileInclude[ii] = myURL.getFile();
	    }
        }
      }
    }
    // local file exclude list
    else if ( strToken[0].compareTo( "LOCAL_FILE_EXCLUDE" ) == 0 )
    {
      if ( curToken > 1 )
      {
        int ii = 0;
        // The exclude list grows with each line.
        if (m_fileExclude != null) {
          String[] old = m_fileExclude;
          m_fileExclude = new String[ old.length + (curToken - 1) ];
          for (ii = 0; ii < old.length; ii++)
            {
              m_fileExclude[ii] = old[ii];
            }
        } else {
          m_fileExclude = new String[ curToken - 1 ];
        }

        for ( int i=0; i < (curToken-1); i++, ii++ ) {
          // the path part of a file URL
          URL myURL = new URL( "file:///" + strToken[i+1] );
          if ( myURL.getFile().startsWith( "//") )
	    {
	      m_fileExclude[ii] = myURL.getFile().replaceFirst("^/+", "/");
	    }
	  else
	    {
	      m_fileExclude[ii] = myURL.getFile();
	    }
        }
      }
    }
    // path include list
    else if ( strToken[0].compareTo( "PATH_INCLUDE" ) == 0 )
    {
      // PATH_ lists grow the same way as the local file lists but keep their tokens unchanged.
      if ( curToken > 1 )
      {
        int ii = 0;

        if (m_pathInclude != null) {
          String[] old = m_pathInclude;
          m_pathInclude = new String[ old.length + (curToken - 1) ];
          for (ii = 0; ii < old.length; ii++)
            {
              m_pathInclude[ii] = old[ii];
            }
        } else {
          m_pathInclude = new String[ curToken - 1 ];
        }

        for ( int i=0; i < (curToken-1); i++, ii++ ) {
          m_pathInclude[ii] = strToken[i+1];
        }
      }
    }
    // path exclude list
    else if ( strToken[0].compareTo( "PATH_EXCLUDE" ) == 0 )
    {
      if ( curToken > 1 )
      {
        int ii = 0;

        if (m_pathExclude != null) {
          String[] old = m_pathExclude;
          m_pathExclude = new String[ old.length + (curToken - 1) ];
          for (ii = 0; ii < old.length; ii++)
            {
              m_pathExclude[ii] = old[ii];
            }
        } else {
          m_pathExclude = new String[ curToken - 1 ];
        }

        for ( int i=0; i < (curToken-1); i++, ii++ ) {
          m_pathExclude[ii] = strToken[i+1];
        }
      }
    }
    // read timeout - when to timeout after reads.
    else if ( strToken[0].compareTo( "READ_TIMEOUT" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        try
        {
           // Value in seconds; a non-number, 0 or less, or anything above 86400 (24 hours) each
           // exit with their own message.
           m_readTimeout = Integer.parseInt( strToken[1] );
        } catch ( NumberFormatException nfe)
        {
          m_log.println(m_crwerr.getMsg( 30727,
                                         strToken[1]));
          m_err.println(m_crwerr.getMsg( 30727,
                                         strToken[1]));
          m_log.println(m_crwerr.getMsg( 30914 ));
          System.exit( 1 );
        }

        if ( m_readTimeout <= 0 )
	{
          m_log.println(m_crwerr.getMsg( 30728 ));
          m_err.println(m_crwerr.getMsg( 30728 ));
          m_log.println(m_crwerr.getMsg( 30915 ));
          System.exit( 1 );
        }
	else if ( m_readTimeout > (24*60*60) ) // 24 hours
	{
          m_log.println(m_crwerr.getMsg( 30729 ));
          m_err.println(m_crwerr.getMsg( 30729 ));
          m_log.println(m_crwerr.getMsg( 30916 ));
          System.exit( 1 );
	}
      }
    }
    // seed URLs
    else if ( strToken[0].compareTo( "SEED" ) == 0 )
    {
      // Only the first token of a SEED line is used; a SEED line without a value logs the
      // missing-seed message and reading continues.
      if ( strToken[1]!= null )
      {
        m_seedList.addElement( strToken[1] );
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30407 ));
        m_err.println(m_crwerr.getMsg( 30407 ));
      }
    }
    // blacklist URLs
    else if ( strToken[0].compareTo( "BLACKLIST" ) == 0 )
    {
      // Also one URL per line; a BLACKLIST line without a value is ignored.
      if ( strToken[1] != null )
      {
        m_blackList.addElement( strToken[1] );
      }
    }
    // agent name
    else if ( strToken[0].compareTo( "AGENT" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
          // Handle the case of the agent name containing blanks.
          StringBuffer name = new StringBuffer( strToken[1] );
          // Every further token is appended, so "AGENT a b c" gives "a b c".
          for ( int idx = 2; idx < curToken; idx++ )
            {
              name.append( " " + strToken[idx] );
            }
          m_agent = name.toString();
          m_log.println(m_crwerr.getMsg( 30952, m_agent ));
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30712 ));
        m_err.println(m_crwerr.getMsg( 30712 ));
        m_log.println(m_crwerr.getMsg( 30904 ));
        System.exit(1);
      }
    }
    // user name
    else if ( strToken[0].compareTo( "USER" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        int splitter;

        // "USER u/p" splits at the first "/", so the password may itself contain "/"; without "/"
        // only the user name is set. A USER line with no value logs but leaves m_user as before.
        if ((splitter = strToken[1].indexOf('/')) != -1)
	{
	  m_user = strToken[1].substring(0, splitter);
	  m_crawler.setJdbcUserName(m_user);

	  String password = strToken[1].substring(splitter + 1);
	  m_crawler.setJdbcPassword(password);
	} else {
	  m_crawler.setJdbcUserName( m_user = strToken[1] );
	}
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30713 ));
        m_err.println(m_crwerr.getMsg( 30713 ));
        m_log.println(m_crwerr.getMsg( 30905 ));
      }
    }
    // password
    else if ( strToken[0].compareTo( "PASSWORD" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        // USER with "/" and PASSWORD both call setJdbcPassword, so the later of the two lines
        // makes the last call.
        m_crawler.setJdbcPassword( strToken[1] );
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30714 ));
        m_err.println(m_crwerr.getMsg( 30714 ));
        m_log.println(m_crwerr.getMsg( 30906 ));
      }
    }
    // data source ID
    else if ( strToken[0].compareTo( "DATASOURCEID" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
          m_ds_set = true;
          // Non-numeric values escape as NumberFormatException, as with DATASOURCETYPE.
          m_ds_id = Integer.parseInt( strToken[1] );
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30723 ));
        m_err.println(m_crwerr.getMsg( 30723 ));
        m_log.println(m_crwerr.getMsg( 30911 ));
        System.exit(1);
      }
    }
    // filter paths to filter program
    else if ( strToken[0].compareTo( "FILTERPATH" ) == 0 )
    {
        // allow backslash or slash in paths
        String scriptPath = fixPathSlashes( strToken[1] );
        if ( scriptPath != null )
        {
           File fptr = new File( scriptPath );
           if ( fptr.exists() == false ) {
              m_log.println(m_crwerr.getMsg( 30715, scriptPath ));
              m_err.println(m_crwerr.getMsg( 30715, scriptPath ));
              m_log.println(m_crwerr.getMsg( 30907 ));
              System.exit( 1 );
           }
	   fptr = null;
           m_filterPath = scriptPath;
        }
        else
        {
           m_log.println(m_crwerr.getMsg( 30716 ));
           m_err.println(m_crwerr.getMsg( 30716 ));
           m_log.println(m_crwerr.getMsg( 30908 ));
           System.exit( 1 );
        }

        // The optional count must be a positive integer no larger than m_threadNum, which holds
        // -thread or the default 5: "FILTERPATH f 6" with the default thread count exits.
        if ( strToken[2] != null ) {
           try
	   {
	      m_filterNum = Integer.parseInt( strToken[2] );
	   }
           catch ( NumberFormatException nfe)
           {
              m_log.println(m_crwerr.getMsg( 30717, strToken[2]));
              m_err.println(m_crwerr.getMsg( 30717, strToken[2]));
              m_log.println(m_crwerr.getMsg( 30908 ));
              System.exit( 1 );
           }

           if ( m_filterNum < 1 )
           {
              m_err.println(m_crwerr.getMsg( 30733, Integer.toString( m_filterNum)));
              m_log.println(m_crwerr.getMsg( 30908 ));
              System.exit( 1 );
           }

           if ( m_threadNum < m_filterNum ) {
              m_err.println(m_crwerr.getMsg( 30732,
                                             Integer.toString( m_filterNum)));
              m_err.println(m_crwerr.getMsg( 30919 ));
              System.exit( 1 );
           }
        }
    }
    // end of crawling SQL callback statement
    else if ( strToken[0].compareTo( "SQL_CALLBACK" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
	StringBuffer callbackStr = new StringBuffer( strToken[1] );
	for ( int idx = 2; idx < curToken; idx++ )
	  {
	    callbackStr.append( " " + strToken[ idx ] );
	  }
	m_sqlCallbackStmt = callbackStr.toString();
      }
    }
    // caching support
    else if ( strToken[0].compareTo( "CACHE" ) == 0 ) {
       m_cachingOn = true;
       // CACHE dir [size]: a missing directory exits; a size below 1 is logged and raised to 1.
       if ( strToken[1] != null ) {
	   // allow backslash or slash in paths
	   m_cacheDir = fixPathSlashes( strToken[1] );
       }
       else {
          m_log.println(m_crwerr.getMsg( 30718 ));
          m_err.println(m_crwerr.getMsg( 30718 ));
          m_log.println(m_crwerr.getMsg( 30909 ));
          System.exit( 1 );
       }
       if ( strToken[2] != null )
       {
	  try {
	       m_cacheSize =  Integer.parseInt( strToken[2] );
	  } catch ( NumberFormatException nfe) {
	       m_log.println(m_crwerr.getMsg( 30719, strToken[2] ));
	       m_err.println(m_crwerr.getMsg( 30719, strToken[2] ));
	       m_log.println(m_crwerr.getMsg( 30909 ));
	       System.exit( 1 );
	  }

	  if ( m_cacheSize < 1 )
	  {
	    m_log.println(m_crwerr.getMsg( 30720 ));
            m_cacheSize = 1;
	  }
       }
    }
    // server cache support
    else if ( strToken[0].compareTo( "SRVCACHE" ) == 0 )
    {
       // SRVCACHE only records the server-side directory; run builds its path only when caching is
       // on.
       if ( strToken[1] != null ) {
           // allow backslash or slash in paths
           m_serverCacheDir = fixPathSlashes( strToken[1] );
       } else {
          m_log.println(m_crwerr.getMsg( 30718 ));
          m_err.println(m_crwerr.getMsg( 30718 ));
          System.exit( 1 );
       }
    }
    // queue high watermark
    else if ( strToken[0].compareTo( "CACHE_QUEUE_HIGHWATER_MARK" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
	try {
	      // Integer percentage from 1 to 100; out-of-range values and non-numbers exit. Its
	      // relation to the low mark is checked in run, only when caching is on.
	      m_cacheQueHighMark = Integer.parseInt( strToken[1] );
	} catch ( NumberFormatException nfe) {
	      m_log.println(m_crwerr.getMsg(30742, strToken[1]));
	      m_err.println(m_crwerr.getMsg(30742, strToken[1]));
	      System.exit( 1 );
	}

	// make sure that the cache queue high mark is valid
	if ( m_cacheQueHighMark < 1 ) {
	   m_log.println(m_crwerr.getMsg( 30742, Integer.toString( m_cacheQueHighMark )));
	   m_err.println(m_crwerr.getMsg( 30742, Integer.toString( m_cacheQueHighMark )));
	   System.exit( 1 );
	}

	if ( m_cacheQueHighMark > 100 ) {
	   m_log.println(m_crwerr.getMsg( 30745, Integer.toString( m_cacheQueHighMark )));
	   m_err.println(m_crwerr.getMsg( 30745, Integer.toString( m_cacheQueHighMark )));
	   System.exit( 1 );
	}
      }
      else {
        m_log.println(m_crwerr.getMsg( 30739 ));
        m_err.println(m_crwerr.getMsg( 30739 ));
        System.exit( 1 );
      }
    }
    // queue low watermark
    else if ( strToken[0].compareTo( "CACHE_QUEUE_LOWWATER_MARK" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
	try {
	      // Any integer of 0 or more is accepted here; run requires it to be below the high mark.
	      m_cacheQueLowMark = Integer.parseInt( strToken[1] );
	} catch ( NumberFormatException nfe) {
	      m_log.println(m_crwerr.getMsg(30743, strToken[1]));
	      m_err.println(m_crwerr.getMsg(30743, strToken[1]));
	      System.exit( 1 );
	}

	// make sure that the cache queue low water mark is valid
	if ( m_cacheQueLowMark < 0 ) {
	   m_log.println(m_crwerr.getMsg( 30743, Integer.toString( m_cacheQueLowMark )));
	   m_err.println(m_crwerr.getMsg( 30743, Integer.toString( m_cacheQueLowMark )));
	   System.exit( 1 );
	}
      }
      else {
        m_log.println(m_crwerr.getMsg( 30741 ));
        m_err.println(m_crwerr.getMsg( 30741 ));
        System.exit( 1 );
      }
    }
    // action when cache full
    else if ( strToken[0].compareTo( "CACHEFULLACTION" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
	StringBuffer actionStr = new StringBuffer( strToken[1] );
	for ( int idx = 2; idx < curToken; idx++ )
	  {
	    actionStr.append( " " + strToken[ idx ] );
	  }
	m_cacheFullAction = actionStr.toString();
      }
    }

    else if ( strToken[0].compareTo( "INSTANCE" ) == 0 ) {
      if ( strToken[1] != null ) {
       m_crawler.setInstanceName(strToken[1]);
      }
    }
    else if ( strToken[0].compareTo( "MAILUSER" ) == 0 ) {
      if ( strToken[1] != null ) {
	int slashIndex = strToken[1].indexOf('/');
	// A MAILUSER value without '/' is the user alone, and the password stays unset.
	if (slashIndex == -1) { m_crawler.setMailUser(strToken[1]); continue; }
	String mailuser = strToken[1].substring(0, slashIndex);
	String mailpassword = strToken[1].substring(slashIndex+1);
	m_crawler.setMailUser(mailuser);
	m_crawler.setMailPassword(mailpassword);
      }
    }

    else if ( strToken[0].compareTo( "MAILSERVER" ) == 0 ) {
      if ( strToken[1] != null ) {
        m_crawler.setMailServer(strToken[1]);
      }
    }
    else if ( strToken[0].compareTo( "MAILARCHIVE" ) == 0 ) {
      if ( strToken[1] != null ) {
	String archivePath = fixPathSlashes( strToken[1] );
	m_crawler.setMailArchiveDir(archivePath);
	m_archiveDir = archivePath;
      }
    }
    else if ( strToken[0].compareTo( "MAILTABLE" ) == 0 ) {
      if ( strToken[1] != null ) {
	m_crawler.setMailingListTableName(strToken[1]);
      }
    }
    else if ( strToken[0].compareTo( "MAILLIST" ) == 0 ) {
      // Uses the raw line, not the tokens: the first eight characters, the keyword's length, are
      // cut and the rest trimmed, so inner spacing is kept. A line with no list passes an empty
      // string.
      String mailList = line.substring(("MAILLIST").length()).trim();

      m_crawler.addNewMailingList(mailList);
    }
    // cache character set
    else if ( strToken[0].compareTo( "CACHECHARSET" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        m_cacheCharSet = strToken[1];
      }
    }
    // default character set
    else if ( strToken[0].compareTo( "DEFAULTCHARSET" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        m_defaultCharSet = strToken[1];
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30730 ));
        m_err.println(m_crwerr.getMsg( 30730 ));
        m_log.println(m_crwerr.getMsg( 30917 ));
      }
    }
    // default language
    else if ( strToken[0].compareTo( "DEFAULTLANGUAGE" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        m_defaultLanguage = strToken[1];
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30731 ));
        m_err.println(m_crwerr.getMsg( 30731 ));
        m_log.println(m_crwerr.getMsg( 30918 ));
        System.exit(1);
      }
    }
    // auto language detection
    else if ( strToken[0].compareTo( "AUTO_LANGUAGE_DETECTION" ) == 0 )
    {
      m_autoLanguageDetection = true;
    }
    // training document directory
    else if ( strToken[0].compareTo( "TRAININGDOCDIR" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        m_trainingDocDir = fixPathSlashes( strToken[1] );
      }
      else
      {
        m_log.println(m_crwerr.getMsg( 30740 ));
        m_err.println(m_crwerr.getMsg( 30740 ));
        m_log.println(m_crwerr.getMsg( 30909 ));
        System.exit(1);
      }
    }
    // training document
    else if ( strToken[0].compareTo( "TRAINING_DOC" ) == 0 )
    {
      if ( m_trainSet == null ) // not created yet
      {
         // The vector is created before the checks, and each valid line adds exactly two tokens; a
         // missing second token or any third token exits.
         m_trainSet = new Vector( 10 ); // initial capacity
      }
      if ( strToken[1]!= null )
      {
         m_trainSet.addElement( strToken[1] );
      }
      else
      {
         m_log.println(m_crwerr.getMsg( 30734 ));
         m_err.println(m_crwerr.getMsg( 30734 ));
         m_log.println(m_crwerr.getMsg( 30920 ));
         System.exit(1);
      }
      if ( strToken[2]!= null )
      {
         m_trainSet.addElement( strToken[2] );
      }
      else
      {
         m_log.println(m_crwerr.getMsg( 30735 ));
         m_err.println(m_crwerr.getMsg( 30735 ));
         m_log.println(m_crwerr.getMsg( 30920 ));
         System.exit(1);
      }
      if ( strToken[3] != null )
      {
        m_log.println(m_crwerr.getMsg( 30736 ));
        m_err.println(m_crwerr.getMsg( 30736 ));
        System.exit(1);
      }
    }
    // MIME types to retrieve,  such as text/plain
    else if ( strToken[0].compareTo( "MIMEINCLUDE" ) == 0 )
    {
      if ( curToken > 1 )
      {
        int ii = 0;

        if (m_mimeInclude != null) {
          String[] old = m_mimeInclude;
          m_mimeInclude = new String[ old.length + (curToken - 1) ];
          for (ii = 0; ii < old.length; ii++)
            {
              m_mimeInclude[ii] = old[ii];
            }
        } else {
          m_mimeInclude = new String[ curToken - 1 ];
        }

        for ( int i=0; i < (curToken-1); i++, ii++ ) {
          // Types are lower-cased on entry, and the list grows across lines like the local file
          // lists.
          m_mimeInclude[ii] = strToken[i+1].toLowerCase();
        }
      }
    }

    else if (strToken[0].compareTo("MAPPING") == 0) {
      if (strToken[1] != null) {
        for (int ii = 1; ii < curToken; ++ii) {
         // Each token has the form KEYWORD/column, keyword in any case and column kept as written;
         // tokens without "/" or with an unknown keyword are ignored. "URL/" is tested with its
         // slash so that "URL_ID/x" reaches the URL_ID branch instead. Example: "MAPPING url/u
         // depth/d" renames slots 0 and 1 to "u" and "d".
         if ((strToken[ii].toUpperCase().startsWith("URL/")) &&
            (strToken[ii].indexOf('/') != -1)) {
          m_urlColName = strToken[ii].substring(
            strToken[ii].indexOf('/') + 1);
          m_urlTableColumnNames[0] = m_urlColName;
         }
          else if ((strToken[ii].toUpperCase().startsWith("DEPTH"))
          && (strToken[ii].indexOf('/') != -1))
         {
          m_depthColName = strToken[ii].substring(
                                                  strToken[ii].indexOf('/') + 1);
          m_urlTableColumnNames[1] = m_depthColName;
         }
         else if (  (strToken[ii].toUpperCase()
                     .startsWith("CHECKSUM"))
                    && (strToken[ii].indexOf('/') != -1) )
         {
           m_checksumColName = strToken[ii]
             .substring(strToken[ii]
                        .indexOf('/') + 1);
           m_urlTableColumnNames[2] = m_checksumColName;
         }
         else if ((strToken[ii].toUpperCase()
                  .startsWith("LAST_MODIFIED"))
                 && (strToken[ii].indexOf('/') != -1))
         {
         m_lastmodColName = strToken[ii]
           .substring(strToken[ii]
                      .indexOf('/') + 1);
         m_urlTableColumnNames[3] = m_lastmodColName;
         }
         else if ((strToken[ii].toUpperCase()
                  .startsWith("STATUS"))
                 && (strToken[ii].indexOf('/') != -1))
         {
         m_statusColName = strToken[ii]
           .substring(strToken[ii]
                      .indexOf('/') + 1);
         m_urlTableColumnNames[4] = m_statusColName;
         }
         else if ((strToken[ii].toUpperCase()
                  .startsWith("URL_ID"))
                 && (strToken[ii].indexOf('/') != -1))
         {
         m_urlidColName = strToken[ii]
           .substring(strToken[ii]
                      .indexOf('/') + 1);
         m_urlTableColumnNames[5] = m_urlidColName;
         }
         else if ((strToken[ii].toUpperCase()
                  .startsWith("ACCESS_URL"))
                 && (strToken[ii].indexOf('/') != -1))
         {
         m_accessurlColName = strToken[ii]
           .substring(strToken[ii]
                      .indexOf('/') + 1);
         m_urlTableColumnNames[6] = m_accessurlColName;
         }
         else if ((strToken[ii].toUpperCase()
                  .startsWith("ENQUEUE_STATUS"))
                 && (strToken[ii].indexOf('/') != -1))
         {
         m_enqueueStatusColName = strToken[ii]
           .substring(strToken[ii]
                      .indexOf('/') + 1);
         m_urlTableColumnNames[7] = m_enqueueStatusColName;
         }
        }
      }
    }
    else if (strToken[0].compareTo("SQL_HOOK_ID") == 0) {
      // Exactly one value is allowed; none or more than one exits.
      if (strToken[1] == null)
      {
        m_log.println(m_crwerr.getMsg(30752,
                                      "SQL_HOOK_ID"));
        m_err.println(m_crwerr.getMsg(30752,
                                      "SQL_HOOK_ID"));
        System.exit( 1 );
      }
      if (strToken[2] != null)
      {
        m_log.println(m_crwerr.getMsg(30753,
                                      "SQL_HOOK_ID"));
        m_err.println(m_crwerr.getMsg(30753,
                                      "SQL_HOOK_ID"));
        System.exit( 1 );
      }
      m_crawler.setHookID(strToken[1]);
    }
    else if (strToken[0].compareTo("SQL_COMMAND_HOOK") == 0) {
      // Concatenate all strings in this line, since a query will be
      // made to the database, and that can be specified in many ways
      // (\n, \t, etc.).
      String cmdHook = strToken[1];
      if (cmdHook != null) {
        // Tokens are rejoined with single spaces up to the first null slot, so tabs and repeated
        // spaces in the statement become single spaces; a line with no statement sets null.
        for (int hookIndex = 2; ((hookIndex < maxToken) &&
                                 (strToken[hookIndex] != null)); hookIndex++)
        {
          cmdHook += (" " + strToken[hookIndex]);
        }
      }
      m_crawler.setCmdHookStmt(cmdHook);
    }
    else if (strToken[0].compareTo("SQL_RESPONSE_HOOK") == 0) {
      // Concatenate all string in this line, since a query will be
      // made to the database, and that can be specified in many ways
      // (\n, \t, etc.).
      String resHook = strToken[1];
      if (resHook != null) {
        for (int hookIndex = 2; ((hookIndex  < maxToken) &&
                                 (strToken[hookIndex] != null)); hookIndex++) {
          resHook += (" " + strToken[hookIndex]);
        }
      }
      m_crawler.setResHookStmt(resHook);
    }
    else if (strToken[0].compareTo("DS_AGENT") == 0) {
      if (strToken[1] != null) {
        m_crawler.setAgentName(strToken[1]);
      } else {
        m_log.println(m_crwerr.getMsg(30755));
        m_err.println(m_crwerr.getMsg(30755));
        System.exit( 1 );
      }
    }
    else if (strToken[0].compareTo("DS_PARAM") == 0) {
      if (strToken[1] != null) {
        boolean parsed = false;
        String parameterName = null;
        String parameterValue = null;
        int colonIndex = 0; // index of the ":" token
        // Form is DS_PARAM name : value, with the colon as its own token. The name runs from its
        // first token through the token before the colon, the value from the token after the colon
        // to the line end. Example: "DS_PARAM my key : a  b" gives name "my key" and value "a  b",
        // spacing inside the value kept.
        int leftname = line.indexOf(strToken[1]);
        // The value starts after the first " : " in the line.
        int leftvalue = line.indexOf(" : ") + 3;

        for (int tokenIndex = 1; tokenIndex < curToken; tokenIndex++) {
          if (strToken[tokenIndex].compareTo(":") == 0) {
            colonIndex = tokenIndex;
            break;
          }
        }

        if ( ( colonIndex != 0 ) && (strToken[colonIndex + 1] != null))
	{
          int rightvalue = line.indexOf( strToken[colonIndex + 1], leftvalue );

          // The name ends at the last occurrence of the pre-colon token within the line before the
          // value's start, so spacing inside a multi-token name is kept too.
          parameterName = line.substring( leftname, line.substring( 0, rightvalue ).lastIndexOf( strToken[colonIndex - 1] ) + strToken[colonIndex - 1].length() ).trim();
          parameterValue = line.substring( rightvalue ).trim();

          // Remove the escaping backslash in front of colons in the name.
          for (int valIndex = 0;
               (valIndex >= 0) &&
                 ((valIndex = parameterName.indexOf("\\:", valIndex + 1)) > 0);
               parameterName = (parameterName.substring(0,valIndex) +
                                parameterName.substring(valIndex + 1))) {}

          // Convert double backslashes in the name into single ones.
          for (int valIndex = 0;
               (valIndex >= 0) &&
                 ((valIndex = parameterName.indexOf("\\\\", valIndex + 1)) > 0);
               parameterName = (parameterName.substring(0,valIndex) +
                                parameterName.substring(valIndex + 1))) {}

          m_crawler.addDataSourceParam(parameterName, parameterValue);
          parsed = true;
        }

        // No standalone ":" token, or nothing after it, exits with the text from the name onward.
        if (parsed == false) {
          m_log.println(m_crwerr.getMsg(30758,
                                        line.substring(leftname)));
          m_err.println(m_crwerr.getMsg(30758,
                                        line.substring(leftname)));
          System.exit( 1 );
        }
      } else {
        m_log.println(m_crwerr.getMsg(30757,
                                      line));
        m_err.println(m_crwerr.getMsg(30757,
                                      line));
        System.exit( 1 );
      }
    }
    else if ( strToken[0].compareTo( "COLLECT" ) == 0 )
    {
      if ( strToken[1]!= null )
      {
        for ( int i=1; i < curToken; i++ )
        {
          // Tokens are upper-cased first, so a "/name" override also becomes upper case, unlike
          // MAPPING. Example: "COLLECT title/doc_t body" sets flag 0 with slot 8 "DOC_T" and flag
          // 1 with the name "BODY" and no slot. Unknown tokens are ignored.
          String str = strToken[i].toUpperCase();
          if ( str.startsWith( "TITLE/") || str.equals( "TITLE" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_titleColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 0] = m_titleColName;
            }
            else
            {
              m_titleColName = str;
            }
            m_collectionSet[0] = true;
          }
          else if ( str.startsWith( "BODY/") || str.equals( "BODY" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_bodyColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 1] = m_bodyColName;
            }
            else
            {
              m_bodyColName = str;
            }

            m_collectionSet[1] = true;
          }
          else if ( str.startsWith( "AUTHOR/") || str.equals( "AUTHOR" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_authorColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 2] = m_authorColName;
            }
            else
            {
              m_authorColName = str;
            }

            m_collectionSet[2] = true;
          }
          else if ( str.startsWith( "CRAWL_TIME/") || str.equals( "CRAWL_TIME" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_crawltimeColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 3] = m_crawltimeColName;
            }
            else
            {
              m_crawltimeColName = str;
            }

            m_collectionSet[3] = true;
          }
          else if ( str.startsWith( "CONTENT_LENGTH/") || str.equals( "CONTENT_LENGTH" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_cntlengthColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 4] = m_cntlengthColName;
            }
            else
            {
              m_cntlengthColName = str;
            }

            m_collectionSet[4] = true;
          }
          else if ( str.startsWith( "CONTENT_TYPE/") || str.equals( "CONTENT_TYPE" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_cnttypeColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 5] = m_cnttypeColName;
            }
            else
            {
              m_cnttypeColName = str;
            }

            m_collectionSet[5] = true;
          }
          else if ( str.startsWith( "FORMAT_TYPE/") || str.equals( "FORMAT_TYPE" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_insoFormatColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 6] = m_insoFormatColName;
            }
            else
            {
              m_insoFormatColName = str;
            }

            m_collectionSet[6] = true;
          }
          else if ( str.startsWith( "LANGUAGE/") || str.equals( "LANGUAGE" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_languageColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 7] = m_languageColName;
            }
            else
            {
              m_languageColName = str;
            }

            m_collectionSet[7] = true;
          }
          else if ( str.startsWith( "CACHE_FILE_PATH/") || str.equals( "CACHE_FILE_PATH" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_cacheFilePathColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 8] = m_cacheFilePathColName;
            }
            else
            {
              m_cacheFilePathColName = str;
            }

            m_collectionSet[8] = true;
          }
          else if ( str.startsWith( "DS_ID/") || str.equals( "DS_ID" ) )
          {
            int slashIndex = str.indexOf('/');
            if ( slashIndex != -1 ) {
                m_datasourceColName = str.substring(slashIndex +1);
                m_urlTableColumnNames[S_CORE_ATTR_COUNT + 9] = m_datasourceColName;
            }
            else
            {
              m_datasourceColName = str;
            }

            m_collectionSet[9] = true;
          }
        }
      }
    }
    else if (strToken[0].compareTo("FDS_URL_PREFIX") == 0) {
      if (strToken[1] != null) {
        // Both FDS_ prefixes need a value or exit; only the first token is used.
        m_crawler.setFileUrlPrefix(strToken[1]);
      } else {
        m_log.println(m_crwerr.getMsg(30758,
                                      strToken[0]));
        m_err.println(m_crwerr.getMsg(30758,
                                      strToken[0]));
        System.exit( 1 );
      }
    }
    else if (strToken[0].compareTo("FDS_DISP_PREFIX") == 0) {
      if (strToken[1] != null) {
        m_crawler.setDispUrlPrefix(strToken[1]);
      } else {
        m_log.println(m_crwerr.getMsg(30758,
                                      strToken[0]));
        m_err.println(m_crwerr.getMsg(30758,
                                      strToken[0]));
        System.exit( 1 );
      }
    }
    else if (strToken[0].compareTo("ROBOT_EXCLUSION") == 0) {
      if (strToken[1] != null) {
          // "IGNORE" or "DISABLED", in any case, switches robots exclusion off; any other value
          // switches it on. A missing value only logs.
          if ( strToken[1].toUpperCase().equals( "IGNORE" ) ||
               strToken[1].toUpperCase().equals( "DISABLED" ) ) {
              m_ignoreRobotsExclusion = true;
              m_crawler.setIgnoreRobotsExclusion( m_ignoreRobotsExclusion );
          }
          else {
              m_crawler.setIgnoreRobotsExclusion( false );
          }
      } else {
        m_log.println(m_crwerr.getMsg(30758,
                                      strToken[0]));
        m_err.println(m_crwerr.getMsg(30758,
                                      strToken[0]));
      }
    }
    else if ( strToken[0].compareTo( "COOKIE_ENABLED" ) == 0 ) {
       m_supportCookie = true;
    }
    else if ( strToken[0].compareTo( "TRACE_COOKIE" ) == 0 ) {
       m_traceCookie = true;
    }
    else if ( strToken[0].compareTo( "COOKIE_SIZE" ) == 0 ) {
       // COOKIE_SIZE total per-domain max-size: all three must be present and parse as integers of
       // at least 1, otherwise the run exits. Example: "COOKIE_SIZE 300 20 4096" sets 300 cookies
       // in all, 20 per domain and a maximum size of 4096.
       if ( strToken[1] == null ) {
            // missing 1st config value
            m_log.println(m_crwerr.getMsg(30096,
                                          "Missing cookie configuration value from " + strToken[0]));
            m_err.println(m_crwerr.getMsg(30096,
                                          "Missing cookie configuration value from " + strToken[0]));
            System.exit(1);
       }
       if ( strToken[2] == null ) {
            // missing 2nd config value
            m_log.println(m_crwerr.getMsg(30096,
                                          "Missing cookie configuration value from " + strToken[0]));
            m_err.println(m_crwerr.getMsg(30096,
                                          "Missing cookie configuration value from " + strToken[0]));
            System.exit(1);
       }
       if ( strToken[3] == null ) {
            // missing 3rd config value
            m_log.println(m_crwerr.getMsg(30096,
                                          "Missing cookie configuration value from " + strToken[0]));
            m_err.println(m_crwerr.getMsg(30096,
                                          "Missing cookie configuration value from " + strToken[0]));
            System.exit(1);
       }
       try {
            m_totalCookies       = Integer.parseInt( strToken[1] );
            m_totalDomainCookies = Integer.parseInt( strToken[2] );
            m_maxCookieSize      = Integer.parseInt( strToken[3] );
       }
       catch ( NumberFormatException nfe) {
            m_log.println(m_crwerr.getMsg(30096,
                                          "Invalid cookie size configuration value: " + strToken[1] + ", " + strToken[2] + ", " + strToken[3]));
            m_err.println(m_crwerr.getMsg(30096,
                                          "Invalid cookie size configuration value: " + strToken[1] + ", " + strToken[2] + ", " + strToken[3]));
            System.exit( 1 );
       }
       if ( ( m_totalCookies < 1 ) || ( m_totalDomainCookies < 1 ) ||
            ( m_maxCookieSize < 1 ) )
       {
            m_log.println(m_crwerr.getMsg(30096,
                                          "Invalid cookie size configuration value: " + strToken[1] + ", " + strToken[2] + ", " + strToken[3]));
            m_err.println(m_crwerr.getMsg(30096,
                                          "Invalid cookie size configuration value: " + strToken[1] + ", " + strToken[2] + ", " + strToken[3]));
            System.exit( 1 );
       }
    }
    else {
      // Any keyword not matched above, including a "#" preceded by spaces, stops the run with the
      // line quoted.
      m_log.println(m_crwerr.getMsg(30721, line));
      m_err.println(m_crwerr.getMsg(30721, line));

      System.exit( 1 );
    } // end else
      }
      br.close();

      // Runs at the end of every call, nested IMPORT calls included, on the hook values set so
      // far. The three hooks belong together: with some but not all set it warns with the missing
      // keywords, such as "SQL_COMMAND_HOOK SQL_RESPONSE_HOOK ", but does not exit.
      if (( m_crawler.getHookID() == null ) ||
          ( m_crawler.getCmdHookStmt() == null ) ||
          ( m_crawler.getResHookStmt() == null ))
	{
      if (( m_crawler.getHookID() == null ) &&
          ( m_crawler.getCmdHookStmt() == null ) &&
          ( m_crawler.getResHookStmt() == null ))
	    {
	    } else {
	      String hooks = "";

	      if ( m_crawler.getHookID() == null )
		{
		  hooks = "SQL_HOOK_ID ";
		}
	      if ( m_crawler.getCmdHookStmt() == null )
		{
		  hooks += "SQL_COMMAND_HOOK ";
		}
	      if ( m_crawler.getResHookStmt() == null )
		{
		  hooks += "SQL_RESPONSE_HOOK ";
		}
	      m_log.println(m_crwerr.getMsg(30751, hooks));
	      m_err.println(m_crwerr.getMsg(30751, hooks));
	    }
	}

      // Once any mail setting is present, all five must be: user and password from MAILUSER u/p,
      // server, archive directory and table. Otherwise the missing keywords are listed and the run
      // exits. Like the hook check this runs at the end of each nested IMPORT too, on the values
      // set so far.
      if ((( m_crawler.getMailArchiveDir() != null ) ||
	   ( m_crawler.getMailingListTableName() != null ) ||
	   ( m_crawler.getMailUser() != null ) ||
	   ( m_crawler.getMailPassword() != null ) ||
	   ( m_crawler.getMailServer() != null ) ||
	   ( m_crawler.getNewMailingLists().length > 0 )) &&
	  (( m_crawler.getMailUser() == null ) ||
	   ( m_crawler.getMailPassword() == null ) ||
	   ( m_crawler.getMailServer() == null ) ||
	   ( m_crawler.getMailArchiveDir() == null ) ||
	   ( m_crawler.getMailingListTableName() == null )))
	{
	  StringBuffer missing = new StringBuffer();

	  if ( m_crawler.getMailUser() == null )
	    {
	      missing.append("MAILUSER ");
	    }
	  if ( m_crawler.getMailPassword() == null )
	    {
	      missing.append("MAILUSER (password) ");
	    }
	  if ( m_crawler.getMailServer() == null )
	    {
	      missing.append("MAILSERVER ");
	    }
	  if ( m_crawler.getMailArchiveDir() == null )
	    {
	      missing.append("MAILARCHIVE ");
	    }
	  if ( m_crawler.getMailingListTableName() == null )
	    {
	      missing.append("MAILTABLE ");
	    }
	  m_err.println(m_crwerr.getMsg(30748,
					missing.toString()));
	  m_log.println(m_crwerr.getMsg(30748,
					missing.toString()));
	  System.exit( 1 );
	}
      else if ( m_archiveDir != null ) {
	// archive directory check
	  File file = new File( m_archiveDir );
	  // With complete mail settings, the archive directory must be writable if it exists, or
	  // creatable with its parents.
	  if ( file.exists() ) {
	      if ( file.canWrite() == false ) {
		  m_err.println(m_crwerr.getMsg( 30746,
						 m_archiveDir ));
		  m_log.println(m_crwerr.getMsg( 30746,
						 m_archiveDir ));
	        System.exit(1);
	      }
	  } else {
	      if ( file.mkdirs() == false ) {
		  m_err.println(m_crwerr.getMsg( 30747,
						 m_archiveDir ));
		  m_log.println(m_crwerr.getMsg( 30747,
						 m_archiveDir ));
		  System.exit(1);
	      }
	  }
      }

      // COLLECT DS_ID and DATASOURCEID must appear together; with both, the ID is passed to the
      // crawler.
      if (m_collectionSet[9] == true) {
          if (m_ds_set == false) {
          // data source ID is not set when the data source column is collected
              m_log.println(m_crwerr.getMsg(30749));
              m_err.println(m_crwerr.getMsg(30749));
              System.exit(1);
          }
          m_crawler.setDataSourceID(m_ds_id);
      }
      else if (m_ds_set == true) {
          // data source ID is set, but the data source column was not chosen
          // The data source ID column must be chosen in the "COLLECT" option in
          // the configuration file
          m_log.println(m_crwerr.getMsg(30750));
          m_err.println(m_crwerr.getMsg(30750));
          System.exit(1);
      }
    }
    catch ( IOException ioe )
      {
	// Covers read errors, malformed LOCAL_FILE URLs and a failed close, all reported with the
	// exception text before exiting.
	m_log.println(m_crwerr.getMsg( 30424, ioe.toString()));
	m_err.println(m_crwerr.getMsg( 30424, ioe.toString()));
	usage();
	System.exit( 1 );
      }
    }

  /**
   * Determines the next token in the command line.
   * @param st - the tokenizer <b>null</b> if tokens are supplied as argv in main
   * @param argvLast - the last subscript of the command line array (argv[argvLast]).
   * @param load - a boolean telling us whether the lastToken must be returned
   * repeatedly.
   * @param lastToken - the current last token.
   * @return - the nextToken in the line or null if there are no more
   */

  private String getNexttoken( StringTokenizer st, int argvLast,
			       boolean load, String lastToken )
    {
      // load replays lastToken without advancing; otherwise the tokenizer is used when given, else
      // the next m_argv entry through m_tokenCount. null signals the end in both cases and is
      // replayed too when load is true.
      if (load)
	{
	  return lastToken;
	}
      else
	{
	  if (st != null)
	    {
	      if (st.hasMoreTokens() == true)
		{
		  return st.nextToken();
		}
	      else
		{
		  return null;
		}
	    }
	  else
	    {
	      // m_tokenCount advances only on this path, so reading through the tokenizer leaves the
	      // argv cursor untouched.
	      if (m_tokenCount <= argvLast)
		{
		  return m_argv[m_tokenCount++];
		}
	      else
		{
		  return null;
		}
	    }
	}
    }

  /**
   * Sets up the locale object and the appropriate CrawlerErrorMessage
   * object.
   * @param arg - lower-cased argv[0] if there is a single argument, otherwise null.
   * @param  argvLast - the last subscript of the command line array (argv[argvLast]).
   * @return Locale theLocale or null.
   */

  private Locale setLocale( String arg, int argvLast)
    {
      Locale theLocale = null;
      String str = null;
      String optionArg = null;

      // The whole of m_argv is scanned, so the last -locale wins; the cursor is reset to 0 when
      // the scan ends so the next reader starts at the first argument.
      while (true)
	{
	  str = getNexttoken( null, argvLast, false, null);

	  if (str == null)
	    {
	      m_tokenCount = 0;
	      break;
	    }

	  if (str.equals("-locale"))
	    {
	      optionArg = getNexttoken( null, argvLast, false, null);
	      if ((optionArg == null) || optionArg.startsWith("-"))
		{
		  m_log.println(m_crwerr.getMsg( 30426 ));
		  m_err.println(m_crwerr.getMsg( 30426 ));
		  usage();
		  System.exit( 1 );
		}
	    }
	}

      if (optionArg != null)
	{
	  // A locale such as "en-US" becomes new Locale("en", "US").

	  int dashindex = optionArg.indexOf("-");

	  // Split at the first "-" only: "fr" gives Locale("fr", ""), "zh-Hant-TW" gives language "zh"
	  // and country "Hant-TW".
	  if (dashindex == -1)
	    {
	      theLocale = new Locale(optionArg, "");
	    }
	  else
	    {
	      theLocale = new Locale(optionArg.substring(0,dashindex),
				     optionArg.substring(dashindex+1));
	    }

	  m_locale = theLocale;
	  // All later messages, usage text included, come from this localized message object.
	  m_crwerr = new CrawlerErrorMessage(m_locale);
	}

      return theLocale;

    }

  /**
   * Opens the log file specified by the user on the command line.
   * @param isOracle - true if the options were passed as a single string containing "-oracle".
   * @param arg - argv[0], read for -log when the options came as a single string.
   * @param  argvLast - the last subscript of the command line array (argv[argvLast]).
   * @return logName - the name of the log <code>null</code> if the log file name was not entered.
   */

  private String OpenLogFile(boolean isOracle, String arg, int argvLast)
    {
      String logName = null;

      // Separate-argument form: every -log is read and the last one wins; its value must exist and
      // not start with "-".
      if (!isOracle)
	{
	  while (true)
	    {
	      String str = getNexttoken( null, argvLast, false, null);

	      if (str == null)
		{
		  m_tokenCount = 0;
		  break;
		}

	      if ( str.equals( "-log" ) )
		{
		  String filename = getNexttoken( null, argvLast, false, null);
		  if ((filename == null) || filename.startsWith("-"))
		    {
		      m_log.println(m_crwerr.getMsg( 30422 ));
		      m_err.println(m_crwerr.getMsg( 30422 ));
		      usage();
		      System.exit( 1 );
		    }
		  else
		    {
		      logName = fixPathSlashes( filename);
		    }
		}
	    }
	} else {
	  // for oracle, argv[0] = the whole option trunk,
	  // for example "-oracle -log /tmp/out ..."
	  int logIndex = arg.indexOf( "-log" );
	  // "-oracle" form: the name starts after "-log", one more character and any spaces, and ends
	  // at the next space. Example: "-oracle -log /tmp/c.log -thread 3" gives "/tmp/c.log". If
	  // "-log" ends the string or is followed by a dash, the run exits.
	  int length = arg.length();
	  if ( logIndex != -1 )
	    {
	      logIndex += 5; // skip "-log" and the blank after it
	      while ( logIndex < length )
		{
		  if ( arg.charAt( logIndex ) != ' ' )
		    {
		      break;
		    }
		  logIndex++;
		}
	      if ( ( logIndex >= length ) || ( arg.charAt( logIndex ) == '-' ) )
		{
		  m_log.println(m_crwerr.getMsg( 30422 ));
		  m_err.println(m_crwerr.getMsg( 30422 ));
		  usage();
		  System.exit( 1 );
		}
	      char c;
	      StringBuffer log = new StringBuffer();
	      while ( logIndex < length )
		{
		  c = arg.charAt( logIndex );
		  if ( c == ' ' )
		    {
		      break;
		    }
		  log.append( c );
		  ++logIndex;
		}
	      logName = log.toString();
	    }
	}

      if (logName != null) {

	String separator = System.getProperty("file.separator");

	// When the name contains the platform separator, the directory part up to and including the
	// last separator must be writable or creatable: with "/" as separator, "/var/c/x.log" checks
	// "/var/c/". A bare file name skips the check.
	if (logName.lastIndexOf( separator ) != -1)
	  {
	    // check if dir exist
	    String directory = logName.substring(0,
						 logName.lastIndexOf( separator ) + 1 );
	    File file = new File( directory );
	    if ( file.exists() ) {
		if ( file.canWrite() == false ) {
		    Format fmt = new MessageFormat(
						   m_crwerr.getMsg( 30738 ));
		    Object args[] = { directory };
		    m_err.println( fmt.format( args ) );
		    System.exit(1);
		}
	    } else {
		if ( file.mkdirs() == false ) {
		    Format fmt = new MessageFormat(
						   m_crwerr.getMsg( 30737 ));
		    Object args[] = { directory };
		    m_err.println( fmt.format( args ) );
		    System.exit(1);
		}
	    }
	  }
	// The log goes to a LazyOutputStream on the file, which run switches to the file after init;
	// the writer is UTF-8 with auto flush, falling back to the default encoding.
	m_lazyout = new LazyOutputStream( logName );
	try {
	  OutputStreamWriter osw = new OutputStreamWriter(m_lazyout , "UTF8");
	  m_log = new CustomPrintWriter(osw, true /* auto flush */);
	} catch (UnsupportedEncodingException e) {
	  m_log = new CustomPrintWriter( m_lazyout, true /* auto flush */);
	  m_err.println( e.toString());
	}
      }
      return logName;
    }

  /**
   * Tests whether the proposed crawl would not violate the maximum
   * number of file descriptors.
   * @param configFileName - the name of the configuration file.
   * @param proposedThreadNumber - the number of crawling threads proposed.
   * @return - WithinMaxFileDescriptor <code>true</code> if within in
   * bounds, otherwise <code>false</code>.
   */

  private boolean withinMaxFileDescriptor( String configFileName,
					   int proposedThreadNumber)
    {
      // Estimates descriptors, then proves them by opening the configuration file that many times
      // at once and closing every stream it opened. Estimate: threads, plus 1 with caching for up
      // to 15 threads or n/15 + 1 above that, plus 2 per filter and 2 more with a filter, plus 10
      // spare. Example: 20 threads, caching and 2 filters give 20 + 2 + 6 + 10 = 38 opens.
      boolean WithinMaxFileDescriptor = false;
      // How much we would need for the whole crawl, with some file
      // descriptors to spare.
      if ( m_cachingOn )
      {
          // one extra descriptor per started group of 15 threads
          if ( proposedThreadNumber <= 15 )
	  {
	    ++proposedThreadNumber;
	  }
	  else
	  {
            proposedThreadNumber += proposedThreadNumber / 15 + 1;
	  }
      }
      if ( m_filterPath != null )
      {
        proposedThreadNumber += (m_filterNum + 1) * 2; // one read and one write channel
      }
      proposedThreadNumber += 10;

      FileInputStream[] testFileOpen = new FileInputStream[proposedThreadNumber];
      int i = 0;
      try
	{
	  // Standard input ("-") cannot be opened again by name; a temporary file is opened instead.
	  if ( configFileName.equals( "-" ) )
	    {
	      // The temporary file is empty but can be opened by name, and deleteOnExit removes it
	      // when the JVM ends.
	      File stdinStandIn = File.createTempFile( "imtcrawler", ".cfg" );
	      stdinStandIn.deleteOnExit();
	      configFileName = stdinStandIn.getPath();
	    }
	  // The first IOException stops the loop, leaving i as the number opened; the method returns
	  // true only if all opens succeeded.
	  for (i = 0; i < proposedThreadNumber; i++)
	    {
	      testFileOpen[i] = new FileInputStream( configFileName);
	    }
	}
      catch ( IOException ioe) {}
      for (int idx = 0; idx < i; idx++)
	{
	  try
	    {
	      testFileOpen[idx].close();
	    }
	  catch ( IOException ioe) {};
	}
      testFileOpen = null;
      if (i == proposedThreadNumber)
	{
	  WithinMaxFileDescriptor = true;
	}
      return WithinMaxFileDescriptor;

    }

}
