package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpConnectionTest {

    /** One-connection server: records the head, then the body, then sends a canned reply. */
    static class Recorder extends Thread {
        final ServerSocket server;
        final String reply;
        final CountDownLatch headRead = new CountDownLatch(1);
        volatile String head;
        volatile String body;

        Recorder(String reply) throws Exception {
            this.server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            this.reply = reply;
            start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getLocalPort() + "/up";
        }

        public void run() {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                while (!buf.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                    buf.write(in.read());
                head = buf.toString("ISO-8859-1");
                headRead.countDown();
                int length = 0;
                for (String line : head.split("\r\n"))
                    if (line.startsWith("Content-Length: "))
                        length = Integer.parseInt(line.substring(16));
                byte[] data = new byte[length];
                for (int n = 0; n < length; )
                    n += in.read(data, n, length - n);
                body = new String(data, "ISO-8859-1");
                OutputStream out = s.getOutputStream();
                out.write(reply.getBytes("ISO-8859-1"));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private HttpConnection send(Recorder server, String body) throws Exception {
        HttpConnection connection = new HttpConnection(server.url());
        connection.initRequest();
        connection.enableOutput();
        connection.addHeader("X-Test: one");
        connection.addHeader("Content-Length: " + body.length());
        connection.connect();
        assertTrue("head sent by connect", server.headRead.await(5, TimeUnit.SECONDS));
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes());
        out.flush();
        connection.readResponseHeaders();
        return connection;
    }

    @Test
    public void headThenBodyThenPlainReply() throws Exception {
        Recorder server = new Recorder("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nreceived!");
        HttpConnection connection = send(server, "hello");
        assertEquals("200", connection.getStatusCode());
        assertEquals("received!", connection.readBody());
        server.join(5000);
        assertTrue(server.head.startsWith("POST /up HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
        assertTrue(server.head.contains("\r\nX-Test: one\r\nContent-Length: 5\r\n\r\n"));
        assertEquals("hello", server.body);
    }

    @Test
    public void chunkedReply() throws Exception {
        Recorder server = new Recorder("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
        assertEquals("hello world", send(server, "x").readBody());
    }

    @Test
    public void noContentReply() throws Exception {
        Recorder server = new Recorder("HTTP/1.1 204 No Content\r\n\r\n");
        HttpConnection connection = send(server, "x");
        assertEquals("204", connection.getStatusCode());
        assertEquals("", connection.readBody());
    }
}
