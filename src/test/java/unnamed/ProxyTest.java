/*
 * Runs uploads through a QueueApplet against an HTTPS server and through a local proxy that
 * demands Basic or Digest credentials. The Proxy thread answers each connection with 407 and its
 * current challenge until a request passes its check, then answers 200 with the upload reply,
 * recording every request head and the last accepted body. Tests point the JVM's http proxy
 * properties at it with use. After each test, noProxy clears those properties along with
 * HttpConnection's proxy host and extra headers. digestValid recomputes the digest answer from the
 * request, so the proxy accepts only a correct one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

public class ProxyTest {

    /** Test-side proxy: answers 407 with the challenge until a request passes the check, then 200 */
    static class Proxy extends Thread {
        final ServerSocket server;
        /**
         * Volatile so a test can swap the challenge while the proxy thread is serving.
         */
        volatile String challenge;
        final Predicate<String> check;
        /**
         * Every request head, in arrival order, kept across connections.
         */
        final List<String> heads = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Body of the last request that passed the check.
         */
        volatile String body;

        Proxy(String challenge, Predicate<String> check) throws Exception {
            // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 5.
            this.server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            this.challenge = challenge;
            this.check = check;
            setDaemon(true);
            start();
        }

        public void run() {
            while (true) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // Reads one byte at a time so nothing past the blank line that ends the head
                    // is consumed.
                    while (!buf.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                        buf.write(in.read());
                    String head = buf.toString("ISO-8859-1");
                    Matcher length = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
                    // A head with no Content-Length is taken to have no body.
                    byte[] data = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
                    // read may return fewer bytes than asked, so it loops until the body is full.
                    for (int n = 0; n < data.length; )
                        n += in.read(data, n, data.length - n);
                    heads.add(head);
                    String reply;
                    if (check.test(head)) {
                        body = new String(data, "ISO-8859-1");
                        reply = "HTTP/1.1 200 OK\r\nContent-Length: " + HttpUploadTest.REPLY.length() + "\r\n\r\n"
                                + HttpUploadTest.REPLY;
                    } else {
                        reply = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge
                                + "\r\nContent-Length: 0\r\n\r\n";
                    }
                    // Each connection carries one request and is closed after the reply.
                    s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                } catch (Exception e) {
                    // Any failure ends the loop, and with it the proxy.
                    return;
                }
            }
        }

        /** points the JVM's proxy settings here */
        String use() {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getLocalPort());
            System.setProperty("http.nonProxyHosts", "");
            // Nothing is expected on port 1, so the upload can only succeed through the proxy.
            return "http://127.0.0.1:1/up";
        }
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        // HttpConnection's proxy host and extra headers are set through static methods and would
        // otherwise carry into the next test.
        HttpConnection.setProxyHost(null);
        HttpConnection.setExtraHeaders(null);
    }

    static QueueApplet upload(String url, String content) throws Exception {
        QueueApplet applet = new PageStub("url", url).init();
        applet.uploader.handleTransferable(new HttpUploadTest.FileTransfer(
                HttpUploadTest.file(HttpUploadTest.dir(), "sent.txt", content)));
        // Returns once the page shows the server's reply, or after about ten seconds.
        PageStub.waitForText(applet.uploader.editorPane, "stored on the server");
        return applet;
    }

    @Test
    public void httpsUploadToATrustedServer() throws Exception {
        File keystore = new File(HttpUploadTest.dir(), "test.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "test", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "testpass").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keystore), "testpass".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "testpass".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the client accepts the server's own
        // certificate.
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Set as default so the applet's HTTPS connections use this context.
        SSLContext.setDefault(context);
        RecordingServer server = new RecordingServer("HTTP/1.1 200 OK\r\nContent-Length: "
                + HttpUploadTest.REPLY.length() + "\r\n\r\n" + HttpUploadTest.REPLY,
                context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()));
        QueueApplet applet = upload("https://127.0.0.1:" + server.server.getLocalPort() + "/up", "over tls");
        assertTrue(server.await().contains("\r\n\r\nover tls\r\n"));
        assertEquals(HttpUploadTest.REPLY, applet.getResponse());
    }

    @Test
    public void basicCredentialsAreAskedForOnceAndSentOnEveryRequest() throws Exception {
        String basic = "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("ann:pw".getBytes());
        Proxy proxy = new Proxy("Basic realm=\"Upload proxy\"", head -> head.contains(basic + "\r\n"));
        String url = proxy.use();
        // Answers the credentials dialog once; no answerer runs for the second upload, so a second
        // prompt would go unanswered.
        Thread answer = FtpUploadTest.answerPrompt("Proxy Server Password Required", "ann", "pw");
        upload(url, "through the proxy");
        answer.join(10000);
        assertTrue(proxy.body.contains("\r\n\r\nthrough the proxy\r\n"));
        // Through a proxy, the request line carries the full target URL.
        assertTrue(proxy.heads.get(proxy.heads.size() - 1).startsWith("POST http://127.0.0.1:1/up HTTP/1.1\r\n"));

        int asked = proxy.heads.size();
        upload(url, "second file");
        assertTrue(proxy.body.contains("second file"));
        // Later requests other than GET must carry the Basic header from the start.
        for (String head : proxy.heads.subList(asked, proxy.heads.size()))
            assertTrue(head, head.startsWith("GET") || head.contains(basic));
    }

    static String md5(String text) throws Exception {
        // Padded to 32 hex digits because BigInteger drops leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    /** the RFC 2617 check of the one qop=auth answer to the nonce, with DigestAuth's fixed user and password */
    static boolean digestValid(String head, String nonce) {
        // Exactly one Proxy-Authorization header is allowed.
        if (head.split("Proxy-Authorization: ").length != 2)
            return false;
        Matcher line = Pattern.compile("Proxy-Authorization: Digest (.*)\r\n").matcher(head);
        if (!line.find())
            return false;
        Map<String, String> p = new HashMap<String, String>();
        // Reads key=value pairs, with or without quotes.
        Matcher pair = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(line.group(1));
        while (pair.find())
            p.put(pair.group(1), pair.group(2));
        try {
            // The password is read from a new DigestAuth by reflection.
            Field password = DigestAuth.class.getDeclaredField("password");
            password.setAccessible(true);
            // HA1 is the MD5 of user, realm and password; HA2 is the MD5 of the request method and
            // the URI.
            String ha1 = md5(p.get("username") + ":proxy realm:" + password.get(new DigestAuth()));
            String ha2 = md5(head.substring(0, head.indexOf(' ')) + ":" + p.get("uri"));
            // The response must equal the MD5 of HA1, nonce, nc, cnonce, auth and HA2 joined by
            // colons, and the nonce and URI must match.
            return nonce.equals(p.get("nonce")) && "/up".equals(p.get("uri")) && p.get("response")
                    .equals(md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void digestAnswerPassesTheRfcCheckAndIsKept() throws Exception {
        // Held in an array so the check lambda sees the later change.
        String[] nonce = {"abc123=="};
        Proxy proxy = new Proxy("Digest realm=\"proxy realm\", nonce=\"abc123==\", qop=\"auth\"",
                head -> digestValid(head, nonce[0]));
        String url = proxy.use();
        upload(url, "digested");
        assertTrue(proxy.body.contains("\r\n\r\ndigested\r\n"));
        int first = proxy.heads.size();
        // the proxy marks the first nonce stale and challenges the kept answer with a new one
        nonce[0] = "def456";
        proxy.challenge = "Digest realm=\"proxy realm\", nonce=\"def456\", qop=\"auth\"";
        upload(url, "again");
        assertTrue(proxy.body.contains("again"));
        // The first new request still offers the kept answer for the old nonce, before the new
        // challenge is met.
        assertTrue(String.join("", proxy.heads.subList(first, proxy.heads.size())).contains("nonce=\"abc123==\""));
    }
}
