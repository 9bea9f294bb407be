/*
 * Compresses the dropped files one at a time into gzip copies under the inherited output folder,
 * while the progress window shows a count that the monitor timer refreshes. process opens the
 * window, starts the timer and walks the list through compress, which descends into folders; then
 * it hides the window, stops the timer and resets the count. A Cancel click or a failed write sets
 * cancelled, which stops both the loop and any recursion still running.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** Compresses each received file into a gzip file */
public class GzipCompressor extends FileFilter {

    public GzipCompressor() {
        // The two lines, joined by newlines, become the text of the progress window's message area
        // when showProgress runs.
        message = Messages.getMessage("mess.gzip") + "\n";
        message += Messages.getMessage("mess.wait") + "\n";
    }

    @Override
    public final List process(List files) {
        List results = new ArrayList();

        showProgress();
        monitor.start();

        Iterator it = files.iterator();
        while (it.hasNext() && !cancelled) {
            File file = (File)it.next();
            compress(file, results);
        }

        // finished
        dialog.setVisible(false);
        monitor.stop();

        // Resetting the count means the next process call starts again from zero in the progress
        // window.
        processed = 0;
        return results;
    }

    /**
     * Writes file.gz under the output dir, mirroring the file's path; folders are walked.
     */
    private void compress(File file, List results) {
        if (cancelled)
            return;

        if (file.isDirectory()) {
            // recurse
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
                compress(files[i], results);
            return;
        }
        try {
            File output = createOutput(toOutputName(file.getAbsolutePath() + ".gz"));
            OutputStream gzipStream = new GZIPOutputStream(new FileOutputStream(output));
            ZipArchiver.copyStream(new FileInputStream(file), gzipStream);
            // Closing the gzip stream writes the gzip trailer; a file left without it cannot be
            // decompressed in full.
            gzipStream.close();

            results.add(output);
            processed++;
        } catch (IOException ie) {
            ie.printStackTrace();
            // A failed file stops the remaining files, but results still holds the outputs already
            // written and process returns them.
            cancelled = true;
        }
    }
}
