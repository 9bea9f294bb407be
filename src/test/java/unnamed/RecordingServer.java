/*
 * Answers a single HTTP request on a loopback port from its own daemon thread, and keeps what it
 * receives so tests can check it. run reads the request head byte by byte up to the blank line,
 * stores it and releases headRead. It then waits on hold, reads exactly Content-Length bytes of
 * body and notes how many bytes came after them. Last it writes the fixed reply, and releases done
 * whatever happens. A test can set hold before the request arrives to stall the upload, use
 * headRead to know the request has started, and use await to get the body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test-side HTTP server for one request: records the head, then the body, then answers. */
class RecordingServer extends Thread {
    final ServerSocket server;
    final String reply;
    final CountDownLatch headRead = new CountDownLatch(1);
    final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile, because the server thread writes these and the test thread reads them.
     */
    volatile String head;
    volatile String body;
    /** the body is read only once this is released */
    volatile CountDownLatch hold = new CountDownLatch(0);
    /** bytes that came after the Content-Length */
    volatile int extra;

    RecordingServer(String reply) throws Exception {
        // Port 0 takes any free port, and the backlog of 1 matches the single accept.
        this(reply, new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
    }

    RecordingServer(String reply, ServerSocket server) {
        this.server = server;
        this.reply = reply;
        // The thread is a daemon so it never keeps the JVM alive, and it starts at once, so accept
        // is already waiting when url() is handed out.
        setDaemon(true);
        start();
    }

    /** answers 200 with the page */
    static RecordingServer page(String html) throws Exception {
        // html.length() counts chars, which matches the byte count only because the reply is
        // encoded as ISO-8859-1 one byte per char.
        return new RecordingServer("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                + html.length() + "\r\n\r\n" + html);
    }

    String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/up";
    }

    String await() throws Exception {
        // The result of the timed wait is ignored: after 20 seconds without a request, await
        // returns null.
        done.await(20, TimeUnit.SECONDS);
        return body;
    }

    public void run() {
        try (Socket s = server.accept()) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads one byte at a time so that no body bytes are consumed along with the head.
            while (!buf.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                buf.write(in.read());
            head = buf.toString("ISO-8859-1");
            headRead.countDown();
            // With the default latch of count 0 this returns at once; a latch of 1 stalls here
            // until the test counts it down, or for at most 20 seconds.
            hold.await(20, TimeUnit.SECONDS);
            int length = 0;
            // The header name is matched in any case, and 16 is the length of "content-length: ";
            // with no such header the body is empty.
            for (String line : head.split("\r\n"))
                if (line.toLowerCase().startsWith("content-length: "))
                    length = Integer.parseInt(line.substring(16));
            byte[] data = new byte[length];
            // read can return fewer bytes than asked for, so the loop runs until length bytes are
            // in.
            for (int n = 0; n < length; )
                n += in.read(data, n, length - n);
            body = new String(data, "ISO-8859-1");
            // After a short pause, available() counts any bytes the client sent beyond
            // Content-Length.
            Thread.sleep(100);
            extra = in.available();
            s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
            s.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            done.countDown();
        }
    }
}
