/*
 * Turns a list of uploaded files into resized, watermarked, grayscale or format-converted image
 * copies, and returns the list of files to send on. process reads size bounds from the settings
 * for each pass and calls processFiles once per pass. processFiles picks an output folder and
 * walks the files through processFile, which recurses into folders, reads each image, scales it
 * with a bilinear transform and writes it. configure sets the JPEG, grayscale, unscaled-upload,
 * output-type and watermark options that the passes read. maxSize, passIndex, transform, outputDir
 * and results are shared state that each pass rewrites.
 */
package unnamed;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/** Resizes/processes uploaded image files */
public class ImageResizer extends FileFilter {
    /**
     * Bounds for the current pass; a side of -1 means that side is unbounded.
     */
    private Dimension maxSize = new Dimension();
    /**
     * Index of the current pass, used for the indexed setting keys and for the pass line in the
     * message.
     */
    private int passIndex = 0;
    /**
     * Scale set by processFile just before the bilinear filter uses it.
     */
    private AffineTransform transform;
    /**
     * outputDir as it was at construction. Each pass builds its folder beneath it and then
     * restores outputDir to it.
     */
    private String baseDir;
    private boolean watermarkEnabled;
    /**
     * Holds either the watermark text or a loaded Image, or null when the image could not be
     * loaded.
     */
    private Object watermark;
    private boolean jpegOutput = false;
    /**
     * Used only when jpegOutput is on and the source file is JPEG; configure keeps it within 0 to
     * 1.
     */
    private float jpegQuality = 1.0f;
    private String outputType;
    /**
     * Files to pass on, rebuilt by each call to process.
     */
    private List results;
    private boolean preserveFolders = false;
    /**
     * When set, the originals stay in the results beside the scaled folders.
     */
    private boolean uploadUnscaled = false;
    private boolean grayscale = false;
    /**
     * Skips scale computation, so oversized images are only watermarked at their original size.
     */
    private boolean noResizeWatermark = false;

    public ImageResizer() {
        baseDir = outputDir;
    }

    /**
     * Resizes and/or watermarks the specified files.
     */
    @Override
    public final List process(List files) {
        // Example: 10 input files give an initial capacity of 20, leaving room for output folders
        // and kept originals.
        results = new ArrayList(files.size() << 1); // double initial capacity

        // Unscaled upload puts the originals first and forces one folder per size, so scaled
        // copies are written apart from them.
        if (uploadUnscaled) {
            preserveFolders = true;
            results.addAll(files);
        }

        String maxWidth, maxHeight;

        try {
            // Runs one pass for each indexed pair of bounds until a pass has neither bound. A
            // bound that is not a number throws and ends all passes, and whatever has been
            // gathered so far is returned.
            for (passIndex = 0; ; passIndex++) {
                // look up maximum width/height for this pass
                maxWidth = settings.lookup("img_max_width[" + passIndex + "]");
                maxHeight = settings.lookup("img_max_height[" + passIndex + "]");

                // Only the first pass falls back to the plain keys. With only img_max_width=800
                // set, pass 0 scales to width 800, and pass 1 finds no img_max_width[1] and stops.
                if (passIndex == 0) {
                    if (maxWidth != null && !maxWidth.equals("") ||
                        maxHeight != null && !maxHeight.equals(""))
                        preserveFolders = true; // turn on folder preservation automatically if multiple passes are defined
                    else {
                        // no indexed sizes: fall back to the plain keys
                        maxWidth = settings.lookup("img_max_width");
                        maxHeight = settings.lookup("img_max_height");
                    }
                }

                // A missing or empty value becomes -1, which means unbounded.
                maxSize.width = (maxWidth != null && !maxWidth.equals("")) ?
                                 Integer.parseInt(maxWidth.trim()) : -1;
                maxSize.height = (maxHeight != null && !maxHeight.equals("")) ?
                                 Integer.parseInt(maxHeight.trim()) : -1;

                // With no bounds at all, one pass still runs when watermarking or grayscale is on,
                // so those apply at the original sizes.
                if (maxSize.height == -1 && maxSize.width == -1) {
                    if (passIndex == 0 && (watermarkEnabled || grayscale))
                        processFiles(files); // at least one pass is required
                    break;
                } else {
                    processFiles(files);
                }
            }
        } catch (NumberFormatException nfe) {}

        return results;
    }

    /**
     * Runs one pass over all files at the current maxSize. With indexed sizes or upload_unscaled
     * it writes into a folder named after the size, e.g. baseDir/800X600/.
     */
    private void processFiles(List files) {
        // The scale_message setting replaces the default text. The default text names the pass
        // only for later passes with folders, e.g. passIndex 1 shows "Pass 2".
        message = settings.lookup("scale_message");
        if (message == null || message.equals("")) {
            message = Messages.getMessage("mess.scale") + "\n";
            message += Messages.getMessage("mess.wait") + "\n";
            if (preserveFolders && passIndex > 0)
                message += "Pass " + (passIndex + 1) + "\n";
        }

        // The progress dialog and monitor start before any file is handled and are stopped after
        // the loop.
        showProgress();
        monitor.start();

        Iterator it = files.iterator();

        // The folder is named from the bounds: 800 and 600 give "800X600", width 800 alone gives
        // "800X", and height 600 alone gives "600".
        if (preserveFolders) {
            outputDir = baseDir + File.separator;

            if (maxSize.width > 0)
                outputDir += (maxSize.width + "X");
            if (maxSize.height > 0)
                outputDir += maxSize.height;

            outputDir += File.separator;
        }
        // create output dir if one doesn't exist
        File scaleDir = new File(outputDir);
        // Only a newly created folder replaces outputDir with its absolute path.
        if (!scaleDir.exists()) {
            scaleDir.mkdirs();
            outputDir = scaleDir.getAbsolutePath();
        }

        // The folder goes into the results on every pass, even when nothing is written into it.
        results.add(scaleDir);

        // Cancelling stops the loop between files. A file that was not processed is added once, so
        // it cannot repeat across passes.
        while (it.hasNext() && !cancelled) {
            File f = (File)it.next();
            if (!processFile(f) && !results.contains(f))
                results.add(f); // add untransferred files
        }

        // done
        dialog.setVisible(false);
        monitor.stop();

        // The counter and outputDir are reset, so the next pass starts again from baseDir.
        processed = 0;
        outputDir = baseDir;
    }

    /**
     * Returns true when the file or folder was handled here, and false when the caller should keep
     * the original in the results. A folder gets a mirror folder under the output location, and
     * its entries are recursed.
     */
    private boolean processFile(File file) {
        if (cancelled)
            return false;

        if (file.isDirectory()) {
            if (file.getName().equals(".") || file.getName().equals(".."))
                return false;

            // The mirror folder is created even if none of its entries are written.
            File newDir = new File(toOutputName(file.getName()));
            newDir.mkdirs();

            File[] files = file.listFiles();
            // A folder that cannot be listed gives null and adds nothing.
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                File f = files[i];
                if (!processFile(f) && !results.contains(f))
                    results.add(f); // add untransferred files
            }

            // A folder always counts as handled; any of its entries that fail are added to the
            // results one by one.
            return true;
        } else {
            String inName = file.getAbsolutePath();

            String mimeType;
            // Files whose content type cannot be found return false, so the original is kept.
            if ((mimeType = mimeTypes.getContentTypeFor(inName)) == null)
                return false; // discard unknown content types

            boolean isJpeg = false;

            String outName = toOutputName(inName);

            String ext;
            // GIF output is renamed to .jpg, or to the output type when one is set, as writeImage
            // writes it.
            if ((ext = extensionOf(file.getName())) != null && ext.equals("gif")) {
                // gifs are converted to jpg if outputType is not specified. the other
                // way around does not look so good
                outName = outName.substring(0, outName.length() - ext.length())
                    + (outputType != null ? outputType : "jpg");
            }

            // isJpeg only selects the JPEG encoder path further down.
            if (mimeType.equals("image/jpeg"))
                isJpeg = true;

            try {
                BufferedImage orig, scaled;

                // read the image data
                if ((orig = readImage(file)) == null)
                    return false;

                Dimension imgSize = new Dimension(orig.getWidth(), orig.getHeight());

                // validate
                if (imgSize.height <= maxSize.height &&
                    imgSize.width <= maxSize.width ||
                    maxSize.height == -1 && maxSize.width == -1) {
                    File outFile = createOutput(outName);

                    if (watermarkEnabled) {
                        applyWatermark(orig);
                        return writeImage(outFile, orig);
                    } else if (grayscale) {
                        toGrayscale(orig);
                        return writeImage(outFile, orig);
                    } else if (outputType != null) {
                        // convert format without rescaling
                        return writeImage(outFile, orig);
                    } else {
                        // With nothing to change, the original goes on unchanged.
                        return false;
                    }
                }

                // determine the scale factor
                Dimension outDim = null;
                float aspect;

                // This setting leaves outDim null, so only the watermark branch below can write
                // the file.
                if (noResizeWatermark) {
                    outDim = null;
                } else if ((aspect = (float)imgSize.width / imgSize.height) != 0) {
                    float factor = -1;

                    // With both bounds set and both sides too large, the aspect ratio picks the
                    // side. For example, 1600x900 against 800x600 has aspect 1.78, which exceeds
                    // 1.33, so the factor is 800/1600 = 0.5 and the result is 800x450.
                    if (maxSize.width != -1) {
                        if (maxSize.height == -1) {
                            factor = (float)maxSize.width / imgSize.width;
                        } else {
                            if (imgSize.width > maxSize.width) {
                                if (imgSize.height > maxSize.height) {
                                    // the side that overshoots its bound most sets the factor
                                    if (aspect > (float)maxSize.width / maxSize.height)
                                        factor = (float)maxSize.width / imgSize.width;
                                    else
                                        factor = (float)maxSize.height / imgSize.height;
                                } else {
                                    factor = (float)maxSize.width / imgSize.width;
                                }
                            } else {
                                // The width already fits, so the height bound sets the factor.
                                factor = (float)maxSize.height / imgSize.height;
                            }
                        }
                    } else {
                        // Only a height bound is set, so it alone sets the factor.
                        factor = (float)maxSize.height / imgSize.height;
                    }

                    // Example: with only width 800 set, a 400x300 image gets factor 2. Nothing is
                    // written unless a watermark applies, and the original is kept.
                    if (factor > 1.0) {
                        // don't upsample
                        outDim = null;
                    } else {
                        transform = AffineTransform.getScaleInstance(factor, factor);
                        // Sizes are truncated. For example, 1000x3 at factor 0.1 gives 100x0, and
                        // the height is then raised to 1.
                        outDim = new Dimension((int)(imgSize.width * factor),
                                               (int)(imgSize.height * factor));
                        // make sure we don't lose everything
                        if (outDim.width == 0) outDim.width = 1;
                        if (outDim.height == 0) outDim.height = 1;
                    }
                } else {
                    // A zero aspect means zero width. This stops the remaining files, and outDim
                    // stays null.
                    cancelled = true; // fatal
                }

                // Without a scale, the original is watermarked at full size when watermarking is
                // on; otherwise the original is kept.
                if (outDim == null) {
                    if (watermarkEnabled) {
                        File outFile = createOutput(outName);
                        if (watermarkEnabled) {
                            applyWatermark(orig);
                            return writeImage(outFile, orig);
                        }
                    }

                    return false;
                }

                
                File outFile = createOutput(outName);

                // filter the image; palette and custom images are scaled into plain RGB, since a
                // new image of their type gets a default palette or none
                scaled = new BufferedImage(outDim.width, outDim.height,
                    orig.getType() == BufferedImage.TYPE_CUSTOM || orig.getColorModel() instanceof IndexColorModel ?
                    BufferedImage.TYPE_INT_RGB : orig.getType());
                AffineTransformOp op = new AffineTransformOp(transform,
                                                             AffineTransformOp.TYPE_BILINEAR);
                op.filter(orig, scaled);

                // The watermark is drawn before the grayscale step, so it is converted to gray
                // along with the image.
                if (watermarkEnabled)
                    applyWatermark(scaled);

                if (grayscale)
                    toGrayscale(scaled);

                // JPEG sources are re-encoded at the configured quality through the JPEG codec.
                // All other images go through ImageIO.
                if (jpegOutput && isJpeg) {
                    // write jpeg stream
                    BufferedOutputStream out = new BufferedOutputStream(
                                               new FileOutputStream(outFile));
                    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
                    JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(scaled);

                    param.setQuality(jpegQuality, false);
                    encoder.setJPEGEncodeParam(param);
                    encoder.encode(scaled);
                    out.close();
                } else {
                    // A failed write cancels the whole run, not just this file.
                    if (!writeImage(outFile, scaled)) {
                        cancelled = true;
                        return false;
                    }
                }

                // Only scaled images are counted here.
                processed++;
            } catch (IOException ie) {
                System.err.println("IOException in DNDPlus");
                cancelled = true;
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println(file.getName());
                return false; // simply ignore mangled/unsupported images
            }

            return true;
        }
    }

    /**
     * Draws the watermark into the image in place. Text is either centered when watermark.position
     * is "center" or tiled across the image; an image watermark is centered.
     */
    private void applyWatermark(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();

        Graphics2D g2d = (Graphics2D)image.getGraphics();
        String position = settings.lookup("watermark.position");

        if (watermark instanceof String) {
            // scale font size to string length
            int fontSize = Math.min(w / ((String)watermark).length(), 36);
            fontSize = Math.max(fontSize, 20); // minimum font size

            Font font = new Font("roman", Font.BOLD, fontSize);
            // Alpha 140 is used when watermark.opacity is missing or not a number, since parseInt
            // throws in both cases.
            int watermarkOpacity = 140;
            try {
                watermarkOpacity = Integer.parseInt(settings.lookup("watermark.opacity"));
            } catch (NumberFormatException nfe) {}
            g2d.setColor(new Color(255, 255, 255, watermarkOpacity));
            g2d.setFont(font);

            FontMetrics fontMetrics = g2d.getFontMetrics();
            // Both measures include 5 pixels of padding.
            int th = fontMetrics.getHeight() + 5;
            int tw = fontMetrics.stringWidth((String)watermark) + 5;

            int vSpace, hSpace;

            // decrease font size until string fits
            while (tw > w && fontSize > 1) {
                font = new Font("roman", Font.BOLD, --fontSize);
                g2d.setFont(font);
                fontMetrics = g2d.getFontMetrics();
                th = fontMetrics.getHeight() + 5;
                tw = fontMetrics.stringWidth((String)watermark) + 5;
            }

            if (position != null && position.equals("center")) {
                // increase font size if string is too small
                while (tw < w / 10) {
                    font = new Font("roman", Font.BOLD, ++fontSize);
                    g2d.setFont(font);
                    fontMetrics = g2d.getFontMetrics();
                    th = fontMetrics.getHeight() + 5;
                    tw = fontMetrics.stringWidth((String)watermark) + 5;
                }

                // The vertical value is used as the text's baseline.
                int th2 = (h - th) / 2;
                int tw2 = (w - tw) / 2;

                // center the text horizontally and vertically
                g2d.drawString((String)watermark, Math.max(tw2, 0),
                                                  Math.max(th2, 0));
            } else {
                // repeat the text pattern to cover the whole image
                vSpace = Math.max(75, th * 5);
                hSpace = Math.max(75, tw * 2);

                int pos = 0;
                boolean shift = false;

                // The first row's baseline is placed 10 pixels below the font size.
                for (int y = fontSize + 10; y < h; y += vSpace) {
                    int x = fontSize;

                    // Odd rows start half a text width further left, which staggers the pattern.
                    if (pos++ % 2 == 1)
                        shift = true;
                    else
                        shift = false;

                    if (shift)
                        x -= tw / 2;

                    for ( ; x < w; x += hSpace)
                        g2d.drawString((String)watermark, x, y);
                }
            }
        } else if (watermark != null) {
            // draw image watermark; one that could not be loaded is left out
            Image wm = (Image)watermark;
            // The image is centered, clamped to the top-left when it is larger than the target;
            // the component serves as the image observer for the size queries.
            int wh = Math.max((h - wm.getHeight(component)) / 2, 0);
            int ww = Math.max((w - wm.getWidth(component)) / 2, 0);

            g2d.drawImage(wm, ww, wh, null);
        }
    }

    /**
     * Converts the pixels to gray in place, so the image keeps its own type.
     */
    private static void toGrayscale(BufferedImage image) {
        ColorConvertOp converter = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
        converter.filter(image, image);
    }

    /**
     * Configures the filter with values retrieved from the configuration file.
     */
    @Override
    public final void configure(Settings cfg) {
        // The base class is configured first, before the options below are read.
        super.configure(cfg);

        String value;

        // jpeg output
        if ((value = cfg.lookup("jpeg_quality")) != null) {
            try {
                // Example: "1.5" becomes 0.75 and turns JPEG output on, while "abc" turns JPEG
                // output off. A missing key leaves both fields as they were.
                jpegQuality = Float.parseFloat(value);
                if (jpegQuality > 1.0f || jpegQuality < 0.0f)
                    jpegQuality = 0.75f; // defaults to 75% if out of range
                jpegOutput = true;
            } catch (NumberFormatException nfe) {
                jpegOutput = false;
            }
        }

        // grayscale
        if ((value = cfg.lookup("grayscale")) != null)
            grayscale = value.equals("yes") || value.equals("1");

        // Turning this on also forces folders per size.
        if (cfg.lookup("upload_unscaled") != null && cfg.lookup("upload_unscaled").equals("yes")) {
            preserveFolders = true;
            uploadUnscaled = true;
        }

        // image i/o
        outputType = cfg.lookup("img_output_type");

        // watermarking
        String watermarkData;
        if ((watermarkData = cfg.lookup("watermark")) != null &&
            !watermarkData.equals("")) {
            watermarkEnabled = true;

            // URL values are loaded as an image; any other non-empty text is drawn as a text
            // watermark.
            if (isValidUrl(watermarkData)) {
                try {
                    // load the image through the component's toolkit and wait for it
                    watermark = component.getToolkit().getImage(new URL(watermarkData));
                    MediaTracker tracker = new MediaTracker(component);
                    tracker.addImage((Image)watermark, 0);
                    // Blocks until the image has finished loading or has failed.
                    tracker.waitForID(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    watermark = null;
                }
            } else {
                watermark = watermarkData;
            }

            noResizeWatermark = cfg.isFlagSet("watermark.noresize");
        }
    }
    
    /**
     * Uses the first ImageIO reader registered for the MIME type guessed from the file name, and
     * reads only the first image. Returns null when no reader exists or a null pointer is hit.
     */
    private BufferedImage readImage(File file) throws IOException {
        try {
            String mimeType = mimeTypes.getContentTypeFor(file.getName());
            Iterator it = ImageIO.getImageReadersByMIMEType(mimeType);
            if (!it.hasNext())
                return null;

            // use first available reader
            ImageReader reader = (ImageReader)it.next();
            ImageInputStream stream = ImageIO.createImageInputStream(file);
            // The stream is opened forward-only, which is enough to read the first image.
            reader.setInput(stream, true);
            BufferedImage image = reader.read(0);

            reader.dispose();
            stream.close();

            return image;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        }
    }

    /**
     * The format is outputType when set; otherwise it is the output file's extension, with "gif"
     * mapped to "jpg" (e.g. photo.gif is written as JPEG). The first ImageIO writer for that
     * format is used. Returns true once written and false on a null pointer.
     */
    private boolean writeImage(File output, BufferedImage image) throws IOException {
        try {
            String formatName = extensionOf(output.getName());

            if (outputType != null)
                formatName = outputType;
            else if (formatName.equals("gif"))
                formatName = "jpg";
            Iterator it = ImageIO.getImageWritersByFormatName(formatName);

            // If no writer exists for the format, next() throws, and processFile's general catch
            // skips the file.
            ImageWriter writer = (ImageWriter)it.next();
            ImageOutputStream stream = ImageIO.createImageOutputStream(output);
            writer.setOutput(stream);
            writer.write(image);

            writer.dispose();
            stream.close();

            return true;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return false;
        }
    }
}
