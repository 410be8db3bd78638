package oracle.ultrasearch.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** LazyOutputStream - holds what is written in memory until switchToFile() opens the file;
 * from then on it writes straight to the file.
 */
public class LazyOutputStream extends OutputStream
{
  private final String m_fileName;
  private OutputStream m_out = new ByteArrayOutputStream();

  public LazyOutputStream( String fileName)
  {
    m_fileName = fileName;
  }

  /**
   * Call at most once: a second call would find a FileOutputStream in m_out and the cast would
   * throw ClassCastException.
   */
  public synchronized void switchToFile() throws IOException
  {
    FileOutputStream file = new FileOutputStream( m_fileName);
    ((ByteArrayOutputStream) m_out).writeTo( file);
    m_out = file;
  }

  public synchronized void write( int b) throws IOException
  {
    m_out.write( b);
  }

  public synchronized void write( byte[] b, int off, int len) throws IOException
  {
    m_out.write( b, off, len);
  }

  public synchronized void flush() throws IOException
  {
    m_out.flush();
  }

  public synchronized void close() throws IOException
  {
    m_out.close();
  }
}
