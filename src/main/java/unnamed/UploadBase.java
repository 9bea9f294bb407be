/*
 * Holds the state and helpers shared by the HTTP uploaders: Settings-driven path options, the form
 * fields and upload names that go into the multipart body, the streaming of file contents, and the
 * running byte count. A subclass calls configure and setTransfer before upload; upload then
 * streams through writeString, writeFile and copyStream, which add to bytesSent, while a
 * one-second timer reports that count through UploadWatchdogListener. handleProxy checks an HTTP
 * proxy for a 407 challenge and, after a Basic or Digest reply, stores the credential header on
 * HttpConnection. Results go to the registered listeners through notifyFinished or
 * notifyCancelled.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

import sun.misc.BASE64Encoder;

/**
 * Base upload implementation.
 */
public class UploadBase
{
  protected JTextField userField;
  protected JTextField hostField;
  protected JPasswordField passwordField;
  protected JPanel authPanel;

  boolean pending;
  long bytesSinceTick;
  /**
   * The userfile_parent field from addParentField, kept without its final CRLF; writeString adds
   * that CRLF when the field is sent, and its length goes into the upload's total.
   */
  protected StringBuffer parentParts;
  protected String requestMethod;
  protected final static byte[] crlf = { '\r', '\n' };
  protected TransferWindow transfer;
  /**
   * Set once the response headers have been read; the watchdog stops the upload on its next tick
   * after that.
   */
  protected boolean running;
  /**
   * Copy-on-write: addListener replaces the vector instead of changing the one the notify loops
   * may be reading.
   */
  private Vector listeners;
  protected JComponent parentComponent;
  /**
   * Bytes of request body written so far, added to by writeString, copyStream and the file-part
   * writer; the watchdog passes it to the transfer window.
   */
  protected long bytesSent;
  /** bytes of the next file that the server already holds */
  protected long resumeOffset;
  protected String url;
  /**
   * Platform file-name map used to choose each part's Content-Type from the file name.
   */
  protected FileNameMap mimeTypes;
  protected Settings config;
  protected Timer progressTimer;
  /**
   * When true, upload names start from the absolute path and are trimmed by basePath and rootPath;
   * when false, only the bare file name is sent.
   */
  private boolean fullPath;
  private boolean translatePath;
  protected boolean encodePath;
  protected String extraHeader;
  private String rootPath;
  private String basePath;
  protected String parentPath;
  /**
   * The same separator must appear in the Content-Type header, before every part and in the
   * closing "--boundary--" line.
   */
  protected String boundary;
  protected Messages messages;
  protected Object response;
  UploadResult status;

  public UploadBase()
  {
    this.listeners = new Vector();
    this.parentComponent = null;
    this.bytesSent = 0L;
    this.bytesSinceTick = 0L;
    this.running = false;
    this.pending = false;
    this.url = "";
    this.fullPath = true;
    this.boundary = "---------------------------236946332215246208634955RD39";
    this.parentParts = new StringBuffer();

    this.userField = new JTextField();
    this.hostField = new JTextField();
    this.passwordField = new JPasswordField();
    this.authPanel = null;

    this.mimeTypes = URLConnection.getFileNameMap();
    this.messages = new Messages();
    // Ticks every 1000 ms, but only once an upload starts it.
    this.progressTimer = new Timer(1000, new UploadWatchdogListener(this));
    this.status = new UploadResult(this);
  }

  public final void addListener(UploadListener listener)
  {
    // A listener that is already registered is ignored, so it is never notified twice.
    Vector copy = this.listeners == null ? new Vector(2) : (Vector)this.listeners.clone();
    if (!copy.contains(listener))
    {
      copy.addElement(listener);
      this.listeners = copy;
    }
  }

  public void stop()
  {
    this.progressTimer.stop();
    this.transfer.setWindowVisible(false);
    this.running = false;
  }

  public final void notifyFinished(UploadResult result)
  {
    if (this.listeners != null) {
      // The count is read once, so a listener added during notification is not called this round.
      int i = this.listeners.size();
      for (int j = 0; j < i; j++)
        ((UploadListener)this.listeners.elementAt(j)).onUploadComplete(result);
    }
  }

  protected final void notifyCancelled(UploadResult result)
  {
    if (this.listeners != null) {
      int i = this.listeners.size();
      for (int j = 0; j < i; j++)
        ((UploadListener)this.listeners.elementAt(j)).onUploadCanceled(result);
    }
  }

  public final void setParentComponent(JComponent component)
  {
    this.parentComponent = component;
  }

  protected final void writeString(OutputStream out, String text)
    throws IOException
  {
    out.write(text.getBytes());
    out.write(crlf);

    // The count matches the bytes written; for example, "--X--" adds 5 + 2 = 7.
    this.bytesSent += text.getBytes().length + 2;
  }

  protected void setUrl(String url)
  {
    this.url = url;
  }

  public void upload(List files) {}

  public void configure(Settings settings)
  {
    this.config = settings;

    setUrl(settings.lookup("url"));

    // fullPath is true from the constructor; a full_path setting other than yes or 1 clears it.
    if (settings.lookup("full_path") != null && !settings.isFlagSet("full_path"))
      this.fullPath = false;
    else if (settings.isFlagSet("full_path"))
    {
      this.fullPath = true;

      // translate_path is read only when full_path is set; otherwise translatePath keeps its
      // earlier value, false at first.
      if (this.fullPath)
        this.translatePath = settings.isFlagSet("translate_path");
    }

    this.encodePath = settings.isFlagSet("encode_path");
    this.extraHeader = settings.lookup("extra_header");
  }

  protected void writeFile(File file, OutputStream out)
    throws IOException
  {
    if (!file.isDirectory())
    {
      this.transfer.begin(file, "");
      FileInputStream in = new FileInputStream(file);
      try
      {
        // A resumed upload sends only what follows the server's copy.
        in.skip(this.resumeOffset);
        // The offset is cleared so only the next file sent is resumed; later files start at byte
        // zero.
        this.resumeOffset = 0L;
        copyStream(in, out);
      }
      finally
      {
        in.close();
      }
      return;
    }
    // Reached only for a directory, which this base class does not expand.
    throw new IOException(Messages.getMessage("err.noDir"));
  }

  protected final void copyStream(InputStream in, OutputStream out)
    throws IOException
  {
    // Reads in 8 KB blocks until the end of the stream; a read may return less than a block.
    byte[] buffer = new byte[8192];
    int len;
    do
    {
      len = in.read(buffer, 0, 8192);

      // Checked after the read, so on a stopped transfer the block just read is dropped and the
      // parent's cursor is restored before leaving.
      if (!this.transfer.isRunning())
      {
        if (this.parentComponent != null) {
          this.parentComponent.setCursor(null);
        }
        break;
      }
      if (len != -1) {
        out.write(buffer, 0, len);

        // bytesSent keeps the total for the whole upload, while bytesSinceTick grows by the same
        // amount.
        this.bytesSent += len;
        this.bytesSinceTick += len;
      }

    }while (len != -1);
  }

  public final void showError(Exception exc)
  {
    // Stops the transfer window first, then prints the stack trace and shows the exception text in
    // a blocking error dialog.
    this.transfer.stop(false);
    exc.printStackTrace();
    JOptionPane.showMessageDialog(this.parentComponent, exc.toString(), Messages.getMessage("err.generic1"), JOptionPane.ERROR_MESSAGE);
  }

  public final void showMessage(String message)
  {
    this.transfer.stop(false);
    JOptionPane.showMessageDialog(this.parentComponent, message, Messages.getMessage("err.generic1"), JOptionPane.ERROR_MESSAGE);
  }

  public final void showUploadError(Exception exc)
  {
    this.transfer.stop(false);
    exc.printStackTrace();
    JOptionPane.showMessageDialog(this.parentComponent, exc.toString(), "File Upload Interrupted", JOptionPane.ERROR_MESSAGE);
  }

  public final void setTransfer(TransferWindow window)
  {
    if (this.transfer != null) {
      // Carries the byte total of the previous window over to the new one, so a window swap keeps
      // the planned upload size.
      window.setTotalBytes(this.transfer.getTotalBytes());
    }

    this.transfer = window;
  }

  public final void setRootPath(String rootPath)
  {
    this.rootPath = rootPath;
  }

  public final void setRequestMethod(String requestMethod)
  {
    this.requestMethod = requestMethod;
  }

  public final void setBasePath(String basePath)
  {
    this.basePath = basePath;
  }

  public final void addParentField(File file)
  {
    // A file with no parent, such as a root folder, uses its own absolute path.
    file = file.getAbsoluteFile();
    // For example, /home/u/docs/a.txt gives /home/u/docs.
    this.parentPath = (file.getParent() != null ? file.getParentFile().getAbsolutePath() : file.getAbsolutePath());

    if (this.translatePath) {
      this.parentPath = this.parentPath.replace('\\', '/');
    }

    this.parentParts.append("--" + this.boundary + new String(crlf));
    this.parentParts.append("Content-Disposition: form-data; name=\"userfile_parent\"");
    this.parentParts.append(new String(crlf));
    this.parentParts.append(new String(crlf));
    this.parentParts.append(this.parentPath);

    // The field value was already appended without the slash; only parentPath gains it, becoming
    // /home/u/docs/.
    if (!this.parentPath.endsWith("/"))
      this.parentPath += "/";
  }

  protected final String getUploadName(File file)
  {
    // With fullPath, basePath is cut before separators are translated and rootPath after, so
    // basePath must use the platform's separators and rootPath forward slashes when translating.
    String name = this.fullPath ? file.getAbsolutePath() : file.getName();

    if (this.fullPath)
    {
      // The base path is cut from the start of the name.
      if ((this.basePath != null) && name.startsWith(this.basePath)) {
        // For example, basePath "/data" turns "/data/pics/a.jpg" into "/pics/a.jpg"; a rootPath of
        // "/pics" then leaves "/a.jpg".
        name = name.substring(this.basePath.length());
      }
      if (this.translatePath) {
        name = name.replace('\\', '/');
      }
      if ((this.rootPath != null) && name.startsWith(this.rootPath)) {
        name = name.substring(this.rootPath.length());
      }

    }

    return name;
  }

  protected final void handleProxy(HttpConnection connection)
  {
    try
    {
      URL uploadUrl = connection.getUrl();
      URI uri = uploadUrl.toURI();

      // Asks the default ProxySelector which proxies apply to the upload URL.
      List proxies = ProxySelector.getDefault().select(uri);
      Iterator it = proxies.iterator();

      while (it.hasNext())
      {
        Proxy proxy = (Proxy)it.next();

        InetSocketAddress address = (InetSocketAddress)proxy.address();
        // Entries without a socket address, such as a direct connection, are skipped.
        if (address == null)
          continue;
        String proxyHost = address.getHostName();
        int proxyPort = address.getPort();

        String type = proxy.type().toString().toLowerCase();
        // Only HTTP proxies are probed; the first one found decides the result, since every path
        // below ends in a return.
        if (!type.equals("http")) {
          continue;
        }

        String method = connection.getMethod();

        // An empty request with the upload's method tells whether the proxy wants credentials
        // before the real body is sent.
        HttpConnection probe = new HttpConnection(uploadUrl.toString());
        probe.setMethod(method);
        // The proxy host and port are set on the HttpConnection class, not on the probe instance.
        HttpConnection.setProxyHost(proxyHost);
        HttpConnection.setProxyPort(proxyPort);
        probe.initRequest();
        probe.enableOutput();

        if (method.equals("POST")) {
          probe.addHeader("Content-length: 0");
        }
        probe.connect();

        String headers = probe.readResponseHeaders();

        // Any reply other than 407 Proxy Authentication Required ends the check with no
        // credentials.
        if ((headers == null) || (!probe.getStatusCode().equals("407")))
        {
          return;
        }
        String[] lines = headers.split("\n");
        for (int j = 0; j < lines.length; j++)
        {
          // Splits each line into header name and value; a line with no value, such as the status
          // line, is skipped.
          String[] header = lines[j].split(": ");

          if (header.length <= 1)
          {
            continue;
          }
          String[] scheme = header[1].split(" ");

          if (lines[j].toLowerCase().startsWith("proxy-authenticate"))
          {
            if (scheme[0].toLowerCase().equals("basic"))
            {
              // The text after realm= becomes the panel's message; a challenge without it ends in
              // the catch below.
              buildAuthPanel(false, header[1].split("realm=")[1]);

              BASE64Encoder encoder = new BASE64Encoder();

              int answer = JOptionPane.showConfirmDialog(this.parentComponent, this.authPanel, "Proxy Server Password Required", JOptionPane.OK_CANCEL_OPTION);

              // Cancel falls through to the next header line.
              if (answer == JOptionPane.OK_OPTION)
              {
                String credentials = this.userField.getText() + ":" + new String(this.passwordField.getPassword());

                // The trim drops the line ending that encodeBuffer appends to the Base64 text.
                String basicAuth = ("Basic " + encoder.encodeBuffer(credentials.getBytes())).trim();

                probe.setMethod(method);
                probe.initRequest();
                probe.enableOutput();

                if (method.equals("POST")) {
                  probe.addHeader("Content-length: 0");
                }
                probe.addHeader("Proxy-Authorization: " + basicAuth);
                HttpConnection.setExtraHeaders(null);
                probe.connect();

                // The credential header is kept class-wide only when the authenticated probe
                // returns a body.
                if (probe.readBody() != null) {
                  HttpConnection.setExtraHeaders("Proxy-Authorization: " + basicAuth);
                }
                return;
              }
            }
            else if ((lines[j].toLowerCase().startsWith("proxy-authenticate")) && (scheme[0].toLowerCase().equals("digest")))
            {
              DigestAuth digestAuth = new DigestAuth();

              // The value starts with the scheme, so the first pair's key is "Digest realm"; that
              // is why realm is matched with endsWith while nonce needs an exact key.
              String[] params = header[1].trim().split(",");

              for (int m = 0; m < params.length; m++)
              {
                String[] pair = params[m].trim().split("=", 2);

                if (pair.length <= 1)
                {
                  continue;
                }
                pair[1] = pair[1].replace("\"", "");

                if (pair[0].endsWith("realm")) {
                  digestAuth.realm = pair[1]; continue;
                }
                if (pair[0].equals("nonce")) {
                  digestAuth.nonce = pair[1];
                }
              }
              digestAuth.computeHa1();

              // hash of method and request path
              digestAuth.digest.update((method + ":" + uploadUrl.getPath()).getBytes());
              // HA2 is the hex digest of method and path, for example "POST:/upload.php"; the
              // reset clears the digest for computeResponse.
              digestAuth.ha2 = digestAuth.digestToHex();
              digestAuth.digest.reset();

              String digestResponse = digestAuth.computeResponse();

              String authorization = "Digest username=\"" + digestAuth.username + "\", realm=\"" + digestAuth.realm + "\", nonce=\"" + digestAuth.nonce + "\", uri=\"" + uploadUrl.getPath() + "\", qop=\"auth\"" + ", nc=" + digestAuth.nonceCount + ", cnonce=\"" + digestAuth.cnonce + "\", response=\"" + digestResponse + "\"";

              HttpConnection retry = new HttpConnection(connection.getUrl());
              retry.setMethod(method);

              retry.initRequest();
              retry.enableOutput();

              retry.addHeader("Proxy-Authorization: " + authorization);

              if (method.equals("POST"))
              {
                retry.addHeader("Content-length: 0");
              }
              HttpConnection.setExtraHeaders(null);
              retry.connect();
              retry.readResponseHeaders();

              // The Digest header is kept class-wide unless the proxy answers 407 again.
              if (!retry.getStatusCode().equals("407"))
              {
                HttpConnection.setExtraHeaders("Proxy-Authorization: " + authorization);
              }
              return;
            }
          }
        }
        return;
      }
    }
    catch (Exception exc) {
      // Any failure here is printed and swallowed, so the upload goes on without proxy
      // credentials.
      System.err.println("Proxy gave an error.");
      exc.printStackTrace();
    }
  }

  public final void buildAuthPanel(boolean forFtp, String message)
  {
    // The panel is built only on the first call; later calls keep the first message and layout,
    // and the fields keep whatever was typed.
    if (this.authPanel == null)
    {
      this.authPanel = new JPanel();

      this.userField.setMinimumSize(new Dimension(120, 20));
      this.userField.setPreferredSize(new Dimension(120, 25));

      this.hostField.setMinimumSize(new Dimension(120, 20));
      this.hostField.setPreferredSize(new Dimension(120, 25));

      this.passwordField.setMinimumSize(new Dimension(120, 20));
      this.passwordField.setPreferredSize(new Dimension(120, 25));

      this.authPanel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(2, 2, 2, 2);
      // labels line up on the right
      constraints.anchor = GridBagConstraints.EAST;
      constraints.gridx = 0;
      constraints.gridy = 0;

      JLabel label = null;

      if (forFtp) {
        this.authPanel.add(new JLabel("Destination ftp://"), constraints);
        constraints.gridx += 1;
        this.authPanel.add(this.hostField, constraints);
        constraints.gridx = 0;
        constraints.gridy += 1;
      } else {
        // The challenge message spans both columns above the username and password rows.
        constraints.gridwidth = 2;
        label = new JLabel(message);
        this.authPanel.add(label, constraints);
        constraints.gridx = 0;
        constraints.gridy += 1;
      }

      constraints.gridwidth = 1;
      this.authPanel.add(new JLabel("Username "), constraints);
      constraints.gridx += 1;
      this.authPanel.add(this.userField, constraints);
      constraints.gridx = 0;
      constraints.gridy += 1;
      this.authPanel.add(new JLabel("Password "), constraints);
      constraints.gridx += 1;
      this.authPanel.add(this.passwordField, constraints);
    }
  }
}
