/*
 * End-to-end tests of HTTP uploads. Files are dropped or pasted on an applet built from PageStub
 * parameters, a RecordingServer receives the multipart POST, and the tests check the recorded
 * request, the pane text, the refusing dialogs, the upload status and the redirects opened.
 * FileTransfer offers a file list in the Java file-list flavor, as a desktop drop does.
 * allowAllTypes clears FileFilter's static type list after each test, because the list otherwise
 * carries over into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class HttpUploadTest {

    /** a drop of files, as the desktop hands it over */
    static class FileTransfer implements Transferable {
        final List files;

        FileTransfer(File... files) {
            this.files = Arrays.asList(files);
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.javaFileListFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        /**
         * Returns the same list whatever flavor is asked for.
         */
        public Object getTransferData(DataFlavor flavor) {
            return files;
        }
    }

    static File file(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static File dir() throws Exception {
        return Files.createTempDirectory("drop").toFile();
    }

    static final String REPLY = "<html><body>stored on the server</body></html>";

    @After
    public void allowAllTypes() throws Exception {
        Field types = FileFilter.class.getDeclaredField("allowedTypes");
        types.setAccessible(true);
        types.set(null, null);
    }

    @Test
    public void droppedFilesAndFoldersArriveAndTheReplyIsShown() throws Exception {
        File dir = dir();
        File a = file(dir, "a.txt", "first file");
        file(dir, "folder/b.txt", "second file");
        file(dir, "folder/inner/c.txt", "third file");
        RecordingServer server = RecordingServer.page(REPLY);
        PageStub page = new PageStub("url", server.url());
        QueueApplet applet = page.init();
        applet.uploader.handleTransferable(new FileTransfer(a, new File(dir, "folder")));
        String body = server.await();
        // userfile_parent carries the folder the dropped items share, and each file's part is
        // named with its absolute path.
        assertTrue(body.contains("name=\"userfile_parent\"\r\n\r\n" + dir.getAbsolutePath() + "\r\n"));
        for (String name : new String[] {"a.txt", "folder/b.txt", "folder/inner/c.txt"})
            assertTrue(name, body.contains("filename=\"" + new File(dir, name).getAbsolutePath() + "\""));
        // Three files give the parts userfile[0] to userfile[2], so userfile[2] shows the folder's
        // nested file was included.
        assertTrue(body.contains("name=\"userfile[2]\""));
        assertTrue(body.contains("\r\n\r\nthird file\r\n"));
        assertTrue(PageStub.waitForText(applet.uploader.editorPane, "stored on the server").contains("stored"));

        RecordingServer second = RecordingServer.page(REPLY);
        // Parameters changed after init take effect at the next drop, so this drop goes to the
        // second server.
        page.params.put("url", second.url());
        // Text holding a file: URI is uploaded as the file it names.
        applet.uploader.handleTransferable(new StringSelection(a.toURI().toString()));
        assertTrue(second.await().contains("\r\n\r\nfirst file\r\n"));
    }

    @Test
    public void pasteUploadsTheFilesOnTheClipboard() throws Exception {
        File pasted = file(dir(), "pasted.txt", "from the clipboard");
        RecordingServer server = RecordingServer.page(REPLY);
        QueueApplet applet = new PageStub("url", server.url()).init();
        // The system clipboard gets the file list, and clicking the Paste item uploads it.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new FileTransfer(pasted), null);
        applet.uploader.pasteItem.doClick();
        assertTrue(server.await().contains("\r\n\r\nfrom the clipboard\r\n"));
    }

    /** empties the applet's pane, so that only a page loaded after this shows in it */
    private static UploadPanel cleared(QueueApplet applet) throws Exception {
        // Emptying the pane on the event thread, and waiting for that, keeps waitForText from
        // matching text left by an earlier page.
        SwingUtilities.invokeAndWait(() -> applet.uploader.editorPane.setText(""));
        return applet.uploader;
    }

    /** drops the files and returns the message of the dialog that refuses them */
    private static String refused(QueueApplet applet, File... files) throws Exception {
        // The watcher starts before the drop, so it is already polling when the modal dialog
        // opens.
        Dialogs dialog = new Dialogs();
        applet.uploader.handleTransferable(new FileTransfer(files));
        return dialog.await();
    }

    @Test
    public void checksBeforeASendRefuseTheDropWithTheirMessages() throws Exception {
        File dir = dir();
        File text = file(dir, "a.txt", "x");
        File other = file(dir, "b.bin", "y");
        // 2048 NUL chars give a 2048-byte file, above the max_upload of 1 set below.
        File large = file(dir, "large.txt", new String(new char[2048]));
        PageStub page = new PageStub("url", "http://127.0.0.1:1/up", "allow_types", "txt,jpg");
        QueueApplet applet = page.init();

        // b.bin is not in "txt,jpg", and one refused file refuses the whole drop with the default
        // message.
        assertEquals(Messages.getMessage("mess.reject"), refused(applet, text, other));
        page.params.put("reject_message", "Only text, please.");
        assertEquals("Only text, please.", refused(applet, other));

        page.params.put("max_upload", "1");
        page.params.put("size_exceeded", "Too much at once.");
        // size_exceeded applies until max_upload_message is set, which then wins; when that
        // message names an HTML page, the page opens in the pane instead of a dialog, on both
        // passes.
        assertEquals("Too much at once.", refused(applet, large));
        page.params.put("max_upload_message", "At most 1 KB.");
        assertEquals("At most 1 KB.", refused(applet, large));
        page.params.put("max_upload_message", PageStub.file("toolarge.html", "<html><body>Too large</body></html>"));
        for (int i = 0; i < 2; i++) {
            cleared(applet).handleTransferable(new FileTransfer(large));
            assertTrue(PageStub.waitForText(applet.uploader.editorPane, "Too large").contains("Too large"));
        }
        page.params.remove("max_upload");

        page.params.put("max_file", "1");
        // Exceeding max_file brings up the reject_message text.
        assertEquals("Only text, please.", refused(applet, large));
        page.params.remove("max_file");

        page.params.put("num_files", "1");
        // num_files 1 refuses two files with the built-in text; with bachelor on, angry_bachelor
        // replaces it, and even a single folder is refused.
        assertEquals("Please select just 1 files.", refused(applet, text, text));
        page.params.put("bachelor", "yes");
        page.params.put("angry_bachelor", "One file only.");
        assertEquals("One file only.", refused(applet, text, text));
        assertEquals("One file only.", refused(applet, dir));
        page.params.remove("bachelor");

        // An empty file is refused with the err.generic2 message.
        assertEquals(Messages.getMessage("err.generic2"), refused(applet, file(dir, "empty.txt", "")));
        page.params.put("zip", "yes");
        // Zipping under the name "." ends in the type-rule message rather than an upload, even for
        // a.txt.
        page.params.put("zip.filename", ".");
        assertEquals("Only text, please.", refused(applet, text));
        page.params.remove("zip");

        page.params.put("reject_message", "<b>Only text</b>, please.");
        // A reject_message with markup counts as HTML, so it renders in the pane instead of
        // opening a dialog.
        applet.uploader.handleTransferable(new FileTransfer(other));
        assertTrue(PageStub.waitForText(applet.uploader.editorPane, "Only text").contains("<b>Only text</b>"));
    }

    @Test
    public void namesHeadersAndAgentSent() throws Exception {
        // The backslash is a plain character in the file name here; translate_path turns it into
        // '/', and chap set to the parent folder leaves "/one/two.txt" as the sent name.
        File backslash = file(dir(), "one\\two.txt", "named");
        RecordingServer server = RecordingServer.page(REPLY);
        QueueApplet applet = new PageStub("url", server.url(), "full_path", "yes", "translate_path", "yes",
                "extra_header", "X-Page: 7", "chap", backslash.getParent()).init();
        applet.uploader.handleTransferable(new FileTransfer(backslash));
        String body = server.await();
        assertTrue(body.contains("filename=\"/one/two.txt\""));
        assertTrue(server.head.startsWith("POST /up HTTP/1.1\r\n"));
        assertTrue(server.head.contains("\r\nX-Page: 7\r\n"));
        // The User-Agent header carries the applet's title.
        assertTrue(server.head.contains("\r\nUser-Agent: " + applet.title + "\r\n"));

        RecordingServer encoded = RecordingServer.page(REPLY);
        QueueApplet other = new PageStub("url", encoded.url(), "encode_path", "yes").init();
        File spaced = file(dir(), "with space.txt", "named");
        other.uploader.handleTransferable(new FileTransfer(spaced));
        // encode_path sends the absolute path URL-encoded as UTF-8, so the space becomes '+'.
        assertTrue(encoded.await().contains("filename=\""
                + java.net.URLEncoder.encode(spaced.getAbsolutePath(), "UTF-8") + "\""));
    }

    /** presses Cancel in the transfer window once it shows */
    static void cancelTransfer(List<Window> earlier) throws Exception {
        // Polls up to 100 times, 100 ms apart, for a new showing frame titled with title.upload
        // and holding a Cancel button, then presses that button.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (!earlier.contains(w) && w instanceof JFrame && w.isShowing() && Messages.getMessage("title.upload").equals(((JFrame)w).getTitle())) {
                    JButton cancel = TransferWindowTest.button((JFrame)w, Messages.getMessage("cancel"));
                    if (cancel != null) {
                        cancel.doClick();
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
    }

    /** a server that reads nothing until released, so a large upload waits for Cancel */
    private static JEditorPane cancelledUpload(PageStub page, QueueApplet applet, File large) throws Exception {
        RecordingServer server = RecordingServer.page(REPLY);
        // While the latch is held the server reads nothing, so the upload stalls until Cancel is
        // pressed; the latch is released after that.
        server.hold = new CountDownLatch(1);
        page.params.put("url", server.url());
        List<Window> earlier = Arrays.asList(Window.getWindows());
        cleared(applet).handleTransferable(new FileTransfer(large));
        cancelTransfer(earlier);
        server.hold.countDown();
        for (int i = 0; i < 100 && applet.uploader.finished; i++)
            Thread.sleep(100);
        // Code 0 is the cancelled outcome.
        assertEquals(0, applet.uploader.getResponseCode());
        return applet.uploader.editorPane;
    }

    @Test
    public void cancelStopsTheTransferAndShowsTheCancelledText() throws Exception {
        File large = new File(dir(), "large.bin");
        FileOutputStream out = new FileOutputStream(large);
        // 16 << 20 is 16777216 bytes (16 MiB) of zeros.
        out.write(new byte[16 << 20]);
        out.close();
        PageStub plain = new PageStub();
        // Without canceled_message the pane shows the built-in "Upload canceled"; with it, the
        // named page loads instead, on both passes with the same applet.
        assertTrue(PageStub.waitForText(cancelledUpload(plain, plain.init(), large), "Upload canceled")
                .contains("Upload canceled"));
        PageStub page = new PageStub("canceled_message",
                PageStub.file("cancelled.html", "<html><body>You stopped it</body></html>"));
        QueueApplet applet = page.init();
        for (int i = 0; i < 2; i++)
            assertTrue(PageStub.waitForText(cancelledUpload(page, applet, large), "You stopped it")
                    .contains("You stopped it"));
    }

    @Test
    public void afterTheReplyRedirectNotifyAndReport() throws Exception {
        String next = PageStub.file("next.html", "<html><body>Next step</body></html>");
        File sent = file(dir(), "sent.txt", "sent");
        RecordingServer server = RecordingServer.page(REPLY);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the jsnotify call, printed as text containing
        // "uploadCompleted", can be checked.
        System.setOut(new PrintStream(printed, true));
        try {
            QueueApplet applet = new PageStub("url", server.url(), "external_redir", next,
                    "redirect_delay", "0", "jsnotify", "yes").init();
            applet.uploader.handleTransferable(new FileTransfer(sent));
            server.await();
            assertTrue(PageStub.waitForText(applet.uploader.editorPane, "Next step").contains("Next step"));
            // The pane shows the redirect page, but getResponse still returns the server's reply,
            // and status 1 marks success.
            assertEquals(REPLY, applet.getResponse());
            assertEquals(1, applet.getUploadStatus());
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("uploadCompleted"));

        RecordingServer framed = RecordingServer.page(REPLY);
        PageStub page = new PageStub("url", framed.url(), "external_redir", "http://127.0.0.1:1/done.html",
                "external_target", "_top", "redirect_delay", "10");
        page.init().uploader.handleTransferable(new FileTransfer(sent));
        framed.await();
        // Waits up to 5 seconds, as 50 steps of 100 ms, for the delayed redirect to be recorded as
        // "url in target".
        for (int i = 0; i < 50 && page.opened.isEmpty(); i++)
            Thread.sleep(100);
        assertEquals(Arrays.asList("http://127.0.0.1:1/done.html in _top"), page.opened);

        // Nothing listens on port 1, so the upload fails: the error dialog is closed, the
        // external_redir_fail page loads and the status is -1.
        QueueApplet failed = new PageStub("url", "http://127.0.0.1:1/up", "external_redir", "http://127.0.0.1:1/done.html",
                "external_redir_fail", next, "redirect_delay", "0").init();
        Dialogs error = new Dialogs();
        failed.uploader.handleTransferable(new FileTransfer(sent));
        error.await();
        assertTrue(PageStub.waitForText(failed.uploader.editorPane, "Next step").contains("Next step"));
        assertEquals(-1, failed.getUploadStatus());
    }

    @Test
    public void contentLengthCountsEveryByteWrittenWithAndWithoutPageFields() throws Exception {
        File sent = file(dir(), "counted.txt", "counted");
        RecordingServer plain = RecordingServer.page(REPLY);
        PageStub page = new PageStub("url", plain.url());
        QueueApplet applet = page.init();
        applet.uploader.handleTransferable(new FileTransfer(sent));
        // The body must end with the closing boundary's "--" and CRLF CRLF, and an extra count of
        // 0 shows that Content-Length matched the bytes written.
        assertTrue(plain.await().endsWith("--\r\n\r\n"));
        assertEquals(0, plain.extra);

        PageStub.waitForText(applet.uploader.editorPane, "stored");
        RecordingServer fields = RecordingServer.page(REPLY);
        page.params.put("url", fields.url());
        ((UploadHandler)applet.uploader).textFields.put("title", "holiday");
        applet.uploader.handleTransferable(new FileTransfer(sent));
        assertTrue(fields.await().contains("name=\"title\"\r\n\r\nholiday\r\n"));
        assertTrue(fields.body.endsWith("--\r\n\r\n"));
        assertEquals(0, fields.extra);
    }
}
