/*
 * Starts each output line with the time of day when the mode is TIME_OF_DAY_MODE. println raises a
 * line-start flag, and the next write first emits the stamp and then clears the flag, all under
 * the writer's lock.
 */
package oracle.ultrasearch.util.io;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/** CustomPrintWriter - a PrintWriter whose lines start with the time of day under mode 700.
 */
public class CustomPrintWriter extends PrintWriter
{
  public static final int TIME_OF_DAY_MODE = 700;

  private int m_mode = 0;
  private boolean m_lineStart = true;

  public CustomPrintWriter( Writer out, boolean autoFlush)
  {
    super( out, autoFlush);
  }

  public CustomPrintWriter( OutputStream out, boolean autoFlush)
  {
    super( out, autoFlush);
  }

  public void setMode( int mode)
  {
    m_mode = mode;
  }

  private void stampLine()
  {
    if (m_lineStart && (m_mode == TIME_OF_DAY_MODE))
      {
	// Cleared before the stamp is written, because PrintWriter.write(String) calls the overridden
	// write(String,int,int), which would otherwise stamp again.
	m_lineStart = false;
	super.write( new SimpleDateFormat( "HH:mm:ss ").format( new Date()));
      }
    // Cleared in every mode, so a mode set in the middle of a line first stamps at the next line.
    m_lineStart = false;
  }

  public void write( int c)
  {
    synchronized (lock) { stampLine(); super.write( c); }
  }

  public void write( char[] buf, int off, int len)
  {
    synchronized (lock) { stampLine(); super.write( buf, off, len); }
  }

  public void write( String s, int off, int len)
  {
    synchronized (lock) { stampLine(); super.write( s, off, len); }
  }

  public void println()
  {
    synchronized (lock) { super.println(); m_lineStart = true; }
  }
}
