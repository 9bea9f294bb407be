/*
 * Checks the transfer monitor that an upload opens: the window type chosen by settings, live
 * progress text, an embedded panel in place of the page, and windows that stay open at the end. An
 * upload starts with handleTransferable and goes to a RecordingServer; a hold latch stalls the
 * server so the monitor can be inspected mid-transfer. New windows are found by comparing against
 * a snapshot of Window.getWindows() taken before the upload. The helpers walk component trees to
 * read labels and find buttons.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Test;

public class TransferWindowTest {

    /**
     * 16 << 20 is 16777216 zero bytes, big enough to still be in transfer while the server holds,
     * and shown as 16 MB.
     */
    static File large() throws Exception {
        File large = new File(HttpUploadTest.dir(), "large.bin");
        try (FileOutputStream out = new FileOutputStream(large)) {
            out.write(new byte[16 << 20]);
        }
        return large;
    }

    /** the transfer window that opens after the given windows */
    static JFrame window(List<Window> earlier) throws Exception {
        // Polls 100 times at 100 ms, about 10 seconds, for a showing JFrame that was not in the
        // snapshot; returns null if none appears.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (!earlier.contains(w) && w instanceof JFrame && w.isShowing())
                    return (JFrame)w;
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Depth first, with each parent before its children, so get(0) is the first match in layout
     * order.
     */
    static <T> List<T> all(Container c, Class<T> kind) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (kind.isInstance(child))
                found.add(kind.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container)child, kind));
        }
        return found;
    }

    /** the button with that text, spaces aside */
    static JButton button(Container c, String text) {
        for (JButton button : all(c, JButton.class))
            if (text.equals(button.getText().trim()))
                return button;
        return null;
    }

    static String texts(Container c) {
        // Each label is followed by '|', so the regexes in the tests can anchor whole label texts
        // between bars.
        StringBuffer texts = new StringBuffer();
        for (JLabel label : all(c, JLabel.class))
            texts.append(label.getText()).append('|');
        return texts.toString();
    }

    @Test
    public void defaultWindowShowsProgressWhileItRunsAndClosesAtTheEnd() throws Exception {
        RecordingServer server = RecordingServer.page(HttpUploadTest.REPLY);
        // Set before the upload starts, so the server stops after the head and the 16 MB body
        // cannot finish until it is released.
        server.hold = new CountDownLatch(1);
        QueueApplet applet = new PageStub("url", server.url()).init();
        List<Window> earlier = Arrays.asList(Window.getWindows());
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(large()));
        JFrame frame = window(earlier);
        JProgressBar bar = all(frame.getContentPane(), JProgressBar.class).get(0);
        // Waits up to 5 seconds for the bar to move off zero.
        for (int i = 0; i < 50 && bar.getValue() == 0; i++)
            Thread.sleep(100);
        assertTrue(bar.getValue() > 0);
        String shown = texts(frame.getContentPane());
        assertTrue(shown, shown.contains("large.bin (1 of 1)"));
        assertTrue(shown, shown.matches(".*\\|[0-9]+ (KB|MB|bytes) of 16 MB \\|.*"));
        // Elapsed time must be under ten seconds, followed by the remaining time and the rate in
        // brackets.
        assertTrue(shown, shown.matches(".*\\|00:00:0[0-9]\\|[0-9:]+ \\( at [0-9]+ (KB|MB|bytes)/s \\)\\|.*"));
        server.hold.countDown();
        server.await();
        for (int i = 0; i < 50 && frame.isShowing(); i++)
            Thread.sleep(100);
        assertFalse(frame.isShowing());
    }

    /**
     * monitor.type and show_thumb are read at each createMonitor call, so changing them after init
     * changes the window type.
     */
    @Test
    public void settingsPickTheKindOfWindow() throws Exception {
        PageStub page = new PageStub();
        QueueApplet applet = page.init();
        assertSame(SimpleTransferWindow.class, applet.uploader.createMonitor().getClass());
        page.params.put("monitor.type", "compact");
        TransferWindow compact = applet.uploader.createMonitor();
        assertSame(CompactTransferWindow.class, compact.getClass());
        page.params.put("monitor.type", "simple");
        // The value simple maps to AdTransferWindow, and with no type set, show_thumb=yes gives
        // DetailedTransferWindow.
        assertSame(AdTransferWindow.class, applet.uploader.createMonitor().getClass());
        page.params.remove("monitor.type");
        page.params.put("show_thumb", "yes");
        TransferWindow thumbs = applet.uploader.createMonitor();
        assertSame(DetailedTransferWindow.class, thumbs.getClass());
        thumbs.begin(ProcessingTest.image(HttpUploadTest.dir(), "pic.png", 100, 80, Color.RED), "");
        JLabel icon = all(thumbs.frame.getContentPane(), JLabel.class).get(0);
        // For a 100 by 80 image, the first label's icon is expected to be 57 pixels wide.
        assertEquals(57, icon.getIcon().getIconWidth());
    }

    @Test
    public void embeddedPanelReplacesThePaneUntilTheReplyAndIgnoresDrops() throws Exception {
        RecordingServer server = RecordingServer.page(HttpUploadTest.REPLY);
        server.hold = new CountDownLatch(1);
        // bgcolor #336699 must become the viewport's background, with components 0x33, 0x66 and
        // 0x99.
        QueueApplet applet = new PageStub("url", server.url(), "monitor.embed", "yes", "bgcolor", "#336699").init();
        File large = large();
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(large));
        // Waits until the request head has arrived, so the embedded panel is in place.
        server.headRead.await();
        Component panel = applet.uploader.scrollPane.getViewport().getView();
        assertTrue(all((Container)panel, JProgressBar.class).size() == 1);
        assertEquals(new Color(0x33, 0x66, 0x99), applet.uploader.scrollPane.getViewport().getBackground());
        // A second drop during the upload must change nothing: half a second later the same panel
        // is still the view.
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(large));
        Thread.sleep(500);
        assertSame(panel, applet.uploader.scrollPane.getViewport().getView());
        server.hold.countDown();
        // After release, the reply is shown in the editor pane, and within about 5 seconds the
        // pane is the view again.
        assertTrue(PageStub.waitForText(applet.uploader.editorPane, "stored on the server").contains("stored"));
        for (int i = 0; i < 50 && applet.uploader.scrollPane.getViewport().getView() != applet.uploader.editorPane; i++)
            Thread.sleep(100);
        assertSame(applet.uploader.editorPane, applet.uploader.scrollPane.getViewport().getView());
    }

    /** the Exit button of a window kept visible at the end, once it shows the status */
    static JButton exitWhenShowing(JFrame frame, String status) throws Exception {
        // Polls for up to 5 seconds until some label shows the status, then requires the window to
        // still be showing.
        for (int i = 0; i < 50 && !texts(frame.getContentPane()).contains(status); i++)
            Thread.sleep(100);
        assertTrue(texts(frame.getContentPane()), texts(frame.getContentPane()).contains(status));
        assertTrue(frame.isShowing());
        return button(frame.getContentPane(), Messages.getMessage("exit"));
    }

    @Test
    public void keptVisibleWindowEndsWithCompletedOrCancelledAndExit() throws Exception {
        RecordingServer server = RecordingServer.page(HttpUploadTest.REPLY);
        // The first case spells the key monitor_keep_visible and the second monitor.keep_visible;
        // both are expected to keep the window open.
        QueueApplet applet = new PageStub("url", server.url(), "monitor_keep_visible", "yes").init();
        List<Window> earlier = Arrays.asList(Window.getWindows());
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(
                HttpUploadTest.file(HttpUploadTest.dir(), "a.txt", "kept")));
        JFrame frame = window(earlier);
        exitWhenShowing(frame, "Upload Completed").doClick();
        assertFalse(frame.isShowing());

        RecordingServer held = RecordingServer.page(HttpUploadTest.REPLY);
        held.hold = new CountDownLatch(1);
        QueueApplet cancelled = new PageStub("url", held.url(), "monitor.keep_visible", "yes").init();
        earlier = Arrays.asList(Window.getWindows());
        cancelled.uploader.handleTransferable(new HttpUploadTest.FileTransfer(large()));
        frame = window(earlier);
        // The transfer is cancelled while the server holds the body, and then released, so the
        // server thread can finish.
        HttpUploadTest.cancelTransfer(earlier);
        held.hold.countDown();
        exitWhenShowing(frame, "Upload Cancelled").doClick();
        assertFalse(frame.isShowing());
    }
}
