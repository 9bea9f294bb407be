/*
 * Packs all received files, including the contents of folders, into one zip file in the output
 * location and returns a list holding only that zip. process opens the zip stream, shows progress
 * and walks the files through addToZip, which recurses into folders and copies each file into its
 * own entry. The zipStream field is shared between process and addToZip, so it must be open before
 * any entry is added. Cancelling stops adding files; any exception returns null.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Archives received files into a zip file  */
public class ZipArchiver extends FileFilter {
    private ZipOutputStream zipStream = null;
    private File outputFile = null;

    public ZipArchiver() {
        // The progress message is fixed when the archiver is built and shown by showProgress.
        message = Messages.getMessage("mess.gzip") + "\n";
        message += Messages.getMessage("mess.wait") + "\n";
    }

    @Override
    public final List process(List files) {
        List results = null;
        try {
            // Uses "uploaded.zip" when zip.filename is missing or empty.
            String filename = settings.lookup("zip.filename");
            if (filename == null || filename.equals(""))
                filename = "uploaded.zip";

            outputFile = createOutput(toOutputName(filename));
            zipStream = new ZipOutputStream(new FileOutputStream(outputFile));

            showProgress();
            monitor.start();

            Iterator it = files.iterator();
            while (it.hasNext() && !cancelled) {
                File file = (File)it.next();
                addToZip(file, results);
            }

            // The stream is closed before the dialog hides, so the archive is complete once it is
            // returned.
            zipStream.close();

            // finished
            dialog.setVisible(false);
            monitor.stop();

            processed = 0;

            // Only the zip file is returned, not the original files.
            results = new ArrayList();
            results.add(outputFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Folders add no entry of their own; only their files are added. Each file becomes one entry
     * named by its absolute path. An I/O error cancels the remaining files. The return value is
     * always null.
     */
    private File addToZip(File file, List results) {
        if (cancelled)
            return null;

        String name = file.getAbsolutePath();
        
        if (file.isDirectory()) {
            // The "." and ".." entries are skipped so recursion stays inside the folder.
            if (file.getName().equals(".") || file.getName().equals(".."))
                return null;

            // recurse
            File[] files = file.listFiles();
            // A folder that cannot be listed gives null and adds nothing.
            for (int i = 0; files != null && i < files.length; i++) {
                File f = files[i];
                addToZip(f, results);
            }
            return null;
        } else {
            try {
                ZipEntry entry = new ZipEntry(name);
                zipStream.putNextEntry(entry);

                // copy input stream to zip stream
                copyStream(new FileInputStream(file), zipStream);

                // Each entry is closed before the next one is opened on the shared stream.
                zipStream.closeEntry();

                processed++;
                return null;
            } catch (IOException ie) {
                ie.printStackTrace();
                cancelled = true;
                return null;
            }
        }
    }

    /**
     * Copies 256 bytes at a time until read returns -1 or 0. The input is closed but the output is
     * left open, so the zip stream stays usable for the next entry.
     */
    static void copyStream(InputStream input, OutputStream output)
        throws IOException {
        byte[] buffer = new byte[256];
        int len;

        while (true) {
            len = input.read(buffer);
            if (len != -1)
                output.write(buffer, 0, len);
            if (len <= 0)
                break;
        }

        input.close();
    }   
}
