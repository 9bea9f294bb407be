/*
 * Gives the data channel of one FTP transfer as a stream. In mode 1 it waits for the server to
 * connect to a listening socket; otherwise it uses the socket already opened to the server.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class DataConnection {

    ServerSocket serverSocket;
    Socket socket;
    private FtpClient client;

    public DataConnection(FtpClient client) {
        this.client = client;
    }

    public final InputStream getInputStream() throws IOException {
        // mode 1 is active mode
        if (this.client.mode == 1) {
            // accept blocks until the server connects, and each call accepts a further connection.
            return this.serverSocket.accept().getInputStream();
        }
        return this.socket.getInputStream();
    }

    public final OutputStream getOutputStream() throws IOException {
        if (this.client.mode == 1) {
            return this.serverSocket.accept().getOutputStream();
        }
        return this.socket.getOutputStream();
    }
}
