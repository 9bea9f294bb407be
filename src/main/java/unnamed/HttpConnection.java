package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * Minimal HTTP/1.1 client over a raw socket. The caller adds its headers, connect sends the
 * head, the caller writes the body, then reads the response headers and body.
 */
public class HttpConnection {
    private String transferEncoding = "";
    private static byte[] CRLF = {'\r', '\n'};
    private int contentLength;
    private BufferedReader reader;
    private boolean contentRead = false;
    private int bytesRead = 0;
    protected URL url;
    protected OutputStream output;
    protected InputStream input;
    protected Socket socket;
    private String authorization;
    private static String extraHeaders;
    private String statusCode;
    protected static String proxyHost = null;
    protected static int proxyPort;
    private String method = "POST";
    /** port used when the URL gives none */
    protected int defaultPort = 80;
    private boolean connectionClose = true;
    private String responseHeaders = null;
    /** header lines added for the current request */
    private Vector requestHeaders = new Vector();
    /** set when the request sends a body through getOutputStream */
    private boolean outputEnabled = false;

    public HttpConnection(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            // passed on unchecked
            throw rethrow(e);
        }
    }

    public HttpConnection(URL url) {
        this.url = url;
    }

    /**
     * Establish the connection to the server and send the request head: the request line, the
     * standard headers, every added header line and the blank line that ends the head. The body,
     * if any, is then written to getOutputStream.
     * @throws IOException
     */
    public void connect() throws IOException {
        this.socket = createSocket();
        InetSocketAddress socketAddress;
        // With a proxy set, the socket goes to the proxy and the request line carries the full
        // URL.
        if (proxyHost != null)
            socketAddress = new InetSocketAddress(proxyHost, proxyPort);
        else
            socketAddress = new InetSocketAddress(this.url.getHost(), this.url
                    .getPort() < 0 ? defaultPort : this.url.getPort());
        if (!socket.isConnected()) {
            this.socket.connect(socketAddress);
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
            // One reader for the whole reply, because it may already have buffered what follows
            // the header block being read, such as the real headers after a 100 reply.
            this.reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        }
        this.writeRequestHeaders();
        for (int i = 0; i < this.requestHeaders.size(); i++)
            this.writeLine((String)this.requestHeaders.elementAt(i));
        this.endRequest();
    }

    /**
     * Creates the unconnected socket that connect opens
     */
    protected Socket createSocket() throws IOException {
        return new Socket();
    }

    /**
     * Starts a new request on this object, forgetting the headers added for an earlier one.
     */
    public final void initRequest() {
        this.requestHeaders = new Vector();
        this.outputEnabled = false;
    }

    /**
     * Marks the request as one that sends a body after the head.
     */
    public final void enableOutput() {
        this.outputEnabled = true;
    }

    /**
     * Adds a whole header line, such as "Content-Length: 0", to the request head.
     */
    public final void addHeader(String header) {
        this.requestHeaders.addElement(header);
    }

    /**
     * Sets the request method; null keeps the current one.
     */
    public final void setCustomMethod(String method) {
        if (method != null)
            this.method = method;
    }

    /**
     * Write a line of text to the socket
     * @param line
     * @throws IOException
     */
    public final void writeLine(String line) throws IOException {
        // getBytes uses the platform charset.
        this.output.write(line.getBytes());
        this.output.write(CRLF);
    }

    /**
     * Write the headers to the socket
     * @throws IOException
     */
    public final void writeRequestHeaders() throws IOException {
        String requestLine = this.method + " ";
        // A direct request sends only path and query, as in "POST /up?x=1 HTTP/1.1".
        if (proxyHost != null) {
            requestLine += this.url;
        } else {
            requestLine += this.url.getPath();
            if (this.url.getQuery() != null)
                requestLine += "?" + this.url.getQuery();
        }
        requestLine += " HTTP/1.1";
        this.writeLine(requestLine);
        this.writeLine("Host: " + this.url.getHost());

        if (this.authorization != null)
            this.writeLine("Authorization: Basic " + this.authorization);

        if (extraHeaders != null) {
            // extraHeaders is static and shared by all instances. It is written as one line, so
            // several headers must be joined with CRLF inside it.
            this.writeLine(extraHeaders);
        }
        if (this.connectionClose)
            this.writeLine("Connection: close");
        // Clearing the cached headers makes the next readResponseHeaders parse fresh ones.
        this.responseHeaders = null;
    }

    /**
     * Called when finished writing the request headers and body
     * Gets the server responses if there are any.
     * Gets the response code and other headers.
     * @throws IOException
     */
    public final void endRequest() throws IOException {
        this.output.write(CRLF);
        // 240000 ms is a four-minute read timeout. Headers are read here only if bytes have
        // already arrived; otherwise they are read later on demand.
        socket.setSoTimeout(240000);
        if (this.input.available() != 0)
            this.readResponseHeaders();
    }

    public final String readResponseHeaders() {
        // Headers are parsed once and cached until writeRequestHeaders or a 100 reply clears them.
        if (this.responseHeaders == null) {
            this.responseHeaders = "";
            this.contentLength = 0;
            this.transferEncoding = "";
            try {
                String line;
                while ((line = this.reader.readLine()) != null) {
                    line = line.trim();
                    this.responseHeaders += line + "\n";
                    if (line.toLowerCase().startsWith("transfer-encoding")) {
                        this.transferEncoding = line.split(":")[1].trim();
                        // A transfer encoding not ending in "chunked" stops parsing and returns
                        // null.
                        if (!this.transferEncoding.endsWith("chunked"))
                            return null;
                    } else if (line.toLowerCase().startsWith("content-type")) {
                        String[] s = line.split(":");
                        String contentType = s[1].trim();
                    } else if (line.toLowerCase().startsWith("content-length")) {
                        String[] s = line.split(":");
                        try {
                            this.contentLength = Integer.parseInt(s[1].trim());
                        } catch (NumberFormatException e) {
                        }
                    }
                    // The status line starts with "HTTP/", and its second token is the code:
                    // "HTTP/1.1 200 OK" gives "200".
                    if (line.startsWith("HTTP/")) {
                        String[] response = line.split(" ");
                        this.statusCode = response[1];
                    }
                    if (line.length() == 0) {
                        // the end of headers
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            this.bytesRead = 0;
        }
        return this.responseHeaders;
    }

    /**
     * Get and return the body of the http response
     * @return
     */
    public final Object readBody() {
        char[] buffer = new char[1024];
        int read;
        int lines = 0;
        StringBuffer body = new StringBuffer();

        if (this.statusCode == null)
            this.statusCode = "";
        // A 204 reply has no body.
        if (this.statusCode.equals("204")) {
            return "";
        }

        // A 100 reply is followed by the real header block, which is read now.
        if (this.responseHeaders != null && this.statusCode.equals("100")) {
            // retry, need to get rid of response headers here
            this.responseHeaders = null;
            this.readResponseHeaders();
        } else if (this.responseHeaders == null) {
            this.readResponseHeaders();
        }

        try {
            String line;
            while ((line = reader.readLine()) != null) {

                // Counts the characters of each line read, without line terminators.
                this.bytesRead += line.length();
                if (this.transferEncoding.equals("chunked") && !line.equals("")) {
                    // Chunk sizes are hexadecimal, so "1a" gives 26; size 0 ends the body.
                    int size = Integer.parseInt(line.trim(), 16);
                    if (size == 0)
                        break;

                    int total = 0;
                    while (total < size) {
                        // A character takes up to 3 bytes, so this many never reads past the chunk.
                        int count = Math.min(1024, (size - total + 2) / 3);
                        if ((read = reader.read(buffer, 0, count)) == -1) {
                            break;
                        } else {
                            String s = new String(buffer, 0, read);
                            // total counts the decoded characters re-encoded in UTF-8, as sent.
                            total += s.getBytes("UTF-8").length;
                            body.append(s);
                        }
                    }
                } else if (!this.transferEncoding.equals("chunked")) {
                    // readLine drops the line terminators: each line after the first gets one
                    // back, and it is counted.
                    if (lines++ != 0) {
                        body.append('\n');
                        this.bytesRead++;
                    }
                    body.append(line);
                    // Without chunking, reading stops once bytesRead equals a nonzero
                    // Content-Length, or otherwise at end of stream.
                    if (this.bytesRead == this.contentLength && this.bytesRead != 0)
                        // finished
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty body is replaced with a fixed message.
        return (body.length() != 0) ? body.toString() : "The document contained no data";
    }

    public final OutputStream getOutputStream() {
        // Only a request marked by enableOutput has a body to write.
        return this.outputEnabled ? this.output : null;
    }

    public final void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public static void setProxyHost(String host) {
        proxyHost = host;
    }

    public static void setProxyPort(int port) {
        proxyPort = port;
    }

    public final String getMethod() {
        return this.method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setUrl(URL url) {
        this.url = url;
    }

    public final URL getUrl() {
        return this.url;
    }

    public final void close() {
        try {
            //After writing the file, need to reset the content variables
            this.bytesRead = 0;

            //clean up
            input.close();
            output.close();
            socket.close();

        } catch (IOException ex) {
        }
    }

    public static void setExtraHeaders(String extraHeaders) {
        HttpConnection.extraHeaders = extraHeaders;
    }

    public final String getStatusCode() {
        return this.statusCode;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
