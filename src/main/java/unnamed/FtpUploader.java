/*
 * Uploads a list of local files to an FTP server and then reports a directory listing. upload logs
 * in through ensureLoggedIn, which may prompt with a dialog. It then switches to binary type and
 * the URL's directory, reads chmod values from the settings, and hands the list to uploadFiles.
 * For each file, uploadFiles opens a data connection and compares the remote size with the local
 * one to choose APPE, STOR or skip. It writes that command straight onto the control stream, sends
 * the bytes over the data stream and waits for 226. Directories go to writeFile, which subclasses
 * override.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class FtpUploader extends UploadBase {

    /**
     * Replaced by a new client on every pass of ensureLoggedIn, so it is null until upload has
     * run.
     */
    FtpClient client;
    boolean resumable = false;
    private String style;
    // 0 is passive mode, 1 is active mode
    private int ftpMode = 0;
    /**
     * 0 means no chmod. The setting is parsed as a decimal int, so "644" is sent as "SITE CHMOD
     * 644 name".
     */
    protected int filePerms = 0;
    protected int dirPerms = 0;

    /**
     * The main routine for the FTP upload. The files present in the list, along with any directories and
     * sub-files in those directories are sent to the server. This uses the recursive upload routine that is
     * overridden in RecursiveFtpUploader.
     * Once upload is complete, the program returns a directory listing as html result to be displayed
     * to the user.
     */
    @Override
    public final void upload(List fileList) {
        try {
            OutputStream outputStream = null;
            // On failure the window is hidden and the cursor reset. With a URL set, the thrown
            // error reaches the catch below and code -1 is reported. With no URL, because the
            // prompt was cancelled, the method returns without notifying or calling stop.
            if (this.ensureLoggedIn()) {
                client.setType("I");
                // A failed CWD only shows the reply, and files then go to the server's current
                // directory.
                if (!client.changeToUrlPath()) {
                    JOptionPane.showMessageDialog(parentComponent, client.getReply());
                }
                // This is the control connection's stream: uploadFiles writes APPE/STOR onto it,
                // and quit is sent on it at the end.
                outputStream = client.getOutputStream();
                progressTimer.start();
            } else {
                if (transfer != null && transfer.isVisible()) {
                    transfer.setWindowVisible(false);
                }
                if (parentComponent != null) {
                    parentComponent.setCursor(null);
                }
                if (url != null) {
                    throw new IOException("Login Failed");
                } else {
                    return;
                }
            }

            try {
                // A parse failure in either value aborts before any file is sent, with "Incorrect
                // value for chmod".
                String perms = this.config.lookup("perms.file");
                if (perms != null)
                    filePerms = Integer.parseInt(perms);
                perms = this.config.lookup("perms.dir");
                if (perms != null)
                    dirPerms = Integer.parseInt(perms);

            } catch (Exception e) {
                throw new IOException("Incorrect value for chmod");
            }

            this.uploadFiles(fileList.toArray(), outputStream);

            List list = null;
            // The listing is made only while the transfer is still running. If LIST fails, list
            // stays null and status.message is left as it was.
            if (this.transfer.isRunning())
                list = client.listFiles("");

            if (list != null) {
                StringBuffer html = new StringBuffer();
                String rowStart;
                html.append("<html><head><title>File Upload Handler</title>");
                if (this.style != null) {
                    html.append("<link rel='stylesheet' type='text/css' " + "href='" + this.style + "'>");
                }
                html.append("</head><body>");
                html.append("<table border=1 width='99%'>");
                html.append("<tr><td colspan='2' class='th'>");
                html.append("Directory listing");
                html.append("</td></tr>");

                html.append("<tr><td class='th2'><nobr>File Name</nobr></td>");
                html.append("<td class='th2'><nobr>File size</nobr></td></tr>");

                Iterator iterator = list.iterator();
                int j = 0;
                ProbeFactory entry = null;
                while (iterator.hasNext()) {
                    entry = (ProbeFactory) iterator.next();
                    // Rows alternate classes: entries 0, 2, 4… get t1 and entries 1, 3… get t2.
                    if (j++ % 2 == 0) {
                        rowStart = "<tr class='t1'><td>";
                    } else {
                        rowStart = "<tr class='t2'><td>";
                    }
                    // Names and sizes come from the server, so they are escaped before going into
                    // the HTML.
                    html.append(rowStart + escapeHtml(entry.getName()) + "</td>");
                    html.append("<td>" + escapeHtml(entry.getEntry().size) + "</td></tr>");
                }
                html.append("</table></html>");
                this.status.message = html.toString();
            }

            // Ends the session with quit on the control stream, then closes its output and input
            // streams.
            this.writeString(outputStream, "quit");
            outputStream.close();
            client.getInputStream().close();
            this.running = true;
        } catch (Exception e) {
            // Any failure above clears the message, sets code -1 and shows the exception text.
            this.status.message = null;
            this.status.code = -1;
            JOptionPane.showMessageDialog(parentComponent, e.getMessage());
        }
        if (this.transfer.isCancelled()) {
            // 0: cancelled, 1: transferred, -1 kept from a failure above
            this.status.code = 0;
            this.notifyCancelled(this.status);
        } else {
            if (this.status.code != -1)
                this.status.code = 1;
            this.notifyFinished(this.status);
        }

        // Reached after both the cancelled and the finished notice, but not after the early return
        // for a cancelled prompt.
        this.stop();
    }

    public void uploadFiles(Object[] fileList, OutputStream cout) {
        // Wraps the control stream itself, so commands written here skip FtpClient's writer. It is
        // not closed, because closing a PrintWriter would close the control stream.
        PrintWriter writer = new PrintWriter(cout);

        // Checking isRunning on each pass lets a stop end the loop before the next entry.
        for (int i = 0; (i < fileList.length) && this.transfer.isRunning(); i++) {
            try {
                File file = (File) fileList[i];

                // Directories are passed to writeFile, which in RecursiveFtpUploader creates and
                // enters the remote folder.
                if (file.isDirectory()) {
                    this.writeFile(file, cout);
                } else {
                    if (!FileFilter.accepts(file)) {
                        continue;
                    }

                    DataConnection connection = client.openDataConnection();
                    if (connection != null) {
                        // getFileSize gives -1 on a 55x reply, 0 on another non-213 reply, and
                        // otherwise the remote size. Example: local 1000, remote 400 and resumable
                        // gives resumeOffset 400 and APPE. Remote 1000 skips the file. If not
                        // resumable, any other size gives STOR.
                        long size = client.getFileSize(file.getName());
                        if (this.resumable && size < file.length()) {
                            // The command bypasses the client's writer, so the next isNotError
                            // reads its reply. Only what follows the server's copy is sent.
                            this.resumeOffset = Math.max(size, 0);
                            writer.write("APPE " + file.getName());
                        } else if (size == file.length()) {
                            // A file that is already complete counts its whole size as progress
                            // and is not sent.
                            this.transfer.updateProgress(size);
                            continue;
                        } else {
                            writer.write("STOR " + file.getName());
                        }
                        writer.write("\r\n");
                        writer.flush();
                        // Reads the reply to APPE/STOR; a 500 or 55x reply counts as failure.
                        if (client.isNotError()) {
                            // In active mode this is where the server's incoming data connection
                            // is accepted, after the command.
                            OutputStream out = connection.getOutputStream();
                            this.writeFile(file, out);
                            // Closing the data stream marks the end of the file; the server then
                            // sends 226 on the control connection.
                            out.close();
                            if (client.expectReply("226")) {
                                if (this.filePerms != 0) {
                                    client.chmod(this.filePerms,file.getName());
                                }
                                continue;
                            }
                        }
                    }
                    // something went wrong
                    this.transfer.stop(false);
                    JOptionPane.showMessageDialog(this.parentComponent, client.getReply(), Messages.getMessage("err.noUpload"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } catch (SocketException e) {
                this.showUploadError(e);
            } catch (IOException e) {
                this.showError(e);
            }
        }
    }

    /**
     * String.valueOf turns null into "null". Example: a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private String promptForUrl() {
        // Returns null when the dialog is not confirmed or when user, password and host are all
        // empty.
        if (JOptionPane.showConfirmDialog(this.parentComponent, this.authPanel, "Connect to:", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION || (this.userField.getText().equals("") && this.passwordField.getText().equals("") && this.hostField.getText().equals(""))) {
            return null;
        } else {
            // pending makes ensureLoggedIn use the dialog's user and password instead of the URL's
            // user info.
            this.pending = true;
            return "ftp://" + this.hostField.getText();
        }
    }

    /**
     * Each pass builds, connects and greets a fresh client. URL user info is tried first, with one
     * retry URL-decoded when it holds %40. Empty fields try anonymous and re-prompt on failure.
     * Filled fields log in with them. It returns false only when a prompt is cancelled.
     */
    private boolean ensureLoggedIn() throws IOException {
        boolean loggedIn = false;

        while (true) {
            if (this.url == null) {
                this.buildAuthPanel(true, null);
                this.url = this.promptForUrl();
                if (this.url == null)
                    break;
            }

            URL url;
            // A malformed URL throws an IOException that reaches upload's catch.
            url = new URL(this.url);
            client = new FtpClient();
            client.setUrl(url);
            client.setMode(this.ftpMode);
            client.connect();
            // The 220 greeting must be read before the first command, or the login would read it
            // as its own reply.
            client.readFullReply();

            if (!this.pending) {
                String userInfo = url.getUserInfo();

                if (userInfo != null && userInfo.length() >= 2) {
                    String usr_pwd[] = userInfo.split(":");
                    // "bob:secret" gives user bob and password secret; "bob:" splits to just "bob"
                    // and so gives an empty password.
                    loggedIn = client.login(usr_pwd[0], (usr_pwd.length == 1) ? "" : usr_pwd[1]);
                    try {
                        // %40 is an encoded "@". The retry decodes as UTF-8 and logs in again on
                        // the same connection.
                        if (!loggedIn && userInfo.indexOf("%40") != -1) {
                            userInfo = URLDecoder.decode(userInfo, "UTF-8");
                            usr_pwd = userInfo.split(":");
                            loggedIn = client.login(usr_pwd[0], (usr_pwd.length == 1) ? "" : usr_pwd[1]);
                        }
                        return loggedIn;
                    } catch (Exception e) {
                        // Decoding errors are rethrown as IOException with the same message.
                        throw new IOException(e.getMessage());
                    }
                } else if (this.userField.getText().equals("") && this.passwordField.getText().equals("")) {
                    if (client.login("anonymous", "pass")) {
                        return true;
                    }
                    this.buildAuthPanel(true, null);
                    // Prefills host, port and path, so the prompt keeps them: host h, port 2121,
                    // path /up gives "h:2121/up".
                    this.hostField.setText(url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "") + url.getPath());
                    this.url = this.promptForUrl();
                    if (this.url == null)
                        break;
                } else {
                    loggedIn = client.login(this.userField.getText(), this.passwordField.getText());
                    return loggedIn;
                }
            } else {
                return client.login(this.userField.getText(), this.passwordField.getText());
            }
        }
        // Reached only after a cancelled prompt, with loggedIn still false.
        return loggedIn;

    }

    @Override
    public final void configure(Settings config) {
        super.configure(config);
        this.resumable = config.isFlagSet("resumable");
        this.style = config.lookup("style");

        String ftpMode = config.lookup("ftp_mode");
        if (ftpMode != null) {
            // Any value other than "active" selects passive (0); a missing key keeps the current
            // mode.
            this.ftpMode = ftpMode.equals("active") ? 1 : 0;
        }
    }
}
