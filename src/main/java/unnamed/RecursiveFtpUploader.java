/*
 * Adds directory walking to the FTP upload. writeFile makes the remote folder, applies chmod when
 * configured, enters it with CWD, uploads its entries through uploadFiles and returns with CWD ..
 * so that siblings land in the parent. uploadFiles accepts a null list, asks for the remote size
 * only when resumable, and adds existing remote bytes to bytesSent.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;

import javax.swing.JOptionPane;

public class RecursiveFtpUploader extends FtpUploader {
    /**
     * Write a file to the FTP server.
     */
    @Override
    protected final void writeFile(File file, OutputStream cout)
            throws IOException {
        // If MKD fails, as it does when the folder already exists, chmod is skipped but CWD is
        // still tried.
        if (file.isDirectory()) {
            // recurse directories
            if (client.makeDirectory(file.getName()))
                if (this.dirPerms != 0)
                    client.chmod(this.dirPerms, file.getName());

            // If CWD fails, the folder's contents are skipped without notice. The result of the
            // CWD .. step is not checked.
            if (client.changeDirectory(file.getName())) {
                this.uploadFiles(file.listFiles(), cout);
                client.changeDirectory("..");
            }
        } else {
            // Plain files go to the parent's writeFile, which writes the bytes onto the data
            // stream given.
            super.writeFile(file, cout);
        }
    }

    /**
     * Go through the list of files and upload them; a folder that cannot be listed gives null and
     * uploads nothing.
     */
    @Override
    public final void uploadFiles(Object[] fileList, OutputStream cout) {
        PrintWriter writer = new PrintWriter(cout);
        // File.listFiles returns null for a folder it cannot list, and the null check turns that
        // into no work.
        for (int i = 0; fileList != null && (i < fileList.length) && this.transfer.isRunning(); i++) {
            File file = (File) fileList[i];
            try {
                if (file.isDirectory()) {
                    writeFile(file, cout);
                    continue;
                } else {
                    if (!FileFilter.accepts(file)) {
                        continue;
                    }
                }

                DataConnection connection = client.openDataConnection();
                if (connection != null) {

                    //			data connection is ok
                    if (this.resumable) {
                        long size = client.getFileSize(file.getName());
                        // Local 1000 and remote 400 adds 400 to bytesSent, sets resumeOffset 400
                        // and appends the rest.
                        if (size < file.length()) {
                            this.bytesSent += size;
                            this.resumeOffset = Math.max(size, 0);
                            writer.write("APPE " + file.getName());
                        } else if (size == file.length()) {
                            // A complete remote copy counts as sent, and begin is called for the
                            // file before it is skipped.
                            this.bytesSent += size;
                            this.transfer.begin(file, "");
                            continue;
                        } else {
                            writer.write("STOR " + file.getName());
                        }
                    } else {
                        // Without resuming there is no SIZE query, so every file is sent whole
                        // with STOR.
                        writer.write("STOR " + file.getName());
                    }
                    writer.write("\r\n");
                    writer.flush();
                    if (client.isNotError()) {
                        OutputStream out = connection.getOutputStream();
                        this.writeFile(file, out);
                        out.close();
                        if (client.expectReply("226")) {
                            if (this.filePerms != 0) {
                                client.chmod(this.filePerms,file.getName());
                            }
                            continue;
                        }
                    }
                }
                // The return leaves this level only. A recursive caller still runs CWD .. and
                // checks transfer.isRunning before its next entry.
                this.transfer.stop(false);
                JOptionPane.showMessageDialog(this.parentComponent, client
                        .getReply(), Messages
                        .getMessage("err.noUpload"), JOptionPane.ERROR_MESSAGE);
                return;
            } catch (SocketException e) {
                this.showUploadError(e);
            } catch (IOException e) {
                this.showError(e);
            }
        }
    }

}
