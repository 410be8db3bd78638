/*
 * Delivers three messages to a local POP3 mailbox, two addressed to the configured list, then
 * checks that a crawl archives only the list's messages as files, stores their subject and sender
 * as title and author, and records the list in its own table. A second crawl on the same mailbox
 * must add no files and no list row.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** Mailing-list messages read over POP3, archived as HTML files and crawled. */
class MailTest extends CrawlerTestBase
{
  /**
   * Builds a plain-text message whose body is "Text of " followed by the subject.
   */
  static MimeMessage message( String from, String to, String subject) throws Exception
  {
    MimeMessage m = new MimeMessage( Session.getInstance( new Properties()));
    m.setFrom( from);
    m.setRecipients( Message.RecipientType.TO, to);
    m.setSubject( subject);
    m.setText( "Text of " + subject);
    return m;
  }

  @Test
  void listedMessagesAreArchivedOnceAndCrawled() throws Exception
  {
    int port;
    // Binding port 0 and closing the socket finds a port number for the mail server.
    try (ServerSocket free = new ServerSocket( 0)) {
      port = free.getLocalPort();
    }
    GreenMail mail = new GreenMail( new ServerSetup( port, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
    mail.start();
    try {
      GreenMailUser user = mail.setUser( "crawler@localhost", "crawler", "secret");
      user.deliver( message( "ann@example.com", "dev@lists.example", "Release plans"));
      // Addressed to the list with a display name, so the address must be recognised inside the
      // name form.
      user.deliver( message( "bob@example.com", "Dev <dev@lists.example>", "Re: Release plans"));
      // Not addressed to the list, so it is neither archived nor crawled.
      user.deliver( message( "eve@example.com", "other@example.com", "Private"));
      String config = "MAILSERVER 127.0.0.1:" + port + "\nMAILUSER crawler/secret\nMAILARCHIVE archive\n"
	+ "MAILTABLE lists\nMAILLIST dev@lists.example Developers list\nCOLLECT TITLE AUTHOR\n";
      Run run = crawl( config);
      assertEquals( 0, run.exit, run.err);
      assertTrue( run.out.contains( "2 new mail messages archived under archive"), run.out);
      // Archived messages sit in a folder named after the list address, one file per message.
      assertEquals( 2, Files.list( dir.resolve( "archive/dev@lists.example")).count());
      // Ordered by title, the reply sorts first; author is the sender address.
      assertEquals( List.of( Map.of( "AUTHOR", "bob@example.com", "TITLE", "Re: Release plans"),
			     Map.of( "AUTHOR", "ann@example.com", "TITLE", "Release plans")),
		    rows( "SELECT title, author FROM crawl WHERE status = 200 ORDER BY title"));
      // One row holds the list address and the name given after it on the MAILLIST line.
      assertEquals( List.of( Map.of( "ADDRESS", "dev@lists.example", "NAME", "Developers list")),
		    rows( "SELECT * FROM lists"));
      run = crawl( config);
      // Messages already archived are not counted again, and the file count and list row stay the
      // same.
      assertTrue( run.out.contains( "0 new mail messages archived"), run.out);
      assertEquals( 2, Files.list( dir.resolve( "archive/dev@lists.example")).count());
      assertEquals( 1, rows( "SELECT * FROM lists").size());
    } finally {
      mail.stop();
    }
  }
}
