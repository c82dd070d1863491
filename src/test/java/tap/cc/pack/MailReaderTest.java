/*
 * Tests MailReader end to end against an in-process GreenMail IMAPS server that is started fresh
 * for each test. Each test seeds the inbox through receive(), which fixes every message's received
 * time. It then builds a MailReader, whose constructor does the whole fetch. The tests check the
 * attachments it saved in the temp folder and the read.txt, RData.txt and Error.txt files it
 * leaves in the working directory. Because those three files sit outside the temp folder and are
 * shared between tests, they are deleted before each one.
 */
package tap.cc.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

class MailReaderTest
{
    private static final String EMAIL = "reader@example.com";
    private GreenMail greenMail;
    private GreenMailUser user;
    /**
     * Message-IDs in the order receive() was called, so expected RData.txt lines can be built by
     * index.
     */
    private final List<String> ids = new ArrayList<>();
    @TempDir
    Path folder;

    @BeforeEach
    void startServer() throws Exception {
        // A leftover read.txt from an earlier test would hide older messages, and a stale
        // Error.txt or RData.txt would make assertions pass or fail for the wrong run.
        for (String name : new String[] {"read.txt", "RData.txt", "Error.txt"}) {
            Files.deleteIfExists(Path.of(name));
        }
        // A dynamic port lets the server start even when the fixed test port is taken.
        greenMail = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
        greenMail.start();
        user = greenMail.setUser(EMAIL, EMAIL, "secret");
        // The reader is given only a host, so the port and trust for the loopback certificate are
        // supplied here as system properties.
        System.setProperty("mail.imaps.port", String.valueOf(greenMail.getImaps().getPort()));
        System.setProperty("mail.imaps.ssl.trust", "127.0.0.1");
    }

    @AfterEach
    void stopServer() {
        greenMail.stop();
    }

    // Appends a message with one attachment, received at "yyyy-MM-dd HH:mm:ss" local time.
    private void receive(String from, String subject, String fileName, String received) throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        body.setText("body");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("data of " + fileName);
        attachment.setFileName(fileName);
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(from);
        message.setSubject(subject);
        message.setContent(new MimeMultipart(body, attachment));
        // saveChanges generates the Message-ID header, so getMessageID on the next line returns a
        // real value rather than null.
        message.saveChanges();
        ids.add(message.getMessageID());
        // Appending straight into the inbox sets the internal received date, which is what
        // read.txt is compared against.
        greenMail.getManagers().getImapHostManager().getInbox(user)
                .appendMessage(message, new Flags(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(received));
    }

    private void run(String subject, String from) {
        // The folder path ends with a separator, and saved() expects attachments directly inside
        // it.
        new MailReader("127.0.0.1", EMAIL, "secret", subject, from, folder + File.separator);
    }

    private static String read(String name) throws Exception {
        return Files.readString(Path.of(name)).trim();
    }

    private List<String> saved() {
        // File.list gives no fixed order, so the names are sorted to allow list equality.
        List<String> names = new ArrayList<>(List.of(folder.toFile().list()));
        names.sort(null);
        return names;
    }

    @Test
    void mainRefusesTooFewArgumentsAndAWrongTimeCode() throws Exception {
        // Six arguments fail the count check; with a seventh, "123" is rejected as a wrong code,
        // and in neither case is mail read, so read.txt never appears.
        MailReader.main(new String[] {EMAIL, "secret", "127.0.0.1", "report", "NO", "att/"});
        assertEquals("Invalid Number of arguments", read("Error.txt"));
        MailReader.main(new String[] {EMAIL, "secret", "127.0.0.1", "report", "NO", "att/", "123"});
        assertEquals("UnAuthorised Access!", read("Error.txt"));
        assertFalse(new File("read.txt").exists());
    }

    @Test
    void storesTheAttachmentsThatTheFiltersLetThrough() throws Exception {
        receive("billing@example.org", "Monthly Report", "report.csv", "2026-03-01 10:00:01");
        receive("Boss <boss@example.org>", "Hello", "boss.csv", "2026-03-01 10:00:02");
        receive("cpc@example.org", "Notice u/s 245 of the Act", "notice.txt", "2026-03-01 10:00:03");
        receive("friend@example.org", "Lunch", "menu.txt", "2026-03-01 10:00:04");
        // Message 1 passes on its subject, in any case. Message 2 passes because the address
        // appears inside the display-name form. Message 3 passes on neither filter yet is still
        // saved, and message 4 is dropped.
        run("report", "boss@example.org");
        assertEquals(List.of("boss.csv", "notice.txt", "report.csv"), saved());
        // RData.txt holds one record per saved attachment: id, lowercased subject, dd-MM-yyyy
        // HH:mm:ss time and base file name, joined by #@# and ended by #@@#.
        assertEquals(ids.get(0) + "#@#monthly report#@#01-03-2026 10:00:01#@#report.csv#@@#"
                + ids.get(1) + "#@#hello#@#01-03-2026 10:00:02#@#boss.csv#@@#"
                + ids.get(2) + "#@#notice u/s 245 of the act#@#01-03-2026 10:00:03#@#notice.txt#@@#", read("RData.txt"));
        // read.txt records the newest received time, 10:00:04, even though that message was
        // dropped.
        assertEquals("20260301100004", read("read.txt"));
        assertEquals("data of report.csv", Files.readString(folder.resolve("report.csv")));

        // With the from filter NO, the subject filter alone lets mail through.
        Files.delete(Path.of("read.txt"));
        for (String name : saved()) {
            Files.delete(folder.resolve(name));
        }
        run("report", "NO");
        assertEquals(List.of("report.csv"), saved());
    }

    @Test
    void laterRunTakesOnlyMessagesReceivedAfterReadTxt() throws Exception {
        receive("a@example.org", "report 1", "old.csv", "2026-03-01 10:00:01");
        receive("a@example.org", "report 2", "new.csv", "2026-03-01 10:00:03");
        // The stored mark 10:00:02 falls between the two messages, so only the 10:00:03 one is
        // newer and gets taken.
        Files.writeString(Path.of("read.txt"), "20260301100002\n");
        run("report", "NO");
        assertEquals(List.of("new.csv"), saved());
        assertEquals("20260301100003", read("read.txt"));
    }

    @Test
    void emptyInboxEndsCleanlyAndReadTxtOlderThanEveryMessageTakesThemAll() throws Exception {
        // With no mail, read.txt must stay as written and no error is recorded.
        Files.writeString(Path.of("read.txt"), "20200101000000\n");
        run("report", "NO");
        assertFalse(new File("Error.txt").exists());
        assertEquals("20200101000000", read("read.txt"));

        receive("a@example.org", "report 1", "old.csv", "2026-03-01 10:00:01");
        receive("a@example.org", "report 2", "new.csv", "2026-03-01 10:00:03");
        // The 2020 mark is older than both messages, so both are saved and the mark moves to the
        // newest, 10:00:03.
        run("report", "NO");
        assertEquals(List.of("new.csv", "old.csv"), saved());
        assertEquals("20260301100003", read("read.txt"));
    }

    @Test
    void attachmentNameWithAPathIsSavedUnderItsBaseName() throws Exception {
        // A name containing "../" must land inside the folder under its base name, not in the
        // parent directory.
        receive("a@example.org", "report", "../x.csv", "2026-03-01 10:00:01");
        run("report", "NO");
        assertEquals(List.of("x.csv"), saved());
        assertTrue(read("RData.txt").endsWith("#@#x.csv#@@#"));
    }

    @Test
    void getContentPrintsEachPart() throws Exception {
        MimeBodyPart first = new MimeBodyPart();
        first.setText("first part");
        MimeBodyPart second = new MimeBodyPart();
        second.setText("second part");
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setContent(new MimeMultipart(first, second));
        message.saveChanges();
        // System.out is swapped to capture what getContent prints, and restored in finally so a
        // failure does not swallow later output.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new MailReader("127.0.0.1", EMAIL, "secret", "report", "NO", folder + File.separator).getContent(message);
        } finally {
            System.setOut(out);
        }
        // Each part's text follows its own "Message : " line with no newline before the next
        // label.
        assertTrue(printed.toString().contains("Message : \nfirst partMessage : \nsecond part"), printed.toString());
    }
}
