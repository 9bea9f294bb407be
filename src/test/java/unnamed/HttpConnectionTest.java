/*
 * Tests HttpConnection's request writing and reply parsing against a RecordingServer that answers
 * with a fixed reply text and records the request head and body. send follows the call order the
 * connection needs: initRequest, enableOutput, the headers, connect, the body writes, then
 * readResponseHeaders before the status or body is read. The cases cover a Content-Length reply,
 * chunked replies, lower-case header names, non-ASCII bytes, a 100 Continue ahead of the final
 * reply, and a 204 with no body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpConnectionTest {

    private HttpConnection send(RecordingServer server, String body) throws Exception {
        HttpConnection connection = new HttpConnection(server.url());
        connection.initRequest();
        connection.enableOutput();
        connection.addHeader("X-Test: one");
        connection.addHeader("Content-Length: " + body.length());
        connection.connect();
        // The latch shows that connect has already sent the whole head before any body byte is
        // written; the wait gives up after 5 seconds.
        assertTrue("head sent by connect", server.headRead.await(5, TimeUnit.SECONDS));
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes());
        out.flush();
        connection.readResponseHeaders();
        return connection;
    }

    @Test
    public void headThenBodyThenPlainReply() throws Exception {
        RecordingServer server = new RecordingServer("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nreceived!");
        HttpConnection connection = send(server, "hello");
        assertEquals("200", connection.getStatusCode());
        assertEquals("received!", connection.readBody());
        server.await();
        // The request line uses the path from server.url(), and the Host header carries no port.
        assertTrue(server.head.startsWith("POST /up HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
        assertTrue(server.head.contains("\r\nX-Test: one\r\nContent-Length: 5\r\n\r\n"));
        assertEquals("hello", server.body);
    }

    @Test
    public void chunkedReply() throws Exception {
        RecordingServer server = new RecordingServer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
        assertEquals("hello world", send(server, "x").readBody());
    }

    @Test
    public void repliesInOtherFormsAreReadWhole() throws Exception {
        // lower-case header names, a header that names HTTP, a chunk of non-ASCII text
        String text = new String("h\u00e9llo w\u00f6rld".getBytes("UTF-8"), "ISO-8859-1");
        RecordingServer server = new RecordingServer("HTTP/1.1 200 OK\r\nX-Note: see HTTP 1.1\r\n"
                + "transfer-encoding: chunked\r\n\r\n" + Integer.toHexString(text.length()) + "\r\n" + text
                + "\r\n3\r\n!!!\r\n0\r\n\r\n");
        HttpConnection connection = send(server, "x");
        assertEquals("200", connection.getStatusCode());
        assertEquals("h\u00e9llo w\u00f6rld!!!", connection.readBody());

        // a 100 reply that arrives with the final reply, whose body has several lines
        server = new RecordingServer("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\ncontent-length: 13\r\n\r\n"
                + "line 1\nline 2");
        connection = send(server, "x");
        assertEquals("line 1\nline 2", connection.readBody());
        assertEquals("200", connection.getStatusCode());
    }

    @Test
    public void noContentReply() throws Exception {
        RecordingServer server = new RecordingServer("HTTP/1.1 204 No Content\r\n\r\n");
        HttpConnection connection = send(server, "x");
        assertEquals("204", connection.getStatusCode());
        // A 204 carries neither a length nor chunks, and readBody must return an empty string.
        assertEquals("", connection.readBody());
    }
}
