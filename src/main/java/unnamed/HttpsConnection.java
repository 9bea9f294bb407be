package unnamed;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An HttpConnection over TLS, to port 443 when the URL gives none.
 */
public class HttpsConnection extends HttpConnection {

    public HttpsConnection(String url) {
        super(url);
        // Only the port used when the URL names none changes; everything else is HttpConnection's.
        defaultPort = 443;
    }

    /**
     * The socket starts unconnected and uses the default SSL factory's settings.
     */
    protected Socket createSocket() throws IOException {
        return SSLSocketFactory.getDefault().createSocket();
    }
}
