/*
 * Checks what QueueApplet does with its page settings and with user actions, by driving it through
 * PageStub and passing page parameters as name and value pairs. The tests cover five things: which
 * value wins between a parameter and the properties file, and which uploader the queue flag picks;
 * an upload started from the browse button, which reaches a RecordingServer; left and right clicks
 * on the display; what the user sees when the file chooser is refused; and link clicks handed to
 * the page's applet context. Each test builds its own applet and sets fileChooser after init, so
 * that user choices come from Chooser and no dialog appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;

import org.junit.Test;

public class QueueAppletTest {

    /** the user's choice in the file chooser: the files, or Cancel when there are none */
    static class Chooser extends JFileChooser {
        final File[] files;
        /**
         * Counts showDialog calls, so a test can tell that a click reached the chooser even when
         * Chooser cancels and nothing is uploaded.
         */
        int shown = 0;

        Chooser(File... files) {
            this.files = files;
        }

        /**
         * JFileChooser's open and save dialogs go through showDialog, so this one override answers
         * them all without showing a window: new Chooser(f) selects f and approves, while new
         * Chooser() cancels.
         */
        public int showDialog(java.awt.Component parent, String text) {
            shown++;
            setSelectedFiles(files);
            return files.length == 0 ? CANCEL_OPTION : APPROVE_OPTION;
        }
    }

    /**
     * The parameter url overrides the url in the properties file, while max_upload, which is set
     * only in the file, is still read from the file.
     */
    @Test
    public void startReadsParametersBeforePropertiesAndShowsTheMessagePage() throws Exception {
        String welcome = PageStub.file("welcome.html", "<html><body>Welcome here</body></html>");
        String props = PageStub.file("start.properties",
                "url=http://127.0.0.1:1/props\nmax_upload=5\nmessage=" + welcome + "\n");
        QueueApplet applet = new PageStub("props_file", props, "url", "http://127.0.0.1:1/param").init();
        assertEquals("http://127.0.0.1:1/param", applet.settings.lookup("url"));
        assertEquals("5", applet.settings.lookup("max_upload"));
        // assertSame on the class requires exactly UploadHandler when queue is not set, not a
        // subclass such as FileUploadPanel.
        assertSame(UploadHandler.class, applet.uploader.getClass());
        applet.start();
        // start loads the message page named in the properties file, and the test polls for its
        // text instead of reading the pane at once.
        assertTrue(PageStub.waitForText(applet.uploader.editorPane, "Welcome here").contains("Welcome here"));

        QueueApplet queue = new PageStub("queue", "yes", "message", "http://127.0.0.1:1/none.html").init();
        assertTrue(queue.uploader instanceof FileUploadPanel);
        queue.start();
        // Here the message URL is not expected to load, and the assertion expects the pane to show
        // the URL itself, read straight after start.
        assertTrue(queue.uploader.editorPane.getText().contains("http://127.0.0.1:1/none.html"));
    }

    @Test
    public void browseButtonUploadsTheChosenFiles() throws Exception {
        RecordingServer server = RecordingServer.page("<html><body>got the file</body></html>");
        // The file's URL is turned into a File through its URI, which is the form the multipart
        // filename is compared with below.
        File chosen = new File(new URL(PageStub.file("chosen.txt", "chosen content")).toURI());
        QueueApplet applet = new PageStub("url", server.url(), "browse_button", "yes",
                "browse_text", "Pick files").init();
        // Replaced after init and before the click, so the browse action picks up the chosen file
        // from Chooser.
        applet.fileChooser = new Chooser(chosen);
        assertEquals("Pick files", applet.browseButton.getText());
        assertTrue(Arrays.asList(applet.getContentPane().getComponents()).contains(applet.browseButton));
        applet.browseButton.doClick();
        // await blocks for at most 20 seconds until the server has read the body; the part must
        // carry the file's absolute path as its filename.
        assertTrue(server.await().contains("filename=\"" + chosen.getAbsolutePath() + "\""));
        assertTrue(server.body.contains("chosen content"));
        assertTrue(PageStub.waitForText(applet.uploader.editorPane, "got the file").contains("got the file"));
    }

    /**
     * The parameter here is browse, not browse_button: it makes clicks on display open the chooser
     * or the menu.
     */
    @Test
    public void leftClickBrowsesAndRightClickOpensTheMenu() throws Exception {
        QueueApplet applet = new PageStub("browse", "yes").init();
        Chooser chooser = new Chooser();
        applet.fileChooser = chooser;
        // BUTTON1_MASK is a left click and must call showDialog exactly once; the empty Chooser
        // cancels, so nothing is uploaded.
        PageStub.click(applet.display, InputEvent.BUTTON1_MASK, 10, 10);
        assertEquals(1, chooser.shown);
        PageStub.click(applet.display, InputEvent.BUTTON3_MASK, 10, 10);
        assertTrue(applet.popupMenu.isVisible());
    }

    /**
     * create gives the applet without calling init, so permissionDenied can be set before init
     * reads it.
     */
    @Test
    public void refusedChooserShowsThePermissionPageOrTheError() throws Exception {
        String denied = PageStub.file("denied.html", "<html><body>Grant access</body></html>");
        QueueApplet applet = new PageStub("permission_denied", denied).create();
        applet.permissionDenied = true; // what ChooserCreator sets when the sandbox refuses the chooser
        applet.init();
        // With a permission page set, the page must be the first component of the content pane,
        // and after start nothing else is added and display stays null.
        JEditorPane page = (JEditorPane)applet.getContentPane().getComponent(0);
        assertTrue(PageStub.waitForText(page, "Grant access").contains("Grant access"));
        applet.start();
        assertNull(applet.display);
        assertEquals(1, applet.getContentPane().getComponentCount());

        // Without permission_denied, a message dialog with err.noPerm is expected; Dialogs is made
        // before init so that it sees the dialog.
        QueueApplet plain = new PageStub().create();
        plain.permissionDenied = true;
        Dialogs dialog = new Dialogs();
        plain.init();
        assertEquals(Messages.getMessage("err.noPerm"), dialog.await());

        // A permission page that cannot be loaded falls back to the same err.noPerm dialog.
        QueueApplet unloadable = new PageStub("permission_denied", "http://127.0.0.1:1/denied.html").create();
        unloadable.permissionDenied = true;
        dialog = new Dialogs();
        unloadable.init();
        assertEquals(Messages.getMessage("err.noPerm"), dialog.await());
    }

    @Test
    public void linkOpensThroughTheAppletContextInItsTarget() throws Exception {
        PageStub page = new PageStub();
        QueueApplet applet = page.init();
        JEditorPane pane = applet.uploader.editorPane;
        // An array, because the lambda cannot assign local variables; it carries the two link
        // boxes out of the event thread.
        Rectangle[] at = new Rectangle[2];
        // on the event thread, where the pane lays itself out
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            pane.setText("<html><body><p><a href='http://127.0.0.1:1/a.html' target='side'>AAAA</a></p>"
                    + "<p><a href='http://127.0.0.1:1/b.html'>BBBB</a></p></body></html>");
            // validate lays the applet out so that modelToView has geometry; offset + 1 lands
            // inside each link's text rather than on its edge.
            applet.validate();
            try {
                String text = pane.getDocument().getText(0, pane.getDocument().getLength());
                at[0] = pane.modelToView(text.indexOf("AAAA") + 1);
                at[1] = pane.modelToView(text.indexOf("BBBB") + 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Rectangle a = at[0];
        Rectangle b = at[1];
        PageStub.click(pane, InputEvent.BUTTON1_MASK, a.x + 2, a.y + 2);
        PageStub.click(pane, InputEvent.BUTTON1_MASK, b.x + 2, b.y + 2);
        // A link with a target is expected to be reported as "url in target", and one without a
        // target as the bare URL, in click order.
        assertEquals(Arrays.asList("http://127.0.0.1:1/a.html in side", "http://127.0.0.1:1/b.html"), page.opened);
    }
}
