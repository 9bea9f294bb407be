/*
 * Drives the upload filters directly: filter builds an ImageResizer, GzipCompressor or ZipArchiver
 * from key/value settings, and each test passes it a list of files and inspects the files that
 * process hands back. The helpers make solid-colour images, walk handed-back folders, find a
 * result by the end of its path and read an image's real format. Most tests check pixels, sizes or
 * unpacked contents. The Cancel test feeds named pipes whose writers press Cancel in the shown
 * dialog, and the last test checks the file names an applet sends to a recording server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import org.junit.Test;

public class ProcessingTest {

    static {
        // Created once when the class loads, before pipes looks up the Cancel label through
        // Messages.getMessage.
        new Messages();
    }

    /** the filter FileProcessingThread picks for these settings, set up as it sets it up */
    static FileFilter filter(String... pairs) throws Exception {
        // Settings start with an empty Properties, so only the given pairs are set.
        Settings settings = new Settings();
        settings.properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2)
            settings.setValue(pairs[i], pairs[i + 1]);
        // Scaling or any watermark picks ImageResizer, else gzip picks GzipCompressor, else
        // ZipArchiver; for example ("zip", "yes") sets none of scale_images, watermark or gzip and
        // so reaches ZipArchiver.
        String name = settings.isFlagSet("scale_images") || settings.lookup("watermark") != null
                ? "unnamed.ImageResizer" : settings.isFlagSet("gzip") ? "unnamed.GzipCompressor" : "unnamed.ZipArchiver";
        // With scaling off, watermark.noresize is 1, so a watermark-only run keeps the image size;
        // the watermark test relies on this when it expects width 600.
        settings.setValue("watermark.noresize", settings.isFlagSet("scale_images") ? "0" : "1");
        FileFilter filter = (FileFilter)Class.forName(name).newInstance();
        filter.setParentComponent(new JScrollPane());
        filter.configure(settings);
        return filter;
    }

    /**
     * Writes a solid-colour image in the format named by the text after the last dot, for example
     * gif for anim.gif, and creates any missing parent folders.
     */
    static File image(File dir, String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    /** the files handed back, folders walked */
    static List<File> files(List handed) {
        // Replaces each folder by its files, at any depth, and keeps plain files as they are;
        // folder contents come in the order listFiles gives.
        List<File> all = new ArrayList<File>();
        for (Object o : handed) {
            File f = (File)o;
            if (f.isDirectory())
                all.addAll(files(Arrays.asList(f.listFiles())));
            else
                all.add(f);
        }
        return all;
    }

    /** the handed-back file whose path ends so */
    static File find(List handed, String end) {
        for (File f : files(handed))
            if (f.getPath().endsWith(end))
                return f;
        // On a miss the error lists every handed-back file, which shows what the filter produced
        // instead.
        throw new AssertionError("no " + end + " in " + files(handed));
    }

    static String format(File file) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // The first reader's format name, lower-cased, reflects the bytes in the file rather
            // than its extension.
            return ImageIO.getImageReaders(in).next().getFormatName().toLowerCase();
        }
    }

    @Test
    public void scaleFitsLargerImagesKeepingTheAspectRatio() throws Exception {
        File dir = HttpUploadTest.dir();
        File large = image(dir, "large.png", 400, 200, Color.RED);
        File small = image(dir, "small.png", 50, 40, Color.RED);
        File gif = image(dir, "anim.gif", 300, 300, Color.RED);
        // Sizes are bounded to 100 by 100. The small image is expected to come back unchanged, and
        // the GIF is expected to be written as JPEG.
        List handed = filter("scale_images", "yes", "img_max_width", "100", "img_max_height", "100")
                .process(Arrays.asList(large, small, gif));
        BufferedImage scaled = ImageIO.read(find(handed, large.getPath()));
        // 400 by 200 scales by the smaller of 100/400 and 100/200, which is 0.25, giving 100 by
        // 50.
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
        assertTrue(files(handed).contains(small));
        File jpeg = find(handed, "anim.jpg");
        assertEquals("jpeg", format(jpeg));
        assertEquals(100, ImageIO.read(jpeg).getWidth());
        int rgb = ImageIO.read(jpeg).getRGB(50, 50);
        // The red channel stays high and the others low, with room for JPEG loss.
        assertTrue((rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60);
        // With one size pair, the result keeps the original path with no size prefix.
        assertFalse(find(handed, large.getPath()).getPath().contains("100X"));
        BufferedImage low = ImageIO.read(find(filter("scale_images", "yes", "img_max_width", "300",
                "img_max_height", "50").process(Arrays.asList(large)), large.getPath()));
        // Here the height bound rules: the smaller of 300/400 and 50/200 is again 0.25, giving
        // height 50.
        assertEquals(50, low.getHeight());

        // Indexed pairs give one result per size, named by a WIDTHXHEIGHT prefix before the path,
        // and upload_unscaled also hands back the original.
        List passes = filter("scale_images", "yes", "img_max_width[0]", "100", "img_max_height[0]", "100",
                "img_max_width[1]", "40", "img_max_height[1]", "40", "upload_unscaled", "yes")
                .process(Arrays.asList(large));
        assertEquals(100, ImageIO.read(find(passes, "100X100" + large.getPath())).getWidth());
        // 40 by 40 scales 400 by 200 by 0.1, giving width 40.
        assertEquals(40, ImageIO.read(find(passes, "40X40" + large.getPath())).getWidth());
        assertTrue(files(passes).contains(large));
    }

    /**
     * Counts fully white pixels in the half-open box from (x0, y0) to (x1, y1); the mask drops the
     * alpha byte before comparing.
     */
    static int whites(BufferedImage image, int x0, int y0, int x1, int y1) {
        int white = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                white += (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        return white;
    }

    @Test
    public void watermarkDrawsTextOrImageWithoutResizing() throws Exception {
        File dir = HttpUploadTest.dir();
        File photo = image(dir, "photo.png", 600, 400, Color.BLACK);
        // White text at opacity 255 on a black 600 by 400 photo, with the default placement, is
        // expected in both a top band and a middle band.
        BufferedImage tiled = ImageIO.read(find(filter("watermark", "SAMPLE", "watermark.opacity", "255")
                .process(Arrays.asList(photo)), photo.getPath()));
        assertEquals(600, tiled.getWidth());
        assertTrue(whites(tiled, 0, 0, 600, 60) > 0 && whites(tiled, 0, 250, 600, 300) > 0);

        BufferedImage centred = ImageIO.read(find(filter("watermark", "SAMPLE", "watermark.position", "center",
                "watermark.opacity", "255").process(Arrays.asList(photo)), photo.getPath()));
        // Centred text must fill the middle box and leave the top and bottom 100 rows black.
        assertTrue(whites(centred, 100, 120, 500, 200) > 100);
        assertEquals(0, whites(centred, 0, 0, 600, 100) + whites(centred, 0, 300, 600, 400));

        // An image watermark is named by its file URI; the blue 20 by 20 mark must cover the
        // centre pixel and leave the corner black.
        String mark = image(dir, "mark.png", 20, 20, Color.BLUE).toURI().toString();
        BufferedImage marked = ImageIO.read(find(filter("watermark", mark).process(Arrays.asList(photo)), photo.getPath()));
        assertEquals(Color.BLUE.getRGB(), marked.getRGB(300, 200));
        assertEquals(Color.BLACK.getRGB(), marked.getRGB(10, 10));
    }

    @Test
    public void grayscaleQualityAndOutputType() throws Exception {
        File dir = HttpUploadTest.dir();
        File photo = image(dir, "photo.jpg", 400, 400, new Color(200, 40, 40));
        int rgb = ImageIO.read(find(filter("scale_images", "yes", "img_max_width", "100", "grayscale", "yes")
                .process(Arrays.asList(photo)), photo.getPath())).getRGB(50, 50);
        // Gray output has equal red, green and blue values.
        assertEquals(rgb >> 16 & 0xFF, rgb & 0xFF);
        assertEquals(rgb >> 8 & 0xFF, rgb & 0xFF);

        BufferedImage noisy = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        // Busy pixels compress poorly, so the JPEG quality setting changes the file size a lot.
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 400; y++)
                noisy.setRGB(x, y, x * 7919 ^ y * 104729);
        File busy = new File(dir, "busy.jpg");
        ImageIO.write(noisy, "jpg", busy);
        File low = find(filter("scale_images", "yes", "img_max_width", "200", "jpeg_quality", "0.2")
                .process(Arrays.asList(busy)), busy.getPath());
        File high = find(filter("scale_images", "yes", "img_max_width", "200", "jpeg_quality", "0.95")
                .process(Arrays.asList(busy)), busy.getPath());
        assertEquals(200, ImageIO.read(low).getWidth());
        // Quality 0.2 must give less than half the bytes of quality 0.95.
        assertTrue(low.length() * 2 < high.length());

        File png = find(filter("scale_images", "yes", "img_max_width", "100", "img_output_type", "png")
                .process(Arrays.asList(photo)), photo.getPath());
        assertEquals("png", format(png));
        File gif = image(dir, "anim.gif", 300, 300, Color.RED);
        // The GIF is renamed anim.png when png is the output type.
        assertEquals("png", format(find(filter("scale_images", "yes", "img_max_width", "100", "img_output_type", "png")
                .process(Arrays.asList(gif)), "anim.png")));
    }

    static byte[] read(InputStream in) throws Exception {
        // Reads the stream to its end and closes it.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void gzipSendsFilesThatDecompressToTheOriginals() throws Exception {
        File dir = HttpUploadTest.dir();
        File a = HttpUploadTest.file(dir, "a.txt", "plain text one");
        File b = HttpUploadTest.file(dir, "folder/b.txt", "plain text two");
        List handed = filter("gzip", "yes").process(Arrays.asList(a, new File(dir, "folder")));
        // The folder is expanded, and each file gets its own compressed copy named with .gz added
        // to its path, so two files come back.
        assertEquals(2, handed.size());
        assertArrayEquals(Files.readAllBytes(a.toPath()),
                read(new GZIPInputStream(new FileInputStream(find(handed, a.getPath() + ".gz")))));
        assertArrayEquals(Files.readAllBytes(b.toPath()),
                read(new GZIPInputStream(new FileInputStream(find(handed, b.getPath() + ".gz")))));
    }

    @Test
    public void zipSendsOneArchiveHoldingTheDroppedFiles() throws Exception {
        File dir = HttpUploadTest.dir();
        File a = HttpUploadTest.file(dir, "a.txt", "first");
        File b = HttpUploadTest.file(dir, "folder/b.txt", "second");
        List handed = filter("zip", "yes").process(Arrays.asList(a, new File(dir, "folder")));
        // All dropped files, folder contents included, go into one archive named uploaded.zip
        // unless zip.filename is set.
        assertEquals(1, handed.size());
        assertEquals("uploaded.zip", ((File)handed.get(0)).getName());
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream((File)handed.get(0)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                entries.add(e.getName() + "=" + new String(zip.readAllBytes()));
        }
        // Entries are named by absolute path, in the order the files were handed in.
        assertEquals(Arrays.asList(a.getAbsolutePath() + "=first", b.getAbsolutePath() + "=second"), entries);
        assertEquals("photos.zip", ((File)filter("zip", "yes", "zip.filename", "photos.zip")
                .process(Arrays.asList(a)).get(0)).getName());
    }

    /** pipes that block their reader: once one is opened, the user presses Cancel, then it gets its bytes */
    static void pipes(File... pipes) throws Exception {
        for (File pipe : pipes) {
            // Named pipes come from the mkfifo command, so this needs a system that has it.
            new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
            Thread user = new Thread(() -> {
                // Opening a named pipe for writing blocks until a reader opens it, so each thread
                // waits until the filter reaches its pipe.
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    JButton cancel = null;
                    // Polls every 100 ms, for up to about ten seconds, for a shown dialog with a
                    // Cancel button.
                    for (int i = 0; i < 100 && cancel == null; i++) {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog && w.isShowing())
                                cancel = TransferWindowTest.button((JDialog)w, Messages.getMessage("cancel"));
                        Thread.sleep(100);
                    }
                    cancel.doClick();
                    // The bytes are written only after Cancel, so the filter's read stays blocked
                    // until Cancel has been pressed.
                    out.write("piped".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Daemon threads, so writers whose pipe is never opened do not keep the JVM running.
            user.setDaemon(true);
            user.start();
        }
    }

    @Test
    public void cancelInTheProgressWindowStopsTheProcessing() throws Exception {
        File dir = HttpUploadTest.dir();
        File pipe = new File(dir, "pipe.txt");
        pipes(pipe);
        File after = HttpUploadTest.file(dir, "after.txt", "never compressed");
        List handed = filter("gzip", "yes").process(Arrays.asList(pipe, after));
        // Cancel during the pipe still hands back its .gz copy, but after.txt is never compressed.
        assertEquals(1, handed.size());
        assertTrue(((File)handed.get(0)).getName().equals("pipe.txt.gz"));

        File folder = new File(dir, "folder");
        folder.mkdirs();
        File[] images = {new File(folder, "a.png"), new File(folder, "b.png"), new File(folder, "c.png")};
        // All three images are pipes, but only the one the filter opens first gets its Cancel
        // pressed.
        pipes(images);
        handed = filter("scale_images", "yes", "img_max_width", "100", "img_max_height", "100")
                .process(Arrays.asList(folder));
        int originals = 0;
        for (File image : images)
            originals += handed.contains(image) ? 1 : 0;
        assertEquals(1, originals); // only the image read at Cancel, none that the folder holds after it
    }

    @Test
    public void namesSentAreTheOriginalPaths() throws Exception {
        File dir = HttpUploadTest.dir();
        File a = HttpUploadTest.file(dir, "a.txt", "zipped away");
        RecordingServer server = RecordingServer.page(HttpUploadTest.REPLY);
        QueueApplet applet = new PageStub("url", server.url(), "gzip", "yes").init();
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(a));
        // The sent filename is the absolute path with .gz added.
        assertTrue(server.await().contains("filename=\"" + a.getAbsolutePath() + ".gz\""));

        File photo = image(dir, "photo.png", 300, 300, Color.RED);
        RecordingServer scaled = RecordingServer.page(HttpUploadTest.REPLY);
        QueueApplet resizing = new PageStub("url", scaled.url(), "scale_images", "yes",
                "img_max_width[0]", "100", "img_max_height[0]", "100").init();
        resizing.uploader.handleTransferable(new HttpUploadTest.FileTransfer(photo));
        // The scaled copy is sent as the separator, the size prefix and the absolute path, for
        // example /100X100 followed by the absolute path on Unix.
        String expected = File.separator + "100X100" + photo.getAbsolutePath();
        assertTrue(scaled.await().contains("filename=\"" + expected + "\""));
    }
}
