/*
 * Runs a crawl in a fixed order of calls: the setters take the settings, init connects over JDBC,
 * creates or extends the URL and queue tables, loads the in-memory queue and enqueues the seeds,
 * and begin runs the worker threads until the queue is drained. Each worker takes an item, fetches
 * it over HTTP or from disk, extracts text and links, and store writes its row. Links return
 * through enqueue, which checks scope and robots.txt and marks the URL pending in the queue table.
 * The queue, seen set and counters share m_queue's monitor, while database access and URL ids
 * share this object's monitor.
 */
package oracle.ultrasearch.crawler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jakarta.mail.Address;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;

/** WebCrawler - the crawl engine: it keeps the settings ImtCrawler gives it, crawls http(s) and
 * file URLs from the seeds with a pool of worker threads, and stores one row per document in the
 * URL table, whose pending rows (or those of a separate queue table) are the crawl queue.
 */
public class WebCrawler
{
  /**
   * Created lazily by getInstance and then shared by the whole process.
   */
  private static WebCrawler s_instance = null;

  public static final int DEFAULT_READ_TIMEOUT = 30000; // milliseconds
  public static final String DEFAULT_AGENT = "ImtCrawler";

  // Core columns, then the collected ones in the order of the collect set.
  private static final String[] DEFAULT_COLUMNS = { "url", "depth", "checksum", "last_modified",
    "status", "url_id", "access_url", "enqueue_status", "TITLE", "BODY", "AUTHOR", "CRAWL_TIME",
    "CONTENT_LENGTH", "CONTENT_TYPE", "FORMAT_TYPE", "LANGUAGE", "CACHE_FILE_PATH", "DS_ID" };
  /**
   * Matches DEFAULT_COLUMNS index by index, so createTable can pair each column name with its SQL
   * type.
   */
  private static final String[] COLUMN_TYPES = { "VARCHAR2(4000)", "NUMBER(10)", "VARCHAR2(64)",
    "DATE", "NUMBER(10)", "NUMBER(19)", "VARCHAR2(4000)", "NUMBER(10)", "VARCHAR2(4000)", "CLOB",
    "VARCHAR2(4000)", "DATE", "NUMBER(19)", "VARCHAR2(200)", "VARCHAR2(20)", "VARCHAR2(20)",
    "VARCHAR2(4000)", "NUMBER(10)" };
  /**
   * Indexes into the column arrays, into store's row and into the values array filled by extract.
   * Indexes 0 to 7 are core columns that are always stored; 8 to 17 map to m_collectSet entries 0
   * to 9, so TITLE is entry 0 and DS_ID is entry 9.
   */
  private static final int URL = 0, DEPTH = 1, CHECKSUM = 2, LAST_MODIFIED = 3, STATUS = 4,
    URL_ID = 5, ACCESS_URL = 6, ENQUEUE_STATUS = 7, TITLE = 8, BODY = 9, AUTHOR = 10,
    CRAWL_TIME = 11, CONTENT_LENGTH = 12, CONTENT_TYPE = 13, FORMAT_TYPE = 14, LANGUAGE = 15,
    CACHE_FILE_PATH = 16, DS_ID = 17;
  private static final int PENDING = 1, DONE = 0; // enqueue_status values
  /**
   * The status of a Document whose fetch threw an IOException; because it is at least 400, such a
   * row is counted as failed.
   */
  private static final int FAILURE_STATUS = 999;

  // Statistics, in the order of their messages 31061 onward.
  private static final int FETCHED = 0, NEW = 1, CHANGED = 2, UNCHANGED = 3, FAILED = 4, BYTES = 5;

  /**
   * Group 1 holds a double-quoted value, group 2 a single-quoted one and group 3 an unquoted one.
   * For example, <a class="x" href='/a b'> gives "/a b" in group 2.
   */
  private static final Pattern LINK = Pattern.compile(
    "<(?:a|area|frame|iframe)\\b[^>]*?\\b(?:href|src)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
    Pattern.CASE_INSENSITIVE);
  /**
   * DOTALL lets a title span several lines, and the lazy match stops at the first closing tag.
   */
  private static final Pattern TITLE_TAG = Pattern.compile( "<title[^>]*>(.*?)</title",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern META = Pattern.compile( "<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  /**
   * Applied both to the Content-Type header and to meta tags; "text/html; charset=UTF-8" gives
   * "UTF-8".
   */
  private static final Pattern CHARSET = Pattern.compile( "charset\\s*=\\s*[\"']?([\\w.:-]+)",
    Pattern.CASE_INSENSITIVE);

  private final CrawlerErrorMessage m_msg = new CrawlerErrorMessage();
  /**
   * Prints to standard output with autoflush until setLogWriter replaces it; log() locks it so
   * lines from different workers do not interleave.
   */
  private PrintWriter m_log = new PrintWriter( System.out, true);

  // Settings.
  private String m_jdbcDriver = null;
  private String m_jdbcDataSource = null;
  private String m_jdbcUserName = null;
  private String m_jdbcPassword = null;
  private boolean m_verbose = false;
  private boolean m_printTime = false;
  private boolean m_testMode = false;
  private boolean m_crawlOnly = false;
  private boolean m_indexOnly = false;
  private boolean m_forceRecrawl = false;
  private boolean m_ignoreRobots = false;
  private boolean m_fileProtocol = true;
  private int m_cacheQueHighMark = 10;
  private int m_cacheQueLowMark = 1;
  private String m_proxyAddress = null;
  private int m_proxyPort = 80;
  private String[] m_proxyExclusions = {};
  private String[] m_seedURLs = null;
  private String[] m_blacklist = {};
  private int m_minThreads = 1;
  private int m_maxThreads = 1;
  /**
   * A value of 0 or less means no page limit, because take only compares against it when it is
   * above 0.
   */
  private int m_maxPages = 0;
  /**
   * A negative depth means links are followed at any depth (see followLink).
   */
  private int m_maxDepth = -1;
  private String m_baseTable = null;
  private String m_queueTable = null;
  private int m_dataSourceType = -1;
  private int m_dataSourceID = -1;
  private boolean m_isPortalCrawl = false;
  private String m_ptName = null;
  private String m_ptDefLang = null;
  private String m_ptSiteid = null;
  private String m_ptUrlbase = null;
  private String m_userAgent = DEFAULT_AGENT;
  /**
   * Read by inScope: an empty inclusion list admits everything, and any exclusion match rejects
   * the URL.
   */
  private final List<String> m_hostInc = new ArrayList<>(), m_hostExc = new ArrayList<>(),
    m_hostPrefixInc = new ArrayList<>(), m_hostPrefixExc = new ArrayList<>(),
    m_hostSuffixInc = new ArrayList<>(), m_hostSuffixExc = new ArrayList<>(),
    m_fileInc = new ArrayList<>(), m_fileExc = new ArrayList<>(),
    m_pathInc = new ArrayList<>(), m_pathExc = new ArrayList<>();
  private int m_readTimeout = DEFAULT_READ_TIMEOUT;
  private String m_defaultCharSet = "8859_1";
  private String m_defaultLanguage = "en";
  private boolean m_autoLanguageDetection = false;
  private String m_trainingDocDir = null;
  private String[] m_trainingDocList = {};
  private boolean m_cacheOn = false;
  /**
   * Measured in megabytes; 0 or less means the cache has no size limit.
   */
  private long m_cacheSize = -1;
  private String m_cachePath = null;
  private String m_serverCachePath = null;
  private String m_cacheFullAction = "stop";
  private String m_cacheCharSet = "8859_1";
  private String m_filterProgram = null;
  /**
   * Its permits bound how many filter processes run at once; it stays null until setFilterOn is
   * called.
   */
  private Semaphore m_filters = null;
  private String[] m_mimeTypes = null;
  /**
   * Ten flags, one for each column from TITLE to DS_ID. All start false, so by default only the
   * eight core columns are created and written.
   */
  private boolean[] m_collectSet = new boolean[10];
  /**
   * A copy, so that setUrlTableColumnNames renames columns without touching the defaults it falls
   * back to.
   */
  private String[] m_columns = DEFAULT_COLUMNS.clone();
  private String m_callbackStmt = null;
  private CookiePolicy m_cookiePolicy = new CookiePolicy( false, false);
  private String m_agentName = null;
  private String m_hookID = null;
  private String m_cmdHookStmt = null;
  private String m_resHookStmt = null;
  private String m_instanceName = null;
  private final Map<String, String> m_dataSourceParams = new HashMap<>();
  private String m_mailUser = null;
  private String m_mailPassword = null;
  private String m_mailServer = null;
  private String m_mailArchiveDir = null;
  private String m_mailingListTable = null;
  private final List<String> m_newMailingLists = new ArrayList<>();
  private String m_fileUrlPrefix = null;
  private String m_dispUrlPrefix = null;
  /**
   * The monitor port reports elapsed time since this moment.
   */
  private long m_startTime = System.currentTimeMillis();
  private long m_crawlingTime = 0;

  // State of a run.
  private Connection m_conn = null;
  private int m_syncMode = 0;
  private ServerSocket m_monitor = null;
  /**
   * Each entry is { display url, access url, depth as text }. This list's monitor also guards
   * m_seen, m_active, m_taken and m_stopped.
   */
  private final LinkedList<String[]> m_queue = new LinkedList<>(); // { url, access url, depth }
  /**
   * Access URLs that were loaded or queued during this run, so each URL is queued at most once.
   */
  private final Set<String> m_seen = new HashSet<>();
  /**
   * The number of items being processed right now; take must not end the crawl while it is above
   * 0, because an active worker may still add links.
   */
  private int m_active = 0;
  /**
   * Counts every item handed out, directories and failures included, and is compared against
   * m_maxPages.
   */
  private int m_taken = 0;
  private boolean m_stopped = false;
  /**
   * Incremented only under this object's monitor, by enqueue's synchronized block and by the
   * synchronized store.
   */
  private long m_nextUrlId = 1;
  private final Map<String, List<String>> m_robots = new HashMap<>();
  /**
   * Maps a domain to cookie names and their values; guarded by the synchronized cookieHeader and
   * keepCookies.
   */
  private final Map<String, Map<String, String>> m_cookies = new HashMap<>();
  /**
   * Indexed by FETCHED to BYTES. The counters are atomic because workers update them without
   * holding a lock.
   */
  private final AtomicLong[] m_stats = { new AtomicLong(), new AtomicLong(), new AtomicLong(),
    new AtomicLong(), new AtomicLong(), new AtomicLong() };
  /**
   * Bytes held in the cache directory; begin seeds it from the files already there.
   */
  private long m_cacheUsed = 0;
  /**
   * Maps a language to the trigram counts of its training documents.
   */
  private final Map<String, Map<String, Integer>> m_profiles = new HashMap<>();

  private WebCrawler()
  {
  }

  /** Returns the one engine of the process. */
  public static synchronized WebCrawler getInstance()
  {
    // Created under the class lock, so concurrent first calls still get one instance.
    if (s_instance == null)
      {
	s_instance = new WebCrawler();
      }
    return s_instance;
  }

  public void setLogWriter( PrintWriter log, String logName) { m_log = log; }
  public void setJdbcDriver( String driver) { m_jdbcDriver = driver; }
  public void setJdbcDataSource( String dataSource) { m_jdbcDataSource = dataSource; }
  public void setJdbcUserName( String user) { m_jdbcUserName = user; }
  public void setJdbcPassword( String password) { m_jdbcPassword = password; }
  public void setVerbose( boolean verbose) { m_verbose = verbose; }
  public void setPrintTime( boolean printTime) { m_printTime = printTime; }
  public void setTestMode( boolean testMode) { m_testMode = testMode; }
  public void setCrawlOnly( boolean crawlOnly) { m_crawlOnly = crawlOnly; }
  public void setIndexOnly( boolean indexOnly) { m_indexOnly = indexOnly; }
  public void setForceRecrawl( boolean forceRecrawl) { m_forceRecrawl = forceRecrawl; }
  public void setIgnoreRobotsExclusion( boolean ignore) { m_ignoreRobots = ignore; }
  public void setFileProtocolSupport( boolean support) { m_fileProtocol = support; }
  public void setCacheQueHighMark( int mark) { m_cacheQueHighMark = mark; }
  public void setCacheQueLowMark( int mark) { m_cacheQueLowMark = mark; }
  public void setProxyAddress( String address) { m_proxyAddress = address; }
  public void setProxyPort( int port) { m_proxyPort = port; }
  public void setProxyAddressExclusions( String[] suffixes) { m_proxyExclusions = suffixes; }
  public void setSeedURLs( String[] seeds) { m_seedURLs = seeds; }
  public void setBlacklistURLs( String[] urls) { m_blacklist = urls; }
  public void setMinThreads( int threads) { m_minThreads = threads; }
  public void setMaxThreads( int threads) { m_maxThreads = threads; }
  public void setMaxPagesToCrawl( int pages) { m_maxPages = pages; }
  public void setLevelToFollowLinks( int depth) { m_maxDepth = depth; }
  public void setBaseTableName( String table) { m_baseTable = table; }
  public void setQueueTableName( String table) { m_queueTable = table; }
  public void setDataSourceType( int type) { m_dataSourceType = type; }
  public void setDataSourceID( int id) { m_dataSourceID = id; }
  public void setIsPortalCrawl( boolean portal) { m_isPortalCrawl = portal; }
  public void setPortalContentAreaName( String name) { m_ptName = name; }
  public void setPortalContentAreaDefaultLanguage( String lang) { m_ptDefLang = lang; }
  public void setPortalContentAreaSiteid( String siteid) { m_ptSiteid = siteid; }
  public void setPortalContentAreaUrlbase( String urlbase) { m_ptUrlbase = urlbase; }
  public void addHostInclusions( String[] hosts) { m_hostInc.addAll( Arrays.asList( hosts)); }
  public void addHostExclusions( String[] hosts) { m_hostExc.addAll( Arrays.asList( hosts)); }
  public void addHostPrefixInclusions( String[] p) { m_hostPrefixInc.addAll( Arrays.asList( p)); }
  public void addHostPrefixExclusions( String[] p) { m_hostPrefixExc.addAll( Arrays.asList( p)); }
  public void addHostSuffixInclusions( String[] s) { m_hostSuffixInc.addAll( Arrays.asList( s)); }
  public void addHostSuffixExclusions( String[] s) { m_hostSuffixExc.addAll( Arrays.asList( s)); }
  public void addLocalhostInclusions( String[] paths) { m_fileInc.addAll( Arrays.asList( paths)); }
  public void addLocalhostExclusions( String[] paths) { m_fileExc.addAll( Arrays.asList( paths)); }
  public void addPathInclusions( String[] paths) { m_pathInc.addAll( Arrays.asList( paths)); }
  public void addPathExclusions( String[] paths) { m_pathExc.addAll( Arrays.asList( paths)); }
  public void setReadTimeout( int millis) { m_readTimeout = millis; }
  public int getReadTimeout() { return m_readTimeout; }
  public void setDefaultCharSet( String charset) { m_defaultCharSet = charset; }
  public void setDefaultLanguage( String lang) { m_defaultLanguage = lang; }
  public void setAutoLanguageDetection( boolean on) { m_autoLanguageDetection = on; }
  public void setTrainingDocDir( String dir) { m_trainingDocDir = dir; }
  public void setTrainingDocList( String[] pairs) { m_trainingDocList = pairs; }
  public void setMimeTypesToRetrieve( String[] types) { m_mimeTypes = types; }
  /**
   * Copied so that later changes to the caller's array have no effect.
   */
  public void setUrlCollectSet( boolean[] set) { m_collectSet = set.clone(); }
  public void setCallbackStmt( String sql) { m_callbackStmt = sql; }
  public void setCookiePolicy( CookiePolicy policy) { m_cookiePolicy = policy; }
  public void setAgentName( String name) { m_agentName = name; }
  public String getAgentName() { return m_agentName; }
  public void setHookID( String id) { m_hookID = id; }
  public String getHookID() { return m_hookID; }
  public void setCmdHookStmt( String sql) { m_cmdHookStmt = sql; }
  public String getCmdHookStmt() { return m_cmdHookStmt; }
  public void setResHookStmt( String sql) { m_resHookStmt = sql; }
  public String getResHookStmt() { return m_resHookStmt; }
  public void setInstanceName( String name) { m_instanceName = name; }
  public void addDataSourceParam( String name, String value) { m_dataSourceParams.put( name, value); }
  public void setMailUser( String user) { m_mailUser = user; }
  public String getMailUser() { return m_mailUser; }
  public void setMailPassword( String password) { m_mailPassword = password; }
  public String getMailPassword() { return m_mailPassword; }
  public void setMailServer( String server) { m_mailServer = server; }
  public String getMailServer() { return m_mailServer; }
  public void setMailArchiveDir( String dir) { m_mailArchiveDir = dir; }
  public String getMailArchiveDir() { return m_mailArchiveDir; }
  public void setMailingListTableName( String table) { m_mailingListTable = table; }
  public String getMailingListTableName() { return m_mailingListTable; }
  public void addNewMailingList( String list) { m_newMailingLists.add( list); }
  public String[] getNewMailingLists() { return m_newMailingLists.toArray( new String[0]); }
  public void setFileUrlPrefix( String prefix) { m_fileUrlPrefix = prefix; }
  public void setDispUrlPrefix( String prefix) { m_dispUrlPrefix = prefix; }
  public void setStartTime( long time) { m_startTime = time; }
  public void setCrawlingTime( long time) { m_crawlingTime = time; }

  public void setUserAgentName( String name)
  {
    // Null restores the default name, which robotsRules also matches against User-agent lines.
    m_userAgent = (name == null) ? DEFAULT_AGENT : name;
  }

  /** Entries that are null keep the default column name. */
  public void setUrlTableColumnNames( String[] names)
  {
    // names may have at most DEFAULT_COLUMNS.length entries; a longer array throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < names.length; i++)
      {
	m_columns[i] = (names[i] == null) ? DEFAULT_COLUMNS[i] : names[i];
      }
  }

  public void setCacheOn( long size, String path, String serverPath, String fullAction,
			  String charset)
  {
    // Every call turns the cache on; size is in megabytes (see cache).
    m_cacheOn = true;
    m_cacheSize = size;
    m_cachePath = path;
    m_serverCachePath = serverPath;
    m_cacheFullAction = fullAction;
    m_cacheCharSet = charset;
  }

  public void setFilterOn( String program, int filters)
  {
    m_filterProgram = program;
    // filters is the number of filter processes allowed to run at once.
    m_filters = new Semaphore( filters);
  }

  private void log( int id, String... values)
  {
    // Formats the message through the catalogue and prints it under the writer's lock.
    synchronized (m_log)
      {
	m_log.println( m_msg.getMsg( id, values));
      }
  }

  /** Connects to the database, creates the tables when missing, prepares the queue and opens
   * the monitor port. newCrawl is false under -restart; syncMode above 0 re-fetches the URLs of
   * that status (3: all), plus 10000 to purge those still failing.
   */
  public void init( boolean newCrawl, int syncMode, int telnetPort) throws WebCrawlerException
  {
    // Stored first, because enqueue checks it while the seeds are queued below.
    m_syncMode = syncMode;
    // step names what is being worked on, so that message 31001 can say where init failed.
    String step = m_jdbcDataSource;
    try {
      Class.forName( m_jdbcDriver);
      m_conn = DriverManager.getConnection( m_jdbcDataSource, m_jdbcUserName, m_jdbcPassword);
      step = m_baseTable;
      // The base table gets every stored column; a separate queue table gets only columns 0 to 7.
      createTable( m_baseTable, DEFAULT_COLUMNS.length);
      if (!sameTables())
	{
	  step = m_queueTable;
	  createTable( m_queueTable, ENQUEUE_STATUS + 1);
	}
      // On an empty table MAX is NULL and getLong returns 0, so ids start at 1.
      try (ResultSet rs = query( "SELECT MAX(" + m_columns[URL_ID] + ") FROM " + m_baseTable)) {
	rs.next();
	m_nextUrlId = rs.getLong( 1) + 1;
      }
      // Loaded before any crawling, so language() sees every profile.
      loadProfiles();
      String select = "SELECT " + m_columns[URL] + ", " + m_columns[ACCESS_URL] + ", "
	+ m_columns[DEPTH] + ", " + m_columns[ENQUEUE_STATUS] + " FROM ";
      if (syncMode > 0)
	{
	  // For example, 10002 gives code 2: rows with status 2 are re-fetched and those that still
	  // fail are purged. A code of 3 selects every row that has a status.
	  int code = syncMode % 10000;
	  String sql = select + m_baseTable + " WHERE " + m_columns[STATUS]
	    + ((code == 3) ? " IS NOT NULL" : " = ?");
	  // Passing false queues every selected row, whatever its enqueue_status.
	  loadQueue( (code == 3) ? query( sql) : query( sql, code), false);
	}
      else if (newCrawl)
	{
	  if (sameTables())
	    {
	      // When the URL table is also the queue, rows that were never crawled are dropped and the
	      // rest are marked done. A new crawl therefore starts with only the seeds pending, while
	      // known rows keep their checksums for change detection.
	      update( "DELETE FROM " + m_queueTable + " WHERE " + m_columns[STATUS] + " IS NULL");
	      update( "UPDATE " + m_queueTable + " SET " + m_columns[ENQUEUE_STATUS] + " = ?", DONE);
	    }
	  else
	    {
	      update( "DELETE FROM " + m_queueTable);
	    }
	}
      else
	{
	  // Restart queues only the pending rows of the queue table; the others are just marked as
	  // seen.
	  loadQueue( query( select + m_queueTable), true);
	}
      if (m_isPortalCrawl)
	{
	  // In a portal crawl the URL base defaults to the first seed and the seeds default to the URL
	  // base; inScope then admits only URLs that start with the base.
	  if (m_ptUrlbase == null && m_seedURLs != null && m_seedURLs.length > 0)
	    {
	      m_ptUrlbase = m_seedURLs[0];
	    }
	  if ((m_seedURLs == null || m_seedURLs.length == 0) && m_ptUrlbase != null)
	    {
	      m_seedURLs = new String[] { m_ptUrlbase };
	    }
	  log( 31050, m_ptName, m_ptSiteid, m_ptUrlbase);
	}
      if (m_seedURLs != null)
	{
	  for (String seed : m_seedURLs)
	    {
	      // Seeds start at depth 0. A seed with an unsupported protocol normalizes to null and is
	      // dropped, and during a synchronization enqueue ignores seeds.
	      enqueue( normalize( null, seed), 0);
	    }
	}
      // -1 means no monitor port is opened.
      if (telnetPort != -1)
	{
	  step = "telnet port " + telnetPort;
	  openMonitor( telnetPort);
	}
    } catch (Exception e) {
      // Any failure is logged with the current step and rethrown carrying only its text.
      log( 31001, step, e.toString());
      throw new WebCrawlerException( e.toString());
    }
  }

  private boolean sameTables()
  {
    // Compared ignoring case; when the names match, the URL table also serves as the queue.
    return m_queueTable.equalsIgnoreCase( m_baseTable);
  }

  /** Creates the table with its first count columns (only the collected ones past the core) when
   * it is missing, and adds a collected column that an older table lacks.
   */
  private void createTable( String table, int count) throws SQLException
  {
    // Stored columns are joined in index order. With only collect entry 1 (BODY) set, the list is
    // the eight core columns followed by "BODY CLOB".
    StringBuffer ddl = new StringBuffer();
    for (int i = 0; i < count; i++)
      {
	if (isStored( i))
	  {
	    ddl.append( (ddl.length() == 0) ? "" : ", ").append( m_columns[i] + " " + COLUMN_TYPES[i]);
	  }
      }
    // The probe query returns no rows; any SQLException is taken to mean the table is missing.
    if (!exists( "SELECT * FROM " + table + " WHERE 1 = 0"))
      {
	update( "CREATE TABLE " + table + " (" + ddl + ")");
	return;
      }
    // In an existing table only collected columns are checked and added; core columns are not
    // checked.
    for (int i = ENQUEUE_STATUS + 1; i < count; i++)
      {
	if (isStored( i) && !exists( "SELECT " + m_columns[i] + " FROM " + table + " WHERE 1 = 0"))
	  {
	    update( "ALTER TABLE " + table + " ADD " + m_columns[i] + " " + COLUMN_TYPES[i]);
	  }
      }
  }

  private boolean isStored( int column)
  {
    // For example, column 8 (TITLE) reads m_collectSet[0] and column 17 (DS_ID) reads
    // m_collectSet[9].
    return (column <= ENQUEUE_STATUS) || m_collectSet[column - ENQUEUE_STATUS - 1];
  }

  private boolean exists( String sql)
  {
    try (Statement st = m_conn.createStatement()) {
      st.executeQuery( sql).close();
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  /**
   * Locked on this object so the single connection is used by one thread at a time.
   * closeOnCompletion closes the statement once the caller closes the ResultSet, so every caller
   * must close it.
   */
  private synchronized ResultSet query( String sql, Object... values) throws SQLException
  {
    PreparedStatement ps = m_conn.prepareStatement( sql);
    for (int i = 0; i < values.length; i++)
      {
	ps.setObject( i + 1, values[i]);
      }
    ps.closeOnCompletion();
    return ps.executeQuery();
  }

  private synchronized int update( String sql, Object... values) throws SQLException
  {
    try (PreparedStatement ps = m_conn.prepareStatement( sql)) {
      for (int i = 0; i < values.length; i++)
	{
	  ps.setObject( i + 1, values[i]);
	}
      // Returns the number of rows changed; enqueue inserts a row when this is 0.
      return ps.executeUpdate();
    }
  }

  /** Puts the rows' URLs in the queue; under restart only the pending ones, the others being
   * known already.
   */
  private void loadQueue( ResultSet rs, boolean restart) throws SQLException
  {
    try (rs) {
      while (rs.next())
	{
	  String url = rs.getString( 1);
	  // A row with no access URL is fetched at its display URL.
	  String access = (rs.getString( 2) == null) ? url : rs.getString( 2);
	  synchronized (m_queue)
	    {
	      // Every loaded URL is marked as seen, so enqueue will not queue it again during this
	      // run.
	      m_seen.add( access);
	      // Column 4 is enqueue_status and column 3 is depth, following the select built in init.
	      if (!restart || rs.getInt( 4) == PENDING)
		{
		  m_queue.add( new String[] { url, access, Integer.toString( rs.getInt( 3)) });
		}
	    }
	}
    }
  }

  /** Adds a URL of this run to the queue, unless it is known already, out of scope, or a
   * synchronization is running (which follows no new links).
   */
  private void enqueue( String access, int depth) throws SQLException
  {
    // Null comes from normalize rejecting a URL. A URL out of scope is not marked as seen, so it
    // is checked again each time it appears.
    if (access == null || m_syncMode > 0 || !inScope( access))
      {
	return;
      }
    synchronized (m_queue)
      {
	// Set.add returns false for a duplicate, so checking and marking happen in one step.
	if (!m_seen.add( access))
	  {
	    return;
	  }
      }
    // Checked after the URL is marked as seen, so a URL that robots.txt forbids is checked only
    // once.
    if (!robotsAllow( access))
      {
	return;
      }
    // The display form goes in the url column; the access form is the one that is fetched.
    String url = displayUrl( access);
    // Holding this monitor makes the update-or-insert and the id increment one step relative to
    // store.
    synchronized (this)
      {
	// Updating first re-marks a URL that already has a row, for example one from an earlier crawl,
	// instead of adding a second row.
	if (update( "UPDATE " + m_queueTable + " SET " + m_columns[ACCESS_URL] + " = ?, "
		    + m_columns[DEPTH] + " = ?, " + m_columns[ENQUEUE_STATUS] + " = ? WHERE "
		    + m_columns[URL] + " = ?", access, depth, PENDING, url) == 0)
	  {
	    update( "INSERT INTO " + m_queueTable + " (" + m_columns[URL] + ", " + m_columns[ACCESS_URL]
		    + ", " + m_columns[DEPTH] + ", " + m_columns[ENQUEUE_STATUS] + ", "
		    + m_columns[URL_ID] + ") VALUES (?, ?, ?, ?, ?)", url, access, depth, PENDING,
		    sameTables() ? m_nextUrlId++ : null);
	  }
      }
    synchronized (m_queue)
      {
	m_queue.add( new String[] { url, access, Integer.toString( depth) });
	// Wakes any workers waiting in take.
	m_queue.notifyAll();
      }
  }

  private String displayUrl( String access)
  {
    if (m_fileUrlPrefix != null && m_dispUrlPrefix != null && access.startsWith( m_fileUrlPrefix))
      {
	return m_dispUrlPrefix + access.substring( m_fileUrlPrefix.length());
      }
    return access;
  }

  /** Resolves link against base and gives the URL in the one form the crawler keeps: no
   * fragment, and file URLs as file:// followed by the path. Other protocols give null.
   */
  static String normalize( String base, String link)
  {
    try {
      // A relative link is resolved against base. A malformed URL throws MalformedURLException, an
      // IOException, and gives null.
      URL u = (base == null) ? new URL( link) : new URL( new URL( base), link);
      String protocol = u.getProtocol().toLowerCase();
      if (protocol.equals( "file"))
	{
	  return "file://" + u.getPath();
	}
      if (!protocol.equals( "http") && !protocol.equals( "https"))
	{
	  return null;
	}
      String file = u.getFile().isEmpty() ? "/" : u.getFile();
      return new URL( protocol, u.getHost().toLowerCase(), u.getPort(), file).toString();
    } catch (IOException e) {
      return null;
    }
  }

  private boolean inScope( String access)
  {
    URL u;
    try {
      u = new URL( access);
    } catch (IOException e) {
      return false;
    }
    for (String black : m_blacklist)
      {
	// Blacklist entries match either as written or in normalized form.
	if (access.equals( black) || access.equals( normalize( null, black)))
	  {
	    return false;
	  }
      }
    if (m_isPortalCrawl && m_ptUrlbase != null && !access.startsWith( m_ptUrlbase))
      {
	return false;
      }
    String path = u.getPath();
    if (u.getProtocol().equals( "file"))
      {
	// File URLs need file support switched on; an empty inclusion list admits any path, and an
	// exclusion prefix always rejects.
	if (!m_fileProtocol || (!m_fileInc.isEmpty() && !anyPrefix( path, m_fileInc))
	    || anyPrefix( path, m_fileExc))
	  {
	    return false;
	  }
      }
    else
      {
	String host = u.getHost();
	// With no host inclusion rules of any kind every host is included; otherwise the host must
	// match one of the three lists, and exclusions override inclusions.
	boolean included = m_hostInc.isEmpty() && m_hostPrefixInc.isEmpty() && m_hostSuffixInc.isEmpty();
	included = included || hostMatches( host, m_hostInc, m_hostPrefixInc, m_hostSuffixInc);
	if (!included || hostMatches( host, m_hostExc, m_hostPrefixExc, m_hostSuffixExc))
	  {
	    return false;
	  }
      }
    // The path filters apply to both protocols and are case-sensitive prefixes.
    return (m_pathInc.isEmpty() || anyPrefix( path, m_pathInc)) && !anyPrefix( path, m_pathExc);
  }

  private static boolean hostMatches( String host, List<String> exact, List<String> prefixes,
				      List<String> suffixes)
  {
    for (String h : exact)
      {
	if (host.equalsIgnoreCase( h))
	  {
	    return true;
	  }
      }
    host = host.toLowerCase();
    for (String p : prefixes)
      {
	if (host.startsWith( p.toLowerCase()))
	  {
	    return true;
	  }
      }
    for (String s : suffixes)
      {
	if (host.endsWith( s.toLowerCase()))
	  {
	    return true;
	  }
      }
    return false;
  }

  /**
   * An empty list matches nothing.
   */
  private static boolean anyPrefix( String path, List<String> prefixes)
  {
    for (String p : prefixes)
      {
	if (path.startsWith( p))
	  {
	    return true;
	  }
      }
    return false;
  }

  /** Reads robots.txt once per host and tells whether its rules for the user agent (or for *)
   * allow the URL.
   */
  private boolean robotsAllow( String access)
  {
    if (m_ignoreRobots || access.startsWith( "file:"))
      {
	return true;
      }
    URL u;
    try {
      u = new URL( access);
    } catch (IOException e) {
      return false;
    }
    String site = u.getProtocol() + "://" + u.getAuthority();
    // The lock is held during the fetch, so each site's file is fetched once; other threads
    // checking robots wait until it finishes.
    synchronized (m_robots)
      {
	if (!m_robots.containsKey( site))
	  {
	    List<String> rules = new ArrayList<>();
	    try {
	      // Fetched without cookies and without following redirects, so a site that redirects
	      // robots.txt has no rules.
	      Document robots = fetchHttp( site + "/robots.txt", false);
	      if (robots.status == 200)
		{
		  rules = robotsRules( new String( robots.content, StandardCharsets.ISO_8859_1));
		}
	    } catch (IOException e) {
	      // A site without a readable robots.txt has no rules.
	    }
	    m_robots.put( site, rules);
	  }
	// getFile includes the query. "Disallow: /private" blocks /private/x and also /privatefoo.
	return !anyPrefix( u.getFile(), m_robots.get( site));
      }
  }

  /** The Disallow paths of the first group naming the user agent, else of the * group. */
  private List<String> robotsRules( String robots)
  {
    // group is the current record. Consecutive User-agent lines share one group, and the first
    // line of another kind ends that run.
    List<String> mine = null, any = null, group = null;
    boolean inAgents = false;
    for (String line : robots.split( "\r?\n|\r"))
      {
	line = line.replaceAll( "#.*", "").trim();
	int colon = line.indexOf( ':');
	if (colon == -1)
	  {
	    continue;
	  }
	String key = line.substring( 0, colon).trim().toLowerCase();
	String value = line.substring( colon + 1).trim();
	if (key.equals( "user-agent"))
	  {
	    if (!inAgents)
	      {
		group = new ArrayList<>();
	      }
	    inAgents = true;
	    // The first * group is used as the fallback. A named agent matches when it is a substring
	    // of our user agent, ignoring case, so "imt" matches "ImtCrawler".
	    if (value.equals( "*") && any == null)
	      {
		any = group;
	      }
	    else if (!value.equals( "*") && mine == null
		     && m_userAgent.toLowerCase().contains( value.toLowerCase()))
	      {
		mine = group;
	      }
	    continue;
	  }
	inAgents = false;
	// Disallow lines before any User-agent line are ignored because group is null, and an empty
	// Disallow adds nothing.
	if (key.equals( "disallow") && group != null && value.length() > 0)
	  {
	    group.add( value);
	  }
      }
    return (mine != null) ? mine : (any != null) ? any : new ArrayList<>();
  }

  /** What one fetch gave. */
  private static class Document
  {
    /**
     * These defaults describe a failed fetch: status 999 and empty content.
     */
    int status = FAILURE_STATUS;
    byte[] content = new byte[0];
    String type = null;
    String charset = null;
    long lastModified = 0;
    String location = null;
    /**
     * Non-null only for a directory, which is how process recognizes one.
     */
    List<String> links = null; // a directory's entries
  }

  private Document fetchHttp( String access, boolean withCookies) throws IOException
  {
    Document doc = new Document();
    URL u = new URL( access);
    // The proxy is chosen per host; see useProxy.
    HttpURLConnection c = (HttpURLConnection) (useProxy( u.getHost())
      ? u.openConnection( new Proxy( Proxy.Type.HTTP,
				     new InetSocketAddress( m_proxyAddress, m_proxyPort)))
      : u.openConnection());
    // Redirects are not followed here. process enqueues the Location instead, so the target goes
    // through the scope and robots checks.
    c.setInstanceFollowRedirects( false);
    c.setConnectTimeout( m_readTimeout);
    c.setReadTimeout( m_readTimeout);
    c.setRequestProperty( "User-Agent", m_userAgent);
    String cookies = withCookies ? cookieHeader( u.getHost()) : null;
    if (cookies != null)
      {
	c.setRequestProperty( "Cookie", cookies);
      }
    try {
      doc.status = c.getResponseCode();
      // Only Set-Cookie headers are used; the status line's null key fails equalsIgnoreCase.
      for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet())
	{
	  if (withCookies && "Set-Cookie".equalsIgnoreCase( header.getKey()))
	    {
	      keepCookies( u.getHost(), header.getValue());
	    }
	}
      doc.location = c.getHeaderField( "Location");
      doc.lastModified = c.getLastModified();
      String type = c.getContentType();
      if (type != null)
	{
	  // "Text/HTML; charset=UTF-8" gives type "text/html" and charset "UTF-8".
	  doc.type = type.replaceAll( ";.*", "").trim().toLowerCase();
	  Matcher m = CHARSET.matcher( type);
	  doc.charset = m.find() ? m.group( 1) : null;
	}
      // For errors the body is read from the error stream, which may be null; content then stays
      // empty.
      InputStream in = (doc.status >= 400) ? c.getErrorStream() : c.getInputStream();
      if (in != null)
	{
	  try (in) {
	    doc.content = in.readAllBytes();
	  }
	}
    } finally {
      c.disconnect();
    }
    return doc;
  }

  private boolean useProxy( String host)
  {
    if (m_proxyAddress == null)
      {
	return false;
      }
    for (String suffix : m_proxyExclusions)
      {
	if (("." + host.toLowerCase()).endsWith( suffix.toLowerCase()))
	  {
	    return false;
	  }
      }
    return true;
  }

  private Document fetchFile( String access) throws Exception
  {
    Document doc = new Document();
    Path path = Paths.get( new URI( access));
    File file = path.toFile();
    if (!file.exists())
      {
	// A missing file is stored as a 404 failure.
	doc.status = 404;
	return doc;
      }
    doc.status = 200;
    doc.lastModified = file.lastModified();
    if (file.isDirectory())
      {
	doc.links = new ArrayList<>();
	try (Stream<Path> entries = Files.list( path)) {
	  // Entries are sorted and written as file URLs with raw, percent-encoded paths, so each one
	  // normalizes to a URL in the same form.
	  entries.sorted().forEach( p -> doc.links.add( "file://" + p.toUri().getRawPath()));
	}
	return doc;
      }
    doc.content = Files.readAllBytes( path);
    return doc;
  }

  /** Crawls the queue with the worker threads, then runs the SQL callback statement. */
  public void begin() throws WebCrawlerException
  {
    try {
      if (m_indexOnly)
	{
	  log( 31010);
	}
      else
	{
	  archiveMail();
	  if (m_cacheOn)
	    {
	      // listFiles returns null for a missing directory, and the loop then counts nothing; only
	      // top-level files are counted.
	      File[] cached = new File( m_cachePath).listFiles();
	      for (int i = 0; cached != null && i < cached.length; i++)
		{
		  m_cacheUsed += cached[i].length();
		}
	    }
	  List<Thread> workers = new ArrayList<>();
	  // Runs the larger of the two thread counts.
	  for (int i = 0; i < Math.max( m_minThreads, m_maxThreads); i++)
	    {
	      Thread worker = new Thread( this::work, "crawler-" + i);
	      workers.add( worker);
	      worker.start();
	    }
	  for (Thread worker : workers)
	    {
	      // Each worker ends once take returns null to it.
	      worker.join();
	    }
	}
      // The callback runs even in index-only mode.
      if (m_callbackStmt != null)
	{
	  try (Statement st = m_conn.createStatement()) {
	    st.execute( m_callbackStmt);
	  }
	}
    } catch (Exception e) {
      log( 31002, e.toString());
      throw new WebCrawlerException( e.toString());
    } finally {
      // Closing the server socket makes accept throw, which ends the monitor thread.
      if (m_monitor != null)
	{
	  try {
	    m_monitor.close();
	  } catch (IOException e) {
	  }
	}
    }
  }

  private void work()
  {
    String[] item;
    while ((item = take()) != null)
      {
	try {
	  process( item[0], item[1], Integer.parseInt( item[2]));
	} catch (Exception e) {
	  // A failure is counted and logged, and the worker goes on to the next item.
	  m_stats[FAILED].incrementAndGet();
	  log( 31003, item[1], e.toString());
	} finally {
	  // Decremented and announced even on failure, so take can tell when the crawl is over.
	  synchronized (m_queue)
	    {
	      m_active--;
	      m_queue.notifyAll();
	    }
	}
      }
  }

  /** The next URL to crawl, or null once the queue is empty and no worker can add to it, the
   * page limit is reached or the crawl was stopped.
   */
  private String[] take()
  {
    synchronized (m_queue)
      {
	while (true)
	  {
	    // Checked before any item is handed out. m_maxPages 3 lets exactly three items through,
	    // directories included.
	    if (m_stopped || (m_maxPages > 0 && m_taken >= m_maxPages)
		|| (m_queue.isEmpty() && m_active == 0))
	      {
		// Wakes the other waiting workers so that they also see the end condition and return.
		m_queue.notifyAll();
		return null;
	      }
	    if (!m_queue.isEmpty())
	      {
		m_taken++;
		m_active++;
		return m_queue.removeFirst();
	      }
	    try {
	      // Woken by enqueue or by a worker finishing an item.
	      m_queue.wait();
	    } catch (InterruptedException e) {
	      // An interrupted worker stops taking items.
	      return null;
	    }
	  }
      }
  }

  private void process( String url, String access, int depth) throws Exception
  {
    long start = System.currentTimeMillis();
    Document doc;
    try {
      // An IOException becomes a blank Document with status 999; other exceptions propagate to
      // work.
      doc = access.startsWith( "file:") ? fetchFile( access) : fetchHttp( access, true);
    } catch (IOException e) {
      doc = new Document();
    }
    long millis = System.currentTimeMillis() - start;
    // A directory gets no stats or row: its entries are queued at depth + 1 and its own queue
    // entry is forgotten.
    if (doc.links != null)
      {
	// A directory is not stored: its entries are its links.
	for (String link : doc.links)
	  {
	    followLink( link, depth);
	  }
	forget( url);
	return;
      }
    m_stats[FETCHED].incrementAndGet();
    // Error bodies are counted in the bytes as well.
    m_stats[BYTES].addAndGet( doc.content.length);
    if (m_verbose || doc.status >= 400)
      {
	if (m_printTime)
	  {
	    log( 31021, url, Integer.toString( doc.status), Long.toString( millis));
	  }
	else
	  {
	    log( 31020, url, Integer.toString( doc.status));
	  }
      }
    if (doc.status >= 300 && doc.status < 400 && doc.location != null)
      {
	// The redirect target keeps the same depth, and the 3xx response is still stored below.
	enqueue( normalize( access, doc.location), depth);
      }
    if (doc.type == null)
      {
	// File URLs, and responses that name no type, are typed by their file name.
	doc.type = URLConnection.getFileNameMap().getContentTypeFor( new URL( access).getPath());
      }
    if (doc.type == null)
      {
	doc.type = "application/octet-stream";
      }
    // The MIME filter applies only to 200 responses and compares the bare type exactly; a filtered
    // document gets no row of its own.
    if (doc.status == 200 && m_mimeTypes != null && !Arrays.asList( m_mimeTypes).contains( doc.type))
      {
	forget( url);
	return;
      }
    // Indexed by the column constants; extract fills only TITLE, BODY, AUTHOR, FORMAT_TYPE and
    // LANGUAGE.
    String[] values = new String[DEFAULT_COLUMNS.length];
    if (doc.status == 200)
      {
	// Only 200 responses are parsed; any other status is stored with null text.
	extract( doc, access, depth, values);
      }
    store( url, access, depth, doc, values);
  }

  private void followLink( String link, int depth) throws SQLException
  {
    // With a maximum of 2, a link on a depth-1 page is queued at depth 2, and a link on a depth-2
    // page is dropped.
    if (link != null && (m_maxDepth < 0 || depth + 1 <= m_maxDepth))
      {
	enqueue( link, depth + 1);
      }
  }

  /** Marks a URL's queue entry done, and drops its row when it was only pending. */
  private void forget( String url) throws SQLException
  {
    if (sameTables())
      {
	// When the URL table is the queue, a row that was only pending (null status) is deleted; a row
	// with an earlier crawl status stays.
	update( "DELETE FROM " + m_queueTable + " WHERE " + m_columns[URL] + " = ? AND "
		+ m_columns[STATUS] + " IS NULL", url);
      }
    // In a separate queue table the row stays and is marked done.
    update( "UPDATE " + m_queueTable + " SET " + m_columns[ENQUEUE_STATUS] + " = ? WHERE "
	    + m_columns[URL] + " = ?", DONE, url);
  }

  /** Fills title, author, body text, format and language of a fetched document, and queues the
   * links of an HTML page.
   */
  private void extract( Document doc, String access, int depth, String[] values) throws Exception
  {
    String text = null;
    if (doc.type.equals( "text/html") || doc.type.equals( "application/xhtml+xml"))
      {
	// The charset comes from the header, else from a meta tag, else from the default.
	String html = decode( doc.content, pageCharset( doc));
	Matcher m = TITLE_TAG.matcher( html);
	values[TITLE] = m.find() ? plainText( m.group( 1)) : null;
	m = META.matcher( html);
	while (m.find())
	  {
	    // When several author meta tags are present, the last one wins.
	    if ("author".equalsIgnoreCase( attribute( m.group(), "name")))
	      {
		values[AUTHOR] = attribute( m.group(), "content");
	      }
	  }
	m = LINK.matcher( html);
	while (m.find())
	  {
	    String link = (m.group( 1) != null) ? m.group( 1) : (m.group( 2) != null) ? m.group( 2)
	      : m.group( 3);
	    // &amp; is unescaped before resolving, so "?a=1&amp;b=2" is queued as "?a=1&b=2"; links
	    // that cannot be normalized become null and are skipped.
	    followLink( normalize( access, link.replace( "&amp;", "&").trim()), depth);
	  }
	// The body text is taken from the whole page, title included.
	text = plainText( html);
	values[FORMAT_TYPE] = "HTML";
      }
    else if (doc.type.equals( "text/plain"))
      {
	text = decode( doc.content, pageCharset( doc));
	values[FORMAT_TYPE] = "TEXT";
      }
    else if (m_filterProgram != null)
      {
	text = filter( doc.content);
	values[FORMAT_TYPE] = "FILTERED";
      }
    else
      {
	values[FORMAT_TYPE] = "BINARY";
      }
    values[BODY] = text;
    // Null text gets the default language.
    values[LANGUAGE] = language( text);
  }

  private String pageCharset( Document doc)
  {
    if (doc.charset == null)
      {
	// ISO-8859-1 maps each byte to one character, so ASCII meta tags can be read whatever the real
	// encoding. The result is kept in doc.charset for later calls.
	Matcher m = META.matcher( new String( doc.content, StandardCharsets.ISO_8859_1));
	while (m.find() && doc.charset == null)
	  {
	    Matcher cs = CHARSET.matcher( m.group());
	    doc.charset = cs.find() ? cs.group( 1) : null;
	  }
      }
    return (doc.charset == null) ? m_defaultCharSet : doc.charset;
  }

  private String decode( byte[] content, String charset)
  {
    // An unknown or illegal charset name throws an IllegalArgumentException subtype and falls back
    // to the default charset.
    try {
      return new String( content, Charset.forName( charset));
    } catch (IllegalArgumentException e) {
      return new String( content, Charset.forName( m_defaultCharSet));
    }
  }

  private static String attribute( String tag, String name)
  {
    // name is placed in the regex unquoted, so callers pass plain words. <meta content='A &amp;
    // B'> gives "A & B" for content.
    Matcher m = Pattern.compile( "\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
				 Pattern.CASE_INSENSITIVE).matcher( tag);
    if (!m.find())
      {
	return null;
      }
    return plainText( (m.group( 1) != null) ? m.group( 1) : (m.group( 2) != null) ? m.group( 2)
		      : m.group( 3));
  }

  /** The text of HTML: no scripts, styles, comments or tags, entities decoded, blanks folded. */
  static String plainText( String html)
  {
    // Scripts, styles and comments go first, so their contents never count as text; (?is) covers
    // the whole alternation.
    String text = html.replaceAll( "(?is)<script.*?</script>|<style.*?</style>|<!--.*?-->", " ")
      .replaceAll( "<[^>]*>", " ").replace( "&nbsp;", " ").replace( "&lt;", "<")
      .replace( "&gt;", ">").replace( "&quot;", "\"").replace( "&#39;", "'");
    // Decimal character references are decoded, so &#233; becomes é.
    Matcher m = Pattern.compile( "&#(\\d+);").matcher( text);
    StringBuffer sb = new StringBuffer();
    while (m.find())
      {
	m.appendReplacement( sb, Matcher.quoteReplacement(
	  new String( Character.toChars( Integer.parseInt( m.group( 1))))));
      }
    m.appendTail( sb);
    // &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<".
    return sb.toString().replace( "&amp;", "&").replaceAll( "\\s+", " ").trim();
  }

  /** Writes or updates the document's row in the URL table and marks its queue entry done. An
   * unchanged document keeps its row unless a recrawl is forced.
   */
  private synchronized void store( String url, String access, int depth, Document doc,
				   String[] values) throws Exception
  {
    // The checksum is computed only for 200 responses.
    String checksum = (doc.status == 200) ? checksum( doc.content) : null;
    Long urlId = null;
    Integer oldStatus = null;
    String oldChecksum = null;
    try (ResultSet rs = query( "SELECT " + m_columns[URL_ID] + ", " + m_columns[STATUS] + ", "
			       + m_columns[CHECKSUM] + " FROM " + m_baseTable + " WHERE "
			       + m_columns[URL] + " = ?", url)) {
      if (rs.next())
	{
	  // A pending-only row in the shared table has a url_id but a null status, so known is false
	  // while exists is true.
	  urlId = (rs.getObject( 1) == null) ? null : rs.getLong( 1);
	  oldStatus = (rs.getObject( 2) == null) ? null : rs.getInt( 2);
	  oldChecksum = rs.getString( 3);
	}
    }
    boolean known = (oldStatus != null);
    // An unchanged page is only counted, and its row, crawl time included, is left as it was.
    if (known && doc.status == 200 && oldStatus == 200 && checksum.equals( oldChecksum)
	&& !m_forceRecrawl)
      {
	m_stats[UNCHANGED].incrementAndGet();
	forget( url);
	return;
      }
    // An existing row is updated; otherwise a new row is inserted.
    boolean exists = (urlId != null) || known;
    if (urlId == null)
      {
	urlId = m_nextUrlId++;
      }
    // Cached before the row is built so that its path can be stored; a document without text is
    // not cached.
    String cacheFile = (values[BODY] != null) ? cache( urlId, values[BODY]) : null;

    Object[] row = new Object[DEFAULT_COLUMNS.length];
    row[URL] = url;
    row[DEPTH] = depth;
    row[CHECKSUM] = checksum;
    // A last-modified of 0 means unknown and is stored as null.
    row[LAST_MODIFIED] = (doc.lastModified > 0) ? new Timestamp( doc.lastModified) : null;
    row[STATUS] = doc.status;
    row[URL_ID] = urlId;
    row[ACCESS_URL] = access;
    row[ENQUEUE_STATUS] = DONE;
    row[TITLE] = cut( values[TITLE]);
    row[BODY] = values[BODY];
    row[AUTHOR] = cut( values[AUTHOR]);
    row[CRAWL_TIME] = new Timestamp( System.currentTimeMillis());
    row[CONTENT_LENGTH] = doc.content.length;
    row[CONTENT_TYPE] = doc.type;
    row[FORMAT_TYPE] = values[FORMAT_TYPE];
    row[LANGUAGE] = (doc.status == 200) ? values[LANGUAGE] : null;
    row[CACHE_FILE_PATH] = cacheFile;
    row[DS_ID] = m_dataSourceID;

    List<Object> stored = new ArrayList<>();
    StringBuffer names = new StringBuffer();
    StringBuffer marks = new StringBuffer();
    // Stored columns are written in index order. With only the core columns this gives eight "name
    // = ?" pairs, and the url is then added for the WHERE clause.
    for (int i = 0; i < row.length; i++)
      {
	if (isStored( i))
	  {
	    String sep = (names.length() == 0) ? "" : ", ";
	    names.append( sep).append( m_columns[i]).append( exists ? " = ?" : "");
	    marks.append( sep).append( "?");
	    stored.add( row[i]);
	  }
      }
    if (exists)
      {
	stored.add( url);
	update( "UPDATE " + m_baseTable + " SET " + names + " WHERE " + m_columns[URL] + " = ?",
		stored.toArray());
      }
    else
      {
	update( "INSERT INTO " + m_baseTable + " (" + names + ") VALUES (" + marks + ")",
		stored.toArray());
      }
    // In the shared table the row was already written with enqueue_status DONE; a separate queue
    // table needs its own entry marked.
    if (!sameTables())
      {
	forget( url);
      }
    // Statuses of 400 and above count as failed, 200 counts as new or changed, and 3xx is counted
    // only as fetched.
    if (doc.status >= 400)
      {
	m_stats[FAILED].incrementAndGet();
      }
    else if (doc.status == 200)
      {
	m_stats[known ? CHANGED : NEW].incrementAndGet();
      }
    if (m_syncMode >= 10000 && doc.status != 200)
      {
	// In purge mode a row that did not come back with 200 is deleted right after it is written.
	update( "DELETE FROM " + m_baseTable + " WHERE " + m_columns[URL] + " = ?", url);
      }
  }

  private static String cut( String value)
  {
    // 4000 is the VARCHAR2 width that TITLE and AUTHOR are created with.
    return (value == null || value.length() <= 4000) ? value : value.substring( 0, 4000);
  }

  private static String checksum( byte[] content) throws Exception
  {
    StringBuffer hex = new StringBuffer();
    // Gives 32 hex digits, which fit the VARCHAR2(64) checksum column.
    for (byte b : MessageDigest.getInstance( "MD5").digest( content))
      {
	hex.append( String.format( "%02x", b));
      }
    return hex.toString();
  }

  /** Writes a document's text to the cache and returns the path to store, or null once the cache
   * is off or full; a full cache stops the crawl under the action "stop".
   */
  private synchronized String cache( long urlId, String text) throws IOException
  {
    if (!m_cacheOn)
      {
	return null;
      }
    byte[] data = text.getBytes( Charset.forName( m_cacheCharSet));
    File file = new File( m_cachePath, urlId + ".txt");
    // The net change when the same url_id file is overwritten: an old 3000-byte file replaced by
    // 2000 bytes gives -1000.
    long grows = data.length - (file.exists() ? file.length() : 0);
    // For example, a size of 10 allows 10485760 bytes.
    if (m_cacheSize > 0 && m_cacheUsed + grows > m_cacheSize * 1024 * 1024)
      {
	// The first overflow turns caching off for the rest of the run. Under "stop", m_stopped makes
	// take return null, and items already taken still finish.
	m_cacheOn = false;
	log( 31040, Long.toString( m_cacheSize), m_cacheFullAction);
	if (m_cacheFullAction.equalsIgnoreCase( "stop"))
	  {
	    synchronized (m_queue)
	      {
		m_stopped = true;
	      }
	  }
	return null;
      }
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), data);
    m_cacheUsed += grows;
    // With a server path, the stored path is the same file name under that directory.
    return (m_serverCachePath == null) ? file.getAbsolutePath()
      : new File( m_serverCachePath, file.getName()).getPath();
  }

  /** Pipes a document through the filter program, at most as many at once as set, and returns
   * the text it writes.
   */
  private String filter( byte[] content) throws Exception
  {
    // Blocks while all permits are in use.
    m_filters.acquire();
    try {
      Process p = new ProcessBuilder( m_filterProgram)
	.redirectError( ProcessBuilder.Redirect.DISCARD).start();
      // The writer thread feeds stdin while this thread drains stdout, so neither side stalls on a
      // full pipe.
      Thread writer = new Thread( () -> {
	  try (OutputStream in = p.getOutputStream()) {
	    in.write( content);
	  } catch (IOException e) {
	    // The filter may stop reading early; what it wrote is still its text.
	  }
      });
      writer.start();
      byte[] text = p.getInputStream().readAllBytes();
      p.waitFor();
      writer.join();
      // The filter's output is read as UTF-8.
      return new String( text, StandardCharsets.UTF_8);
    } finally {
      m_filters.release();
    }
  }

  /** The Cookie header for a request to host, or null when none is kept or cookies are off. */
  private synchronized String cookieHeader( String host)
  {
    StringBuffer header = new StringBuffer();
    for (Map.Entry<String, Map<String, String>> domain : m_cookies.entrySet())
      {
	if (host.equalsIgnoreCase( domain.getKey()) || host.toLowerCase().endsWith( "." + domain.getKey()))
	  {
	    for (Map.Entry<String, String> cookie : domain.getValue().entrySet())
	      {
		String pair = cookie.getKey() + "=" + cookie.getValue();
		header.append( (header.length() == 0) ? "" : "; ").append( pair);
		if (m_cookiePolicy.m_trace)
		  {
		    log( 31031, pair, host);
		  }
	      }
	  }
      }
    return (header.length() == 0) ? null : header.toString();
  }

  /** Keeps the cookies a response from host sets, within the policy's limits. */
  private synchronized void keepCookies( String host, List<String> setCookies)
  {
    // With cookies off nothing is kept, so cookieHeader never finds any.
    if (!m_cookiePolicy.m_supportCookie || setCookies == null)
      {
	return;
      }
    for (String setCookie : setCookies)
      {
	String[] parts = setCookie.split( ";");
	String pair = parts[0].trim();
	int equals = pair.indexOf( '=');
	// A cookie with no '=' or with an empty name is skipped.
	if (equals < 1)
	  {
	    continue;
	  }
	String domain = host.toLowerCase();
	for (int i = 1; i < parts.length; i++)
	  {
	    String[] attr = parts[i].trim().split( "=", 2);
	    String d = (attr.length == 2 && attr[0].equalsIgnoreCase( "domain"))
	      ? attr[1].trim().toLowerCase().replaceFirst( "^\\.", "") : null;
	    if (d != null && (domain.equals( d) || domain.endsWith( "." + d)))
	      {
		domain = d;
	      }
	  }
	String name = pair.substring( 0, equals);
	Map<String, String> kept = m_cookies.computeIfAbsent( domain, k -> new HashMap<>());
	// Counts cookies across all domains before this one is added.
	int total = 0;
	for (Map<String, String> cookies : m_cookies.values())
	  {
	    total += cookies.size();
	  }
	// Replacing an existing name is exempt from the count limits but not from the size limit,
	// which counts the whole name=value text.
	boolean isNew = !kept.containsKey( name);
	CookiePolicy p = m_cookiePolicy;
	// With a domain limit of 2 and a and b kept, a new c is refused while a new value for a is
	// accepted.
	if ((p.m_maxCookieSize > 0 && pair.length() > p.m_maxCookieSize)
	    || (isNew && p.m_maxDomainCookies > 0 && kept.size() >= p.m_maxDomainCookies)
	    || (isNew && p.m_maxTotalCookies > 0 && total >= p.m_maxTotalCookies))
	  {
	    if (p.m_trace)
	      {
		log( 31032, pair, domain);
	      }
	    continue;
	  }
	kept.put( name, pair.substring( equals + 1));
	if (p.m_trace)
	  {
	    log( 31030, pair, domain);
	  }
      }
  }

  /** Builds a character-trigram profile per language from the training documents. */
  private void loadProfiles() throws IOException
  {
    // The list alternates file name and language, and an odd last entry is ignored. Several files
    // for one language merge into one profile.
    for (int i = 0; m_autoLanguageDetection && i + 1 < m_trainingDocList.length; i += 2)
      {
	File doc = new File( m_trainingDocDir, m_trainingDocList[i]);
	Map<String, Integer> profile = m_profiles.computeIfAbsent( m_trainingDocList[i + 1],
								   k -> new HashMap<>());
	trigrams( new String( Files.readAllBytes( doc.toPath()), StandardCharsets.UTF_8))
	  .forEach( (t, n) -> profile.merge( t, n, Integer::sum));
      }
  }

  private static Map<String, Integer> trigrams( String text)
  {
    Map<String, Integer> counts = new HashMap<>();
    // Only letters count, lowercased, with each non-letter run turned into one space and the text
    // padded. "Hi!" becomes " hi " and gives " hi" and "hi ".
    String s = " " + text.toLowerCase().replaceAll( "[^\\p{L}]+", " ") + " ";
    for (int i = 0; i + 3 <= s.length(); i++)
      {
	counts.merge( s.substring( i, i + 3), 1, Integer::sum);
      }
    return counts;
  }

  /** The training language whose profile is nearest (by cosine) to the text, else the default. */
  private String language( String text)
  {
    // In a portal crawl the content area's default language takes precedence over the global
    // default.
    String best = (m_isPortalCrawl && m_ptDefLang != null) ? m_ptDefLang : m_defaultLanguage;
    if (text == null || text.isEmpty() || m_profiles.isEmpty())
      {
	return best;
      }
    Map<String, Integer> doc = trigrams( text);
    double bestScore = 0;
    for (Map.Entry<String, Map<String, Integer>> lang : m_profiles.entrySet())
      {
	double dot = 0, norm = 0;
	for (Map.Entry<String, Integer> t : doc.entrySet())
	  {
	    // The document's own norm is left out because it is the same for every language and does
	    // not change the ranking.
	    dot += t.getValue() * (double) lang.getValue().getOrDefault( t.getKey(), 0);
	  }
	for (int n : lang.getValue().values())
	  {
	    norm += (double) n * n;
	  }
	// A language must score above 0 to win, so text that shares no trigram with any profile keeps
	// the default.
	double score = dot / Math.sqrt( norm);
	if (score > bestScore)
	  {
	    bestScore = score;
	    best = lang.getKey();
	  }
      }
    return best;
  }

  /** Adds the new mailing lists to the mailing-list table, archives each message on the mail
   * server that was sent to a listed address as an HTML file, one folder per list, and queues
   * the archive's files.
   */
  private void archiveMail() throws Exception
  {
    // Archiving runs only when all five settings are present.
    if (m_mailUser == null || m_mailPassword == null || m_mailServer == null
	|| m_mailArchiveDir == null || m_mailingListTable == null)
      {
	return;
      }
    if (!exists( "SELECT * FROM " + m_mailingListTable + " WHERE 1 = 0"))
      {
	update( "CREATE TABLE " + m_mailingListTable + " (address VARCHAR2(320), name VARCHAR2(4000))");
      }
    for (String list : m_newMailingLists)
      {
	// An entry is "address name", split at the first whitespace; the name is optional.
	String[] words = list.split( "\\s+", 2);
	try (ResultSet rs = query( "SELECT address FROM " + m_mailingListTable
				   + " WHERE address = ?", words[0])) {
	  // An address already in the table is not added again.
	  if (!rs.next())
	    {
	      update( "INSERT INTO " + m_mailingListTable + " (address, name) VALUES (?, ?)",
		      words[0], (words.length > 1) ? words[1] : null);
	    }
	}
      }
    Set<String> lists = new HashSet<>();
    try (ResultSet rs = query( "SELECT address FROM " + m_mailingListTable)) {
      while (rs.next())
	{
	  // Lowercased to match the lowercased recipient addresses below.
	  lists.add( rs.getString( 1).toLowerCase());
	}
    }
    // The server is given as "host" or "host:port"; with no port, -1 asks for the default.
    int colon = m_mailServer.lastIndexOf( ':');
    Store store = Session.getInstance( new Properties()).getStore( "pop3");
    store.connect( (colon == -1) ? m_mailServer : m_mailServer.substring( 0, colon),
		   (colon == -1) ? -1 : Integer.parseInt( m_mailServer.substring( colon + 1)),
		   m_mailUser, m_mailPassword);
    int archived = 0;
    try {
      Folder inbox = store.getFolder( "INBOX");
      inbox.open( Folder.READ_ONLY);
      for (Message message : inbox.getMessages())
	{
	  Address[] recipients = message.getAllRecipients();
	  for (int i = 0; recipients != null && i < recipients.length; i++)
	    {
	      String address = recipients[i].toString().replaceAll( ".*<|>.*", "").trim().toLowerCase();
	      // A message sent to two listed addresses is archived once in each folder.
	      if (lists.contains( address) && archiveMessage( message, address))
		{
		  archived++;
		}
	    }
	}
      // Closed with false, so nothing is expunged on the server.
      inbox.close( false);
    } finally {
      store.close();
    }
    log( 31070, Integer.toString( archived), m_mailArchiveDir);
    // Every regular file under the archive is queued at depth 0, including files from earlier
    // runs; enqueue still applies its scope and seen checks.
    try (Stream<Path> files = Files.walk( Paths.get( m_mailArchiveDir))) {
      for (Path file : (Iterable<Path>) files.filter( Files::isRegularFile).sorted()::iterator)
	{
	  enqueue( "file://" + file.toAbsolutePath().toUri().getRawPath(), 0);
	}
    }
  }

  /** Writes one message as an HTML file in its list's folder, named after its Message-ID so
   * that it is archived once; false when it is archived already.
   */
  private boolean archiveMessage( Message message, String list) throws Exception
  {
    String[] ids = message.getHeader( "Message-ID");
    // Without a Message-ID, the key is built from subject, senders and sent date.
    String key = (ids != null) ? ids[0]
      : message.getSubject() + Arrays.toString( message.getFrom()) + message.getSentDate();
    // In the folder name, characters other than word characters, '.', '@' and '-' become '_'; the
    // file name is the MD5 hex of the key.
    File file = new File( new File( m_mailArchiveDir, list.replaceAll( "[^\\w.@-]", "_")),
			  checksum( key.getBytes( StandardCharsets.UTF_8)) + ".html");
    if (file.exists())
      {
	return false;
      }
    String from = (message.getFrom() == null) ? "" : message.getFrom()[0].toString();
    // The title and author meta let extract fill TITLE and AUTHOR, and the charset meta lets
    // pageCharset decode the file as UTF-8, since a file fetch has no header charset.
    String html = "<html><head><title>" + escape( message.getSubject())
      + "</title><meta name=\"author\" content=\"" + escape( from)
      + "\"><meta charset=\"UTF-8\"></head><body><pre>" + escape( textOf( message))
      + "</pre></body></html>\n";
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), html.getBytes( StandardCharsets.UTF_8));
    return true;
  }

  private static String textOf( Part part) throws Exception
  {
    // Text parts are returned whole; multipart parts are joined recursively, and any other part
    // adds nothing.
    if (part.isMimeType( "text/*"))
      {
	return part.getContent().toString();
      }
    if (part.isMimeType( "multipart/*"))
      {
	Multipart parts = (Multipart) part.getContent();
	StringBuffer text = new StringBuffer();
	for (int i = 0; i < parts.getCount(); i++)
	  {
	    text.append( textOf( parts.getBodyPart( i)));
	  }
	return text.toString();
      }
    return "";
  }

  private static String escape( String text)
  {
    // & is escaped first, so the entities added afterwards are not escaped again.
    return (text == null) ? "" : text.replace( "&", "&amp;").replace( "<", "&lt;")
      .replace( ">", "&gt;").replace( "\"", "&quot;");
  }

  private void openMonitor( int port) throws IOException
  {
    // The port is bound here, so a port in use makes init fail.
    m_monitor = new ServerSocket( port);
    Thread monitor = new Thread( () -> {
	while (true)
	  {
	    // Each connection receives the statistics lines and is then closed; nothing is read from
	    // it.
	    try (Socket s = m_monitor.accept();
		 PrintWriter out = new PrintWriter( new OutputStreamWriter( s.getOutputStream(),
									    StandardCharsets.UTF_8))) {
	      for (String line : statistics( System.currentTimeMillis() - m_startTime))
		{
		  out.println( line);
		}
	    } catch (IOException e) {
	      // Any IOException, including the one caused by begin closing the socket, ends the
	      // thread.
	      return;
	    }
	  }
    }, "crawler-monitor");
    // A daemon thread, so it does not keep the JVM alive.
    monitor.setDaemon( true);
    monitor.start();
  }

  private List<String> statistics( long elapsed)
  {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < m_stats.length; i++)
      {
	// Messages 31061 to 31066 carry the six counters in index order, and 31067 carries the elapsed
	// seconds.
	lines.add( m_msg.getMsg( 31061 + i, Long.toString( m_stats[i].get())));
      }
    lines.add( m_msg.getMsg( 31067, Long.toString( elapsed / 1000)));
    return lines;
  }

  /** Prints the totals of the crawl. */
  public void reportCrawlingStatistics()
  {
    // Reports m_crawlingTime as set by the caller, whereas the monitor reports time since
    // m_startTime.
    for (String line : statistics( m_crawlingTime))
      {
	synchronized (m_log)
	  {
	    m_log.println( line);
	  }
      }
  }
}
