/*
 * Tests queue mode, where queue=yes makes the uploader a FileUploadPanel that lists dropped files
 * in a table before sending them. Files go in through handleTransferable, the same entry that drag
 * and drop uses. The tests cover duplicate and type filtering, removing rows from the right-click
 * menu, sorting by clicks on a column header, the List and Detailed views, the side bar with its
 * file preview, and the send button that posts the listed files to a RecordingServer. The helpers
 * read the table model and search the popup menu, so the assertions see what the user would see.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class QueueModeTest {

    /**
     * The cast holds only for an applet built with queue=yes; otherwise it throws
     * ClassCastException.
     */
    static FileUploadPanel panel(QueueApplet applet) {
        return (FileUploadPanel)applet.uploader;
    }

    static void drop(QueueApplet applet, File... files) {
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(files));
    }

    /** the item of the right-click menu (or of its View menu) with that text */
    static JMenuItem item(Container menu, String text) {
        // A JMenu keeps its items in its popup, so getMenuComponents is needed, because
        // getComponents on a JMenu would not list them; the search is depth first, and the first
        // match wins.
        for (Component c : menu instanceof javax.swing.JMenu ? ((javax.swing.JMenu)menu).getMenuComponents() : menu.getComponents()) {
            if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText()))
                return (JMenuItem)c;
            // A JMenu is itself a JMenuItem, so a submenu whose own text matches is returned by
            // the check above before its children are searched.
            if (c instanceof javax.swing.JMenu && item((Container)c, text) != null)
                return item((Container)c, text);
        }
        return null;
    }

    /**
     * Column 1 holds the file name, as the view test below confirms; the names are joined by
     * spaces and trimmed, so an empty table gives "".
     */
    static String names(FileUploadPanel panel) {
        StringBuffer names = new StringBuffer();
        for (int row = 0; row < panel.tableModel.getRowCount(); row++)
            names.append(panel.tableModel.getValueAt(row, 1)).append(' ');
        return names.toString().trim();
    }

    /**
     * Dropping a again adds no row, so two files remain and the count label reads "2".
     */
    @Test
    public void droppedFilesAreListedOnceAndCounted() throws Exception {
        File dir = HttpUploadTest.dir();
        File a = HttpUploadTest.file(dir, "a.txt", "a");
        File b = HttpUploadTest.file(dir, "b.txt", "b");
        QueueApplet applet = new PageStub("queue", "yes", "allow_types", "txt").init();
        FileUploadPanel panel = panel(applet);
        drop(applet, a, b);
        drop(applet, a);
        assertEquals(2, panel.tableModel.getRowCount());
        assertEquals("2", panel.countLabel.getText());
        assertSame(panel.fileTable, panel.scrollPane.getViewport().getView());

        Dialogs dialog = new Dialogs();
        // With allow_types=txt, c.bin is refused with a dialog, and the table keeps its two rows.
        drop(applet, HttpUploadTest.file(dir, "c.bin", "c"));
        assertEquals("Some of the files that you are attempting to upload are not acceptable.", dialog.await());
        assertEquals(2, panel.tableModel.getRowCount());
        new HttpUploadTest().allowAllTypes();
    }

    /**
     * Rows 0 and 1 are selected, so Remove takes out two of the three files and leaves one row,
     * with the count label following.
     */
    @Test
    public void removeTakesTheSelectedRowsOut() throws Exception {
        File dir = HttpUploadTest.dir();
        QueueApplet applet = new PageStub("queue", "yes").init();
        FileUploadPanel panel = panel(applet);
        drop(applet, HttpUploadTest.file(dir, "a.txt", "a"), HttpUploadTest.file(dir, "b.txt", "b"),
                HttpUploadTest.file(dir, "c.txt", "c"));
        panel.fileTable.setRowSelectionInterval(0, 1);
        item(applet.popupMenu, Messages.getMessage("remove")).doClick();
        assertEquals(1, panel.tableModel.getRowCount());
        assertEquals("1", panel.countLabel.getText());
    }

    @Test
    public void headerClickSortsByTheClickedColumnAndASecondClickReverses() throws Exception {
        File dir = HttpUploadTest.dir();
        QueueApplet applet = new PageStub("queue", "yes").init();
        FileUploadPanel panel = panel(applet);
        // setLength makes a 4 GiB file without writing its data; 4L << 30 is 4294967296, which
        // needs long arithmetic, because the int expression 4 << 30 overflows to 0.
        File large = new File(dir, "d.bin");
        try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(large, "rw")) {
            sparse.setLength(4L << 30);
        }
        drop(applet, HttpUploadTest.file(dir, "b.txt", "bbb"), HttpUploadTest.file(dir, "c.txt", "c"),
                HttpUploadTest.file(dir, "a.txt", "aa"), large);
        int[] shown = new int[1];
        // Counts table model events, so the first sort is expected to fire exactly one.
        panel.tableModel.addTableModelListener(e -> shown[0]++);
        // The box of view column 1, the name column, is kept and clicked again after the columns
        // are moved.
        Rectangle name = panel.fileTable.getTableHeader().getHeaderRect(1);
        PageStub.click(panel.fileTable.getTableHeader(), InputEvent.BUTTON1_MASK, name.x + 5, name.y + 5);
        // The first click on name sorts descending, and the second reverses it to ascending.
        assertEquals("d.bin c.txt b.txt a.txt", names(panel));
        assertEquals(1, shown[0]);
        PageStub.click(panel.fileTable.getTableHeader(), InputEvent.BUTTON1_MASK, name.x + 5, name.y + 5);
        assertEquals("a.txt b.txt c.txt d.bin", names(panel));

        // the user drags the size header before the name
        SwingUtilities.invokeAndWait(() -> item(applet.popupMenu, "Detailed").doClick());
        // Detailed shows 4 columns with size at index 3; moving it to position 1 puts size under
        // the saved header box.
        SwingUtilities.invokeAndWait(() -> panel.fileTable.moveColumn(3, 1));
        PageStub.click(panel.fileTable.getTableHeader(), InputEvent.BUTTON1_MASK, name.x + 5, name.y + 5);
        // Sizes of 1, 2 and 3 bytes and 4 GiB give c, a, b, d, with d.bin last even though its
        // length is above Integer.MAX_VALUE.
        assertEquals("c.txt a.txt b.txt d.bin", names(panel));
        large.delete();

        // the parent folder's row is named ".." on either side of the comparison
        FileSorter sorter = new FileSorter();
        // The sorter gives the parent folder the name "..". The file "-first.txt" starts with '-',
        // which comes just before '.' in character order, so the two compare close together; the
        // signs of the two comparisons must be opposite.
        sorter.setParentDirectory(dir);
        sorter.setSortColumn(1);
        File first = new File(dir, "-first.txt");
        assertEquals(-Integer.signum(sorter.compare(dir.getParentFile(), first)),
                Integer.signum(sorter.compare(first, dir.getParentFile())));
    }

    /**
     * The view items change the table's columns, so they are clicked on the event thread with
     * invokeAndWait.
     */
    @Test
    public void viewMenuSwitchesBetweenDetailedAndList() throws Exception {
        QueueApplet applet = new PageStub("queue", "yes").init();
        FileUploadPanel panel = panel(applet);
        drop(applet, HttpUploadTest.file(HttpUploadTest.dir(), "a.txt", "a"));
        SwingUtilities.invokeAndWait(() -> item(applet.popupMenu, "Detailed").doClick());
        // Detailed adds the modified and size columns after the two List columns, and List leaves
        // name at index 1.
        assertEquals(4, panel.fileTable.getColumnCount());
        assertEquals("modified", panel.fileTable.getColumnName(2));
        assertEquals("size", panel.fileTable.getColumnName(3));
        SwingUtilities.invokeAndWait(() -> item(applet.popupMenu, "List").doClick());
        assertEquals(2, panel.fileTable.getColumnCount());
        assertEquals("name", panel.fileTable.getColumnName(1));
    }

    /**
     * A 60 by 40 image filled with red is written as a PNG, so the preview has a known colour to
     * check.
     */
    @Test
    public void sideBarHoldsTheButtonsPreviewAndCount() throws Exception {
        File dir = HttpUploadTest.dir();
        File picture = new File(dir, "red.png");
        BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 60, 40);
        ImageIO.write(red, "png", picture);
        QueueApplet applet = new PageStub("queue", "yes", "showSideBar", "yes").init();
        FileUploadPanel panel = panel(applet);
        QueueAppletTest.Chooser chooser = new QueueAppletTest.Chooser();
        applet.fileChooser = chooser;
        drop(applet, HttpUploadTest.file(dir, "a.txt", "a"), picture);
        // The side bar is the EAST component of the content pane; the cast expects a BorderLayout
        // there.
        Container side = (Container)((BorderLayout)applet.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.EAST);
        assertTrue(SwingUtilities.isDescendingFrom(applet.browseButton, side));
        // The browse button still works from the side bar, and the empty Chooser records the call
        // and cancels.
        applet.browseButton.doClick();
        assertEquals(1, chooser.shown);
        assertTrue(SwingUtilities.isDescendingFrom(panel.getSendButton(), side));
        assertTrue(SwingUtilities.isDescendingFrom(panel.countLabel, side));
        // The preview is searched only among the side bar's direct children; if none is found,
        // preview stays null and the width read below fails.
        FilePreview preview = null;
        for (Component c : side.getComponents())
            if (c instanceof FilePreview)
                preview = (FilePreview)c;
        // validate gives the preview a size; with a width of 0, the BufferedImage constructor
        // below would throw IllegalArgumentException.
        applet.validate();
        // The order of the dropped rows is not fixed, so the row of red.png is looked up before it
        // is selected.
        int row = "red.png".equals(panel.tableModel.getValueAt(0, 1)) ? 0 : 1;
        SwingUtilities.invokeAndWait(() -> panel.fileTable.setRowSelectionInterval(row, row));
        BufferedImage shown = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
        preview.paint(shown.getGraphics());
        // The mask drops the alpha byte, and the centre pixel of the painted preview must be pure
        // red.
        assertEquals(0xFF0000, shown.getRGB(preview.getWidth() / 2, preview.getHeight() / 2) & 0xFFFFFF);
    }

    @Test
    public void sendUploadsTheListedFilesWithThePageFields() throws Exception {
        File dir = HttpUploadTest.dir();
        File a = HttpUploadTest.file(dir, "a.txt", "first");
        // Only the folder sub is dropped below, yet its file's content "third" must appear in the
        // upload, so dropped folders contribute their files.
        HttpUploadTest.file(dir, "sub/c.txt", "third");
        RecordingServer server = RecordingServer.page(HttpUploadTest.REPLY);
        QueueApplet applet = new PageStub("queue", "yes", "url", server.url(), "browse_button", "yes").init();
        FileUploadPanel panel = panel(applet);
        drop(applet, a, new File(dir, "sub"));
        // While files are listed and browse_button=yes, the send button and the browse button
        // share sendRow.
        assertSame(panel.sendRow, panel.getSendButton().getParent());
        assertSame(panel.sendRow, applet.browseButton.getParent());
        // Adds a form field as page script would; the body must carry it as a multipart part named
        // album.
        applet.jsAddTextField("album", "summer");
        // Standard output is captured only during the click and restored in finally; the send must
        // print r_getFormData.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            panel.getSendButton().doClick();
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("r_getFormData"));
        String body = server.await();
        // In multipart data each part's content follows the blank line after its headers and ends
        // with CRLF, which is what these substrings match.
        assertTrue(body.contains("\r\n\r\nfirst\r\n"));
        assertTrue(body.contains("\r\n\r\nthird\r\n"));
        assertTrue(body.contains("name=\"album\"\r\n\r\nsummer\r\n"));
        // After the reply, the table is empty and the browse button is back in the content pane.
        assertEquals(0, panel.tableModel.getRowCount());
        assertTrue(PageStub.waitForText(panel.editorPane, "stored on the server").contains("stored"));
        assertSame(applet.getContentPane(), applet.browseButton.getParent());

        // With send_button=no, the send button is never given a parent, even with a file listed.
        QueueApplet without = new PageStub("queue", "yes", "send_button", "no").init();
        drop(without, a);
        assertEquals(null, panel(without).getSendButton().getParent());
    }
}
