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

  /**
   * Fields read by UploadWatchdogListener are package-private or protected so it can reach them
   * directly.
   */
  boolean pending;
  long bytesSinceTick;
  protected StringBuffer parentParts;
  protected String requestMethod;
  protected final static byte[] crlf = { '\r', '\n' };
  protected TransferWindow transfer;
  protected boolean running;
  private Vector listeners;
  protected JComponent parentComponent;
  protected long bytesSent;
  /** bytes of the next file that the server already holds */
  protected long resumeOffset;
  protected String url;
  protected FileNameMap mimeTypes;
  protected Settings config;
  protected Timer progressTimer;
  private boolean fullPath;
  private boolean translatePath;
  protected boolean encodePath;
  protected String extraHeader;
  private String rootPath;
  private String basePath;
  protected String parentPath;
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
    // Fixed multipart boundary used for every part and for the closing marker.
    this.boundary = "---------------------------236946332215246208634955RD39";
    this.parentParts = new StringBuffer();

    this.userField = new JTextField();
    this.hostField = new JTextField();
    this.passwordField = new JPasswordField();
    this.authPanel = null;

    this.mimeTypes = URLConnection.getFileNameMap();
    this.messages = new Messages();
    // Fires once per second to push bytesSent to the transfer window.
    this.progressTimer = new Timer(1000, new UploadWatchdogListener(this));
    this.status = new UploadResult(this);
  }

  public final void addListener(UploadListener paramUploadListener)
  {
    // Copy on write: notify loops read a stable Vector while listeners are being added, and a
    // listener is never added twice.
    Vector localVector = this.listeners == null ? new Vector(2) : (Vector)this.listeners.clone();
    if (!localVector.contains(paramUploadListener))
    {
      localVector.addElement(paramUploadListener);
      this.listeners = localVector;
    }
  }

  public void stop()
  {
    this.progressTimer.stop();
    this.transfer.setWindowVisible(false);
    this.running = false;
  }

  public final void notifyFinished(UploadResult paramUploadSummary)
  {
    if (this.listeners != null) {
      int i = this.listeners.size();
      for (int j = 0; j < i; j++)
        ((UploadListener)this.listeners.elementAt(j)).onUploadComplete(paramUploadSummary);
    }
  }

  protected final void notifyCancelled(UploadResult paramUploadSummary)
  {
    if (this.listeners != null) {
      int i = this.listeners.size();
      for (int j = 0; j < i; j++)
        ((UploadListener)this.listeners.elementAt(j)).onUploadCanceled(paramUploadSummary);
    }
  }

  public final void setParentComponent(JComponent paramJComponent)
  {
    this.parentComponent = paramJComponent;
  }

  protected final void writeString(OutputStream paramOutputStream, String paramString)
    throws IOException
  {
    paramOutputStream.write(paramString.getBytes());
    paramOutputStream.write(crlf);

    // Count the bytes with the CRLF included so bytesSent matches what was written.
    this.bytesSent += paramString.getBytes().length + 2;
  }

  protected void setUrl(String paramString)
  {
    this.url = paramString;
  }

  public void upload(List paramList) {}

  public void configure(Settings paramSettings)
  {
    this.config = paramSettings;

    setUrl(paramSettings.lookup("url"));

    // fullPath is true from the constructor; a full_path setting other than yes or 1 clears it.
    if (paramSettings.lookup("full_path") != null && !paramSettings.isFlagSet("full_path"))
      this.fullPath = false;
    else if (paramSettings.isFlagSet("full_path"))
    {
      this.fullPath = true;

      // Always true at this point, so translate_path is read whenever full_path is set.
      if (this.fullPath)
        this.translatePath = paramSettings.isFlagSet("translate_path");
    }

    this.encodePath = paramSettings.isFlagSet("encode_path");
    this.extraHeader = paramSettings.lookup("extra_header");
  }

  protected void writeFile(File paramFile, OutputStream paramOutputStream)
    throws IOException
  {
    if (!paramFile.isDirectory())
    {
      this.transfer.begin(paramFile, "");
      FileInputStream localFileInputStream = new FileInputStream(paramFile);
      try
      {
        // A resumed upload sends only what follows the server's copy.
        localFileInputStream.skip(this.resumeOffset);
        this.resumeOffset = 0L;
        copyStream(localFileInputStream, paramOutputStream);
      }
      finally
      {
        localFileInputStream.close();
      }
      return;
    }
    throw new IOException(Messages.getMessage("err.noDir"));
  }

  protected final void copyStream(InputStream paramInputStream, OutputStream paramOutputStream)
    throws IOException
  {
    // Reads in 8 KB blocks until the end of the stream; a read may return less than a block.
    byte[] arrayOfByte = new byte[8192];
    int i;
    do
    {
      i = paramInputStream.read(arrayOfByte, 0, 8192);

      // The running state is checked after each read; a stopped transfer drops the block just read
      // and resets the cursor.
      if (!this.transfer.isRunning())
      {
        if (this.parentComponent != null) {
          this.parentComponent.setCursor(null);
        }
        break;
      }
      if (i != -1) {
        paramOutputStream.write(arrayOfByte, 0, i);

        this.bytesSent += i;
        this.bytesSinceTick += i;
      }

    }while (i != -1);
  }

  public final void showError(Exception paramException)
  {
    this.transfer.stop(false);
    paramException.printStackTrace();
    JOptionPane.showMessageDialog(this.parentComponent, paramException.toString(), Messages.getMessage("err.generic1"), 0);
  }

  public final void showMessage(String paramString)
  {
    this.transfer.stop(false);
    JOptionPane.showMessageDialog(this.parentComponent, paramString, Messages.getMessage("err.generic1"), 0);
  }

  public final void showUploadError(Exception paramException)
  {
    this.transfer.stop(false);
    paramException.printStackTrace();
    JOptionPane.showMessageDialog(this.parentComponent, paramException.toString(), "File Upload Interrupted", 0);
  }

  public final void setTransfer(TransferWindow paramTransferWindow)
  {
    if (this.transfer != null) {
      // Carry the byte total over so swapping windows does not lose the size computed so far.
      paramTransferWindow.setTotalBytes(this.transfer.getTotalBytes());
    }

    this.transfer = paramTransferWindow;
  }

  public final void setRootPath(String paramString)
  {
    this.rootPath = paramString;
  }

  public final void setRequestMethod(String paramString)
  {
    this.requestMethod = paramString;
  }

  public final void setBasePath(String paramString)
  {
    this.basePath = paramString;
  }

  public final void addParentField(File paramFile)
  {
    // A file with no parent, such as a root folder, uses its own absolute path.
    paramFile = paramFile.getAbsoluteFile();
    this.parentPath = (paramFile.getParent() != null ? paramFile.getParentFile().getAbsolutePath() : paramFile.getAbsolutePath());

    if (this.translatePath) {
      this.parentPath = this.parentPath.replace('\\', '/');
    }

    this.parentParts.append("--" + this.boundary + new String(crlf));
    this.parentParts.append("Content-Disposition: form-data; name=\"userfile_parent\"");
    this.parentParts.append(new String(crlf));
    this.parentParts.append(new String(crlf));
    this.parentParts.append(this.parentPath);

    // The trailing slash is added only to parentPath, after the field text was appended, so the
    // posted value has no slash.
    if (!this.parentPath.endsWith("/"))
      this.parentPath += "/";
  }

  protected final String getUploadName(File paramFile)
  {
    String str = this.fullPath ? paramFile.getAbsolutePath() : paramFile.getName();

    if (this.fullPath)
    {
      // The base path is cut from the start of the name.
      if ((this.basePath != null) && str.startsWith(this.basePath)) {
        str = str.substring(this.basePath.length());
      }
      if (this.translatePath) {
        str = str.replace('\\', '/');
      }
      // rootPath is stripped after slashes are translated, so it is compared in forward-slash form
      // when translatePath is set.
      if ((this.rootPath != null) && str.startsWith(this.rootPath)) {
        str = str.substring(this.rootPath.length());
      }

    }

    return str;
  }

  protected final void handleProxy(HttpConnection paramHttpConnection)
  {
    try
    {
      URL localURL = paramHttpConnection.getUrl();
      URI localURI = localURL.toURI();

      // Only the first HTTP proxy with an address is probed; the outer return ends the loop after
      // one attempt.
      List localList = ProxySelector.getDefault().select(localURI);
      Iterator localIterator = localList.iterator();

      while (localIterator.hasNext())
      {
        Proxy localProxy = (Proxy)localIterator.next();

        InetSocketAddress localInetSocketAddress = (InetSocketAddress)localProxy.address();
        if (localInetSocketAddress == null)
          continue;
        String proxyHost = localInetSocketAddress.getHostName();
        int i = localInetSocketAddress.getPort();

        String str1 = localProxy.type().toString().toLowerCase();
        if (!str1.equals("http")) {
          continue;
        }

        String method = paramHttpConnection.getMethod();

        // The probe sends an empty request so a 407 challenge can be read without sending any
        // upload data.
        HttpConnection probe = new HttpConnection(localURL.toString());
        probe.setMethod(method);
        HttpConnection.setProxyHost(proxyHost);
        HttpConnection.setProxyPort(i);
        probe.initRequest();
        probe.enableOutput();

        // A POST with no body still needs an explicit zero length.
        if (method.equals("POST")) {
          probe.addHeader("Content-length: 0");
        }
        probe.connect();

        String headers = probe.readResponseHeaders();

        // Any response other than 407 means no proxy credentials are needed.
        if ((headers == null) || (!probe.getStatusCode().equals("407")))
        {
          return;
        }
        String[] lines = headers.split("\n");
        for (int j = 0; j < lines.length; j++)
        {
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
              // The realm text after "realm=" becomes the label of the credentials dialog.
              buildAuthPanel(false, header[1].split("realm=")[1]);

              BASE64Encoder encoder = new BASE64Encoder();

              int k = JOptionPane.showConfirmDialog(this.parentComponent, this.authPanel, "Proxy Server Password Required", 2);

              // 0 is the OK option of the OK/Cancel dialog; Cancel falls through to the next
              // header line.
              if (k == 0)
              {
                String credentials = this.userField.getText() + ":" + new String(this.passwordField.getPassword());

                // encodeBuffer may add line breaks, so the header value is trimmed.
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

                // The credentials are stored for later connections only if the retry got a
                // response.
                if (probe.readBody() != null) {
                  HttpConnection.setExtraHeaders("Proxy-Authorization: " + basicAuth);
                }
                return;
              }
            }
            else if ((lines[j].toLowerCase().startsWith("proxy-authenticate")) && (scheme[0].toLowerCase().equals("digest")))
            {
              DigestAuth localDigestAuth = new DigestAuth();

              // Splits the challenge on commas, so a quoted value that holds a comma is split
              // apart.
              String[] params = header[1].trim().split(",");

              for (int m = 0; m < params.length; m++)
              {
                String[] pair = params[m].trim().split("=", 2);

                if (pair.length <= 1)
                {
                  continue;
                }
                // Only realm and nonce are taken from the challenge; other parameters are ignored.
                pair[1] = pair[1].replace("\"", "");

                if (pair[0].endsWith("realm")) {
                  localDigestAuth.realm = pair[1]; continue;
                }
                if (pair[0].equals("nonce")) {
                  localDigestAuth.nonce = pair[1];
                }
              }
              localDigestAuth.computeHa1();

              // hash of method and request path
              localDigestAuth.digest.update((method + ":" + localURL.getPath()).getBytes());
              localDigestAuth.ha2 = localDigestAuth.digestToHex();
              localDigestAuth.digest.reset();

              String str4 = localDigestAuth.computeResponse();

              String str = "Digest username=\"" + localDigestAuth.username + "\", realm=\"" + localDigestAuth.realm + "\", nonce=\"" + localDigestAuth.nonce + "\", uri=\"" + localURL.getPath() + "\", qop=\"auth\"" + ", nc=" + localDigestAuth.nonceCount + ", cnonce=\"" + localDigestAuth.cnonce + "\", response=\"" + str4 + "\"";

              HttpConnection localHttpConnection = new HttpConnection(paramHttpConnection.getUrl());
              localHttpConnection.setMethod(method);

              localHttpConnection.initRequest();
              localHttpConnection.enableOutput();

              localHttpConnection.addHeader("Proxy-Authorization: " + str);

              if (method.equals("POST"))
              {
                localHttpConnection.addHeader("Content-length: 0");
              }
              HttpConnection.setExtraHeaders(null);
              localHttpConnection.connect();
              localHttpConnection.readResponseHeaders();

              // Later connections reuse the digest header only if the proxy accepted it.
              if (!localHttpConnection.getStatusCode().equals("407"))
              {
                HttpConnection.setExtraHeaders("Proxy-Authorization: " + str);
              }
              return;
            }
          }
        }
        return;
      }
    }
    catch (Exception localException) {
      System.err.println("Proxy gave an error.");
      localException.printStackTrace();
    }
  }

  public final void buildAuthPanel(boolean paramBoolean, String paramString)
  {
    // The panel is built once; later calls keep the first layout and label and ignore the
    // arguments.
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
      GridBagConstraints localGridBagConstraints = new GridBagConstraints();
      localGridBagConstraints.insets = new Insets(2, 2, 2, 2);
      // 13 is GridBagConstraints.EAST, so labels line up on the right.
      localGridBagConstraints.anchor = 13;
      localGridBagConstraints.gridx = 0;
      localGridBagConstraints.gridy = 0;

      JLabel localJLabel = null;

      // true lays out an FTP host row; false shows the message text across both columns.
      if (paramBoolean) {
        this.authPanel.add(new JLabel("Destination ftp://"), localGridBagConstraints);
        localGridBagConstraints.gridx += 1;
        this.authPanel.add(this.hostField, localGridBagConstraints);
        localGridBagConstraints.gridx = 0;
        localGridBagConstraints.gridy += 1;
      } else {
        localGridBagConstraints.gridwidth = 2;
        localJLabel = new JLabel(paramString);
        this.authPanel.add(localJLabel, localGridBagConstraints);
        localGridBagConstraints.gridx = 0;
        localGridBagConstraints.gridy += 1;
      }

      localGridBagConstraints.gridwidth = 1;
      this.authPanel.add(new JLabel("Username "), localGridBagConstraints);
      localGridBagConstraints.gridx += 1;
      this.authPanel.add(this.userField, localGridBagConstraints);
      localGridBagConstraints.gridx = 0;
      localGridBagConstraints.gridy += 1;
      this.authPanel.add(new JLabel("Password "), localGridBagConstraints);
      localGridBagConstraints.gridx += 1;
      this.authPanel.add(this.passwordField, localGridBagConstraints);
    }
  }
}
