/*
 * End-to-end tests of FTP uploads against a pyftpdlib server, started as a child process for each
 * test. Each test drops files on an applet built through PageStub, then checks the files on the
 * server's disk, the server log, the pane text or the dialogs. FtpServer keeps the root, log and
 * port, and stopServer ends the process after every test. Helpers write files with a known byte
 * pattern, and answerPrompt fills in and confirms the login prompt from its own thread while the
 * upload waits on it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class FtpUploadTest {

    /** Debian's pyftpdlib on 127.0.0.1, a free port and a temporary root */
    static class FtpServer {
        final File root;
        final File log;
        final int port;
        final Process process;

        FtpServer(String... options) throws Exception {
            // Every URL points at /dir, so that folder is made under the fresh root.
            root = Files.createTempDirectory("ftproot").toFile();
            new File(root, "dir").mkdir();
            log = File.createTempFile("ftp", ".log");
            // Binding to port 0 gets a free port from the system; the probe socket is closed so
            // the server can bind that number.
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            // -w gives write access, -d sets the served root and -D turns on debug logging, whose
            // per-command lines later tests search.
            List<String> command = new java.util.ArrayList<String>(Arrays.asList("/usr/bin/python3", "-m",
                    "pyftpdlib", "-i", "127.0.0.1", "-p", "" + port, "-w", "-D", "-d", root.getPath()));
            command.addAll(Arrays.asList(options));
            // Output and errors both go into the log file, which log() reads back.
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
            // Waits for the port to accept a connection, at most 100 tries of 100 ms; if it never
            // does, the constructor still returns and the test fails later.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
        }

        String url(String userInfo) {
            return "ftp://" + userInfo + "127.0.0.1:" + port + "/dir";
        }

        String log() throws Exception {
            return new String(Files.readAllBytes(log.toPath()));
        }
    }

    private FtpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.process.destroy();
    }

    /**
     * Byte i holds (byte)i, so the pattern repeats every 256 bytes and a lost or shifted block
     * shows up in the array comparison.
     */
    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte)i;
        return data;
    }

    static File binary(File dir, String name, int length) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(length));
        return file;
    }

    /** drops the files on an applet set up with these parameters and waits for the pane */
    static QueueApplet upload(String text, String[] params, File... files) throws Exception {
        QueueApplet applet = new PageStub(params).init();
        // The file list reaches handleTransferable just as a desktop drop would; waitForText then
        // waits for the text to appear in the pane.
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(files));
        PageStub.waitForText(applet.uploader.editorPane, text);
        return applet;
    }

    @Test
    public void filesAndFoldersArriveByteForByte() throws Exception {
        server = new FtpServer("-u", "user", "-P", "secret");
        File dir = HttpUploadTest.dir();
        File a = binary(dir, "a.bin", 70000);
        binary(dir, "folder/b.bin", 300);
        binary(dir, "folder/inner/c.bin", 5);
        // Dropping the folder sends its whole tree, so b.bin and inner/c.bin must arrive under
        // dir/folder; "Directory listing" is the page shown once the upload ends.
        upload("Directory listing", new String[] {"url", server.url("user:secret@")}, a, new File(dir, "folder"));
        assertArrayEquals(bytes(70000), Files.readAllBytes(new File(server.root, "dir/a.bin").toPath()));
        assertArrayEquals(bytes(300), Files.readAllBytes(new File(server.root, "dir/folder/b.bin").toPath()));
        assertArrayEquals(bytes(5), Files.readAllBytes(new File(server.root, "dir/folder/inner/c.bin").toPath()));
    }

    /** fills the text fields of the dialog with that title when it shows (null keeps one as offered), then presses OK */
    static Thread answerPrompt(String title, String... values) {
        // Polls up to 100 times, 100 ms apart, for a showing dialog with that title; values map by
        // position onto the dialog's text fields in the order TransferWindowTest.all finds them.
        Thread answer = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())) {
                        List<JTextField> fields = TransferWindowTest.all((Container)w, JTextField.class);
                        for (int v = 0; v < values.length; v++)
                            if (values[v] != null)
                                fields.get(v).setText(values[v]);
                        TransferWindowTest.button((Container)w, "OK").doClick();
                        return;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        answer.setDaemon(true);
        answer.start();
        return answer;
    }

    @Test
    public void loginFromTheUrlAnonymouslyOrThroughThePrompt() throws Exception {
        File dir = HttpUploadTest.dir();
        File a = binary(dir, "a.bin", 10);
        server = new FtpServer("-u", "me@host", "-P", "secret");
        // "%40" is the encoded '@' in the user name "me@host", so the URL's own '@' still ends the
        // user info.
        upload("a.bin", new String[] {"url", server.url("me%40host:secret@")}, a);
        assertTrue(new File(server.root, "dir/a.bin").exists());

        // With no login in the URL the "Connect to:" prompt appears; the first field keeps what it
        // offers, and the user and password are typed into the next two.
        Thread answer = answerPrompt("Connect to:", null, "me@host", "secret");
        File b = binary(dir, "b.bin", 10);
        upload("b.bin", new String[] {"url", server.url("")}, b);
        answer.join(10000);
        assertTrue(new File(server.root, "dir/b.bin").exists());

        // This time Dialogs closes the prompt without pressing OK; a second watcher with 30 tenths
        // (3 seconds) checks that no further message dialog follows, and c.bin must not reach the
        // server.
        Dialogs cancel = new Dialogs();
        File c = binary(dir, "c.bin", 10);
        QueueApplet quiet = new PageStub("url", server.url("")).init();
        quiet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(c));
        cancel.await();
        assertEquals("Connect to:", cancel.title);
        Dialogs none = new Dialogs(30);
        assertEquals(null, none.await());
        assertFalse(new File(server.root, "dir/c.bin").exists());

        Dialogs refused = new Dialogs();
        new PageStub("url", server.url("me%40host:wrong@")).init().uploader
                .handleTransferable(new HttpUploadTest.FileTransfer(c));
        // A wrong password ends in a message dialog reading "Login Failed".
        assertEquals("Login Failed", refused.await());
        stopServer();

        // Without -u and -P the server takes anonymous logins; no prompt is answered here, so the
        // upload has to go through without one.
        server = new FtpServer();
        upload("a.bin", new String[] {"url", server.url("")}, a);
        assertTrue(new File(server.root, "dir/a.bin").exists());
    }

    @Test
    public void listingPageShowsNamesSizesAndStyle() throws Exception {
        server = new FtpServer("-u", "user", "-P", "secret");
        File dir = HttpUploadTest.dir();
        QueueApplet applet = upload("b.bin", new String[] {"url", server.url("user:secret@"),
                "style", "http://127.0.0.1:1/list.css"}, binary(dir, "a.bin", 12), binary(dir, "b b.bin", 34));
        // getResponse returns the generated listing page: the style parameter becomes a stylesheet
        // link, and rows alternate classes t1 and t2, each with the name as sent, spaces included,
        // and the size in bytes.
        String page = applet.getResponse();
        assertTrue(page.contains("<link rel='stylesheet' type='text/css' href='http://127.0.0.1:1/list.css'>"));
        assertTrue(page.contains("<tr class='t1'><td>a.bin</td><td>12</td></tr>"));
        assertTrue(page.contains("<tr class='t2'><td>b b.bin</td><td>34</td></tr>"));
        assertTrue(PageStub.waitForText(applet.uploader.editorPane, "b b.bin").contains("Directory listing"));
    }

    @Test
    public void permissionsAreSetOnFilesAndFolders() throws Exception {
        server = new FtpServer("-u", "user", "-P", "secret");
        File dir = HttpUploadTest.dir();
        binary(dir, "folder/a.bin", 3);
        // perms.file 640 and perms.dir 750 must appear as rw-r----- and rwxr-x--- on the server's
        // copies of the file and the folder.
        upload("folder", new String[] {"url", server.url("user:secret@"), "perms.file", "640", "perms.dir", "750"},
                new File(dir, "folder"));
        assertEquals("rw-r-----", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(server.root, "dir/folder/a.bin").toPath())));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(server.root, "dir/folder").toPath())));
    }

    @Test
    public void activeModeSendsPort() throws Exception {
        server = new FtpServer("-u", "user", "-P", "secret");
        File a = binary(HttpUploadTest.dir(), "a.bin", 2000);
        // In active mode the client must send PORT and never PASV, which the debug log records as
        // lines starting with "<- ".
        upload("a.bin", new String[] {"url", server.url("user:secret@"), "ftp_mode", "active"}, a);
        assertArrayEquals(bytes(2000), Files.readAllBytes(new File(server.root, "dir/a.bin").toPath()));
        assertTrue(server.log().contains("<- PORT "));
        assertFalse(server.log().contains("<- PASV"));
    }

    @Test
    public void resumeSkipsWholeFilesAndCompletesPartOnes() throws Exception {
        server = new FtpServer("-u", "user", "-P", "secret");
        File dir = HttpUploadTest.dir();
        File whole = binary(dir, "whole.bin", 5000);
        File part = binary(dir, "part.bin", 9000);
        // The server already holds all 5000 bytes of whole.bin and the first 4000 of the 9000
        // bytes of part.bin.
        Files.write(new File(server.root, "dir/whole.bin").toPath(), bytes(5000));
        Files.write(new File(server.root, "dir/part.bin").toPath(), Arrays.copyOf(bytes(9000), 4000));
        upload("part.bin", new String[] {"url", server.url("user:secret@"), "resumable", "yes"}, whole, part);
        assertArrayEquals(bytes(5000), Files.readAllBytes(new File(server.root, "dir/whole.bin").toPath()));
        assertArrayEquals(bytes(9000), Files.readAllBytes(new File(server.root, "dir/part.bin").toPath()));
        // With resumable on, part.bin is completed by an APPE, and whole.bin is not sent again, so
        // the log has no completed-transfer line for it.
        assertTrue(server.log().contains("<- APPE part.bin"));
        assertFalse(server.log().contains("whole.bin completed"));
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        server = new FtpServer("-u", "user", "-P", "secret");
        File large = new File(HttpUploadTest.dir(), "large.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            // 256L << 20 is 268435456 bytes (256 MiB); setLength makes the file that long without
            // writing its data, and at that size Cancel arrives long before the transfer ends.
            sparse.setLength(256L << 20);
        }
        QueueApplet applet = new PageStub("url", server.url("user:secret@")).init();
        // Windows open before the drop are remembered, so cancelTransfer only acts on the transfer
        // window this upload opens.
        List<Window> earlier = Arrays.asList(Window.getWindows());
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(large));
        HttpUploadTest.cancelTransfer(earlier);
        assertTrue(PageStub.waitForText(applet.uploader.editorPane, "Upload canceled").contains("Upload canceled"));
        // A server copy shorter than the local file shows the transfer stopped partway through.
        assertTrue(new File(server.root, "dir/large.bin").length() < large.length());
        large.delete();
    }
}
