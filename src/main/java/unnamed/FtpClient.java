package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks the FTP control protocol over one socket. Each command is followed by reading its reply,
 * and the last reply read stays in reply for callers to inspect.
 */
public final class FtpClient {
    // the mode(active/passive) to use, 1 is active
    protected int mode = 0;
    // the timeout on blocking read operations
    private int timeout = 2 * 60000;
    // lines of a multi-line 230 login reply
    private String welcome = "";
    // lines of the 220 greeting
    private String responses = "";
    private String reply;
    // the crlf characters to send at the end of commands
    private static byte[] CRLF = {'\r', '\n'};
    private URL url;
    private OutputStream outputStream;
    private Writer writer;
    private InputStream inputStream;
    private Socket socket;
    private PrintStream logStream = null;

    public FtpClient() {
    }

    public final void setUrl(URL url) {
        this.url = url;
    }

    /**
     * Succeeds without sending a command when the URL has no path. Otherwise it tries the path as
     * given, then without its leading slash, so "/pub" falls back to "pub" relative to the login
     * directory.
     */
    public final boolean changeToUrlPath() throws IOException {
        String path = url.getPath();
        return ((path == null) || path.equals("") || changeDirectory(path)
                || (path.startsWith("/") && changeDirectory(path.substring(1))));
    }

    public final boolean chmod(int perms, String fileName) throws IOException {
        sendCommand("SITE CHMOD " + perms + " " + fileName);
        return expectReply("200");
    }

    /**
     * Change working directory
     */
    public final boolean changeDirectory(String dir) throws IOException {
        // change working directory
        sendCommand("CWD " + dir);
        if (!expectReply("250"))
            return false;
        return true;
    }

    /**
     * Tries to log in with the network connection to the FTP server.
     */
    public final boolean login(String username, String password)
            throws IOException {
        this.sendCommand("user " + username);
        // The password is sent only when the server answers USER with 331, and SYST is sent only
        // after a successful login.
        boolean status = this.expectReply("331") && this.sendPassword(password);
        if (status) {
            this.sendCommand("SYST");
            // Reads the SYST reply into reply before it is handed on, since reply always holds
            // whatever the last read returned.
            this.isNotError();
            ProbeFactory.setOsName(this.reply);
            ProbeFactory.setVersion(this.responses);
        }
        return status;
    }

    public final void connect() throws IOException {
        this.socket = new Socket();
        // A URL without a port gives -1, so the standard FTP port 21 is used.
        int port = this.url.getPort() < 0 ? 21 : this.url.getPort();
        InetSocketAddress socketAddress = new InetSocketAddress(this.url.getHost(),
                port);
        this.socket.connect(socketAddress);
        // The timeout is set after connecting, so it bounds reads but not the connect itself; 2 *
        // 60000 ms is two minutes.
        this.socket.setSoTimeout(this.timeout);
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        this.writer = new OutputStreamWriter(this.outputStream);
    }

    /**
     * Reads all data until a line is found that doesn't start with a continuation code ie. 220-  (these are marked with " " anyway)
     *
     */
    public final void readFullReply() {
        //This is called once at the start to initially read the entire list of responses
        while (true) {
            // Lines starting with "220-" are collected and reading goes on. The first other line
            // is kept too, and reading stops there unless that line begins with a space.
            if (this.expectReply("220-")) {
                this.responses += this.reply;
                continue;
            }
            this.responses += this.reply;
            // continue read while the lines of this reply are marked with a
            // space
            if (this.reply == null || !this.reply.startsWith(" ")) {
                return;
            }
        }
    }

    /**
     * Read a line of text from the server.
     */
    private String readLine() {
        // A line longer than 4096 bytes is cut at the buffer end, and the rest comes back from the
        // next call. Bytes are decoded with the platform charset. A connection closed before any byte
        // of the line gives null.
        byte[] buffer = new byte[4096];
        int i;
        try {
            for (i = 0; i < buffer.length; i++) {
                int c = inputStream.read();
                if (c == -1) {
                    if (i == 0)
                        return null;
                    break;
                }
                buffer[i] = (byte) c;
                //reads upto the LF then breaks
                if (buffer[i] == CRLF[1]) {
                    break;
                }
            }
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so readLine and its callers need not declare it.
            throw rethrow(e);
        }
        // The returned text excludes the LF but keeps a preceding CR.
        return new String(buffer, 0, i);
    }

    /**
     * Sends a command to the FTP server.
     */
    private void sendCommand(String command) throws IOException {
        this.writer.write(command);
        this.writer.write("\r\n");
        this.writer.flush();
    }

    private Socket openPassiveSocket() throws IOException {
        this.sendCommand("pasv");
        if (this.expectReply("227")) {
            // the reply carries the address as ( h1,h2,h3,h4,p1,p2 )
            int start = this.reply.indexOf('(');
            // Without parentheses the address follows the last space.
            if (start == -1) {
                start = this.reply.lastIndexOf(' ');
            }
            int end = this.reply.indexOf(')');
            // With no closing parenthesis, the last character of the reply is dropped instead.
            if (end == -1) {
                end = this.reply.length() - 1;
            }
            String rest = this.reply.substring(start + 1, end);
            String[] args = rest.split(",");
            String ip = args[0] + "." + args[1] + "." + args[2] + "." + args[3];
            int port = (Integer.parseInt(args[4]) << 8)
                    + Integer.parseInt(args[5]);
            return new Socket(ip, port);
        }
        // Any reply other than 227 yields null, which callers must handle.
        return null;
    }

    public final InputStream getInputStream() {
        return inputStream;
    }

    public final OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Reads the next reply and makes sure its code isn't 500 or 55x.
     * @return true if OK.
     */
    public final boolean isNotError() {
        // Exactly one reply is consumed. The 500 check reads it, and the 55x check looks at the
        // stored reply afterwards.
        return !(this.expectReply("500") || this.reply.startsWith("55"));
    }

    /**
     * Expects a 3 character code, or a 4 character code such as 220- for a
     * single line, at the beginning of a line.
     */
    public final boolean expectReply(String code) {
        // A four-character code such as "220-" reads one line. A three-character code reads a
        // whole reply, collecting lines while they start with the code plus "-" or with a space.
        if (code.length() == 4) {
            // single line reply
            this.reply = this.readLine();
            if ((this.reply != null) && this.reply.startsWith(code)) {
                return true;
            } else {
                return false;
            }
        } else {
            this.reply = "";
            // multiline reply
            String continuation = code + "-";
            String line;
            do {
                line = this.readLine();
                if (line == null) {
                    break;
                }
                this.reply += line;
            } while (line.startsWith(continuation) || line.startsWith(" "));
            // Only the final line decides the result. reply holds all lines of the reply joined as
            // read.
            if ((line != null) && line.startsWith(code)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean makeDirectory(String file) throws IOException {
        this.sendCommand("MKD " + file);
        return this.expectReply("257");
    }

    /**
     * Sends the password to the FTP server.
     */
    private boolean sendPassword(String password) throws IOException {
        if (password == null) {
            // Only a null password becomes the anonymous address; an empty string is sent as is.
            password = "anonymous@localhost";
        }
        this.sendCommand("PASS" + " " + password);
        // could be - 230-More news
        // or 230 User anonymous logged in
        if (this.expectReply("230-")) {
            while (true) {
                this.welcome += this.reply;
                // Each call consumes a whole reply and stops at the first line that starts with
                // neither "230-" nor a space.
                if (this.expectReply("230")) {
                    // last line read
                    return true;
                } else {
                    if (this.reply.startsWith("230")) {
                        return true;
                    }
                    // continuation lines start with a space
                    if (!this.reply.startsWith(" ")) {
                        return false;
                    }
                }
            }
        } else {
            // A one-line "230 ..." reply was read as a single line above and is accepted here.
            return this.reply != null && this.reply.startsWith("230");
        }
    }

    public final String getReply() {
        return this.reply;
    }

    /**
     * Mode 1 listens on an ephemeral local port and announces it with PORT; any other mode uses
     * PASV. The returned object is never null, but its socket fields may be.
     */
    public final DataConnection openDataConnection() throws IOException {
        DataConnection connection = new DataConnection(this);
        if (this.mode == 1) {
            // active mode
            ServerSocket listenSocket = new ServerSocket(0);
            InetAddress localHost = this.socket.getLocalAddress();
            int port = listenSocket.getLocalPort();
            // Only the first four address bytes are sent, so the control connection has to be over
            // IPv4.
            byte[] ipParts = localHost.getAddress();
            byte[] portParts = new byte[2];
            // Example: port 5001 splits into 19 and 137, since 5001 = 19*256 + 137.
            portParts[0] = (byte) (port >> 8);
            portParts[1] = (byte) port;
            this.sendCommand("PORT " + toUnsigned(ipParts[0]) + ","
                    + toUnsigned(ipParts[1]) + "," + toUnsigned(ipParts[2])
                    + "," + toUnsigned(ipParts[3]) + ","
                    + toUnsigned(portParts[0]) + "," + toUnsigned(portParts[1]));
            if (this.expectReply("200")) {
                connection.serverSocket = listenSocket;
            } else {
                connection.serverSocket = null;
                listenSocket.close();
            }
        } else {
            connection.socket = this.openPassiveSocket();
        }
        return connection;
    }

    /**
     * Java bytes are signed: (byte) 200 reads as -56 and maps back to 200, keeping PORT fields in
     * 0..255.
     */
    private static short toUnsigned(byte b) {
        if (b < 0) {
            return (short) (256 + b);
        } else {
            return (short) b;
        }
    }

    public final List listFiles(String path) throws IOException {

        // determine active or passive
        DataConnection connection = this.openDataConnection();
        List list = new ArrayList();
        if (connection != null) {
            if ((path == null) || path.equals("")) {
                this.sendCommand("LIST");
            } else {
                this.sendCommand("LIST " + path);
            }
            // Both 150 and 125 announce the data transfer. Only lines that the probe can parse are
            // kept.
            if ((this.expectReply("150")) || (this.reply.startsWith("125"))) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    EntryProvider entryProvider = ProbeFactory.create(line);
                    if (entryProvider != null) {
                        list.add(entryProvider);
                    }
                }
                reader.close();
                // The list is returned only after the 226 completion reply; otherwise the result
                // is null.
                if (this.expectReply("226")) {
                    return list;
                }
            }
        }
        return null;
    }

    public final boolean setType(String cmd) throws IOException {
        this.sendCommand("TYPE " + cmd);
        try {
            return this.expectReply("200");
        } catch (Exception e) {
            // read errors reach here unchecked
            if (e instanceof IOException) {
                return false;
            }
            throw e;
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final long getFileSize(String file) throws IOException {
        this.sendCommand("SIZE " + file);
        try {
            // A 213 reply carries the size after the code and a space, so "213 1024" gives 1024. A
            // 55x reply gives -1 and any other reply gives 0.
            if (this.expectReply("213"))
                return Long.parseLong(this.reply.substring(4).trim());
            else if (this.reply.startsWith("55"))
                return -1;
            return 0;
        } catch (NumberFormatException e) {
            throw new IOException("Could not determine file size");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
