/*
 * Stand-in for the Oracle JDBC driver, which cannot be had here. It accepts
 * jdbc:oracle:<kind>:@<connect> URLs and hands on to an H2 file database in Oracle mode,
 * named after the last ':'-separated part of the connect string ("local" when it is empty),
 * in the working directory.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements java.sql.Driver
{
  static
  {
    try {
      DriverManager.registerDriver( new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError( e);
    }
  }

  public boolean acceptsURL( String url)
  {
    return url.startsWith( "jdbc:oracle:") && (url.indexOf( ":@") != -1);
  }

  public Connection connect( String url, Properties info) throws SQLException
  {
    if (!acceptsURL( url))
      {
	return null;
      }
    String connect = url.substring( url.indexOf( ":@") + 2);
    String name = connect.substring( connect.lastIndexOf( ':') + 1);
    if (name.length() == 0)
      {
	name = "local";
      }
    // Opens a local H2 file here, where the real driver reaches an Oracle server.
    return new org.h2.Driver().connect( "jdbc:h2:./" + name + ";MODE=Oracle;TRACE_LEVEL_FILE=0", info);
  }

  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 9; }

  public int getMinorVersion() { return 2; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
