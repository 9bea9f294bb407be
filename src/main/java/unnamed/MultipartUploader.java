package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * MultipartUploader does multi-part file uploading.
 */
public class MultipartUploader extends UploadBase
{

  // the POST connection
  HttpConnection connection;
  /**
   * Numbers the userfile[] form fields; it keeps counting across recursive calls for
   * subdirectories.
   */
  int fileIndex = 0;

  /**
   * Header blocks, one per allowed file, in the order buildFileParts visited the files;
   * writeFileParts must walk the files in that same order.
   */
  protected List parts = new ArrayList();
  /**
   * Next entry of parts to write; it moves forward only when a file part is written.
   */
  private int partIndex = 0;
  private StringBuffer textParts = new StringBuffer();

  /**
   * Run through the file list and add form data for each file.
   * @param files Array of File objects.
   */
  protected final void buildFileParts(Object[] files)
  {
    try
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // A folder that cannot be listed gives null and adds nothing.
      for(int i = 0; files != null && i < files.length; i++)
      {
        File fileUpload = (File)files[i];

        // list files in a directory
        if(fileUpload.isDirectory())
        {
          // Directory contents become parts as well, numbered after the files already added.
          buildFileParts(fileUpload.listFiles());
          continue;
        }

        // screen for filetypes
        if(!FileFilter.accepts(fileUpload)) continue;

        String uploadName = getUploadName(fileUpload);

        // encode file name
        if (encodePath)
          uploadName = URLEncoder.encode(uploadName, "UTF-8");

        // content-disposition parameters
        String dispo = "name=\"userfile[" + fileIndex + "]\"; "
          + "filename=\"" + uploadName + "\"";

        // Each part header is cached without its file body so contentLength can add up the request
        // size before anything is sent.
        os.write(("--" + this.boundary).getBytes());
        os.write(crlf);

        // write bodyheader part
        os.write("Content-Disposition: form-data; ".getBytes());
        os.write(dispo.getBytes());
        os.write(crlf);
        os.write("Content-Type: ".getBytes());
        String ct = mimeTypes.getContentTypeFor(fileUpload.getName());
        if(ct != null) os.write(ct.getBytes());
        else os.write("application/octet-stream".getBytes());
        os.write(crlf);
        os.write(("Content-Length: " + fileUpload.length()).getBytes());
        os.write(crlf);

        // Take a copy of the header bytes, then clear the buffer for the next file.
        this.parts.add(os.toByteArray());
        os.reset();

        fileIndex++;
      }
    }catch(IOException e){ return; }

  }

  /**
   * Calculate the HTTP stream length
   * @return HTTP post size
   */
  private int contentLength()
  {
    // Counts every cached header plus 4 for the two CRLFs written around its body; the file bodies
    // themselves are already in the transfer total.
    int length = 0;
    // calculate the size of the entire HTTP POST
    for(int i = 0; i < this.parts.size(); i++)
      length += ((byte[])this.parts.get(i)).length + 4;

    // add the ending boundary part
    String bound = "--" + this.boundary + "--";
    // The closing boundary is written with writeString, which appends one CRLF, hence the extra 2.
    length += bound.getBytes().length + 2;

    return length;
  }

  /**
   * Execute a HTTP POST with all the form data.
   *
   * @param files Files for upload
   */
  public void upload(List files)
  {
    // Nothing to send; report failure to listeners and skip opening a connection.
    if(transfer.getTotalBytes() == 0)
    {
      status.code = -1;
      showMessage(Messages.getMessage("err.zero"));
      notifyFinished(status); // update listeners
      return;
    }
    progressTimer.start();
    buildFileParts(files.toArray());

    try
    {
      if(url.startsWith("https"))
        connection = new HttpsConnection(url);
      else
        connection = new HttpConnection(url);

      // Proxy handling may ask for credentials and store a proxy authorization before the real
      // request is built.
      handleProxy(connection);

      // define custom HTTP method
      connection.setCustomMethod(this.requestMethod);
      connection.initRequest();
      connection.enableOutput();

      // add MIME boundary
      connection.addHeader("Content-Type: multipart/form-data; boundary="
                 + this.boundary);

      // add browser User-Agent
      connection.addHeader("User-Agent: " + config.lookup("UA"));

      // add text fields before calculating content-length
      addTextFields();

      // update transfer with the stream length: the CRLFs after the parent field and the closing
      // boundary, and one after the text fields when there are any
      long total = transfer.getTotalBytes() + contentLength()
                        + parentParts.length() + textParts.length()
                        + (textParts.length() != 0 ? 6 : 4);
      // From here on the total covers headers and text parts too, so progress is measured against
      // the full body size.
      transfer.setTotalBytes(total);

      // the content-length is now known
      connection.addHeader("Content-Length: " + Long.toString(total));

      if (extraHeader != null)
        // tag all HTTP requests with this string
        connection.addHeader(extraHeader);

      // open connection
      connection.connect();

      // get underlying output stream
      OutputStream out = connection.getOutputStream();

      // write cached text parts
      writeString(out, parentParts.toString());
      // Text fields follow the parent field; when both sections are empty, writeString still
      // writes one CRLF.
      if(textParts != null && textParts.length() != 0)
         writeString(out, textParts.toString());

      // write file form parts
      writeFileParts(files.toArray(), out);

      // A cancelled transfer writes no closing boundary and reads no response.
      if(!transfer.isCancelled())
      {
        // write trailing multipart string
        writeString(out, "--" + this.boundary + "--");
        out.write(crlf);
        out.flush();
        connection.readResponseHeaders();

        this.running = true;

        // get response body
        this.response = connection.readBody();
        status.message = (String)this.response;

      }
    } catch(SocketException socketErr) {
      showUploadError(socketErr);
      status.code = -1;
    } catch(IOException ex) {
      status.message = null;
      status.code = -1;
      showError(ex);
    }
    // A cancelled transfer reports code 0, a failed one keeps the -1 set by the error handlers
    // above, and anything else reports 1.
    if(transfer.isCancelled())
    {
      status.code = 0;
      notifyCancelled(status);
    } else {
      if(status.code != -1)
        status.code = 1;
      notifyFinished(status);
    }
  }

  /**
   * Write the parts of an array of files.
   *
   * @param files An array of files
   * @param os Stream to write the parts to.
   */
  public void writeFileParts(Object[] files, OutputStream os)
    throws IOException
  {
    for(int i = 0; files != null && i < files.length && transfer.isRunning(); i++)
    {

      File file = (File)files[i];

      // Here a directory goes to writeFile, which throws in this class; RecursiveUploader
      // overrides it to write the directory's files.
      if(file.isDirectory()) writeFile(file, os);
      else
      {
        // Uses the same filter as buildFileParts so partIndex stays in step with the cached
        // headers.
        if(FileFilter.accepts(file))
        {
          os.write((byte[])parts.get(this.partIndex));
          os.write(crlf);

          writeFile(file, os);
          os.write(crlf);

          // update counters
          this.bytesSent += ((byte[])parts.get(this.partIndex++)).length + 4;
        }
      }
    }
  }

  /**
   * Append text form fields to the HTTP post.
   */
  private void addTextFields()
  {
    Hashtable fields = (Hashtable) config.properties.get("textFields");
    if(fields == null) return;

    // wait briefly when the queue option is set and there are no fields yet
    String delay = config.lookup("queue");
    // When the queue option is set and there are no fields yet, wait 150 ms once and check again.
    if (fields.isEmpty() && delay != null
        && (delay.equals("yes") || delay.equals("1"))) {
      try { Thread.sleep(150l); } catch(Exception ex) { ex.printStackTrace(); }
    }
    
    String key;
    if (fields.isEmpty()) return;
    // print all text fields and their respective values into the stream
    for (Enumeration k = fields.keys(); k.hasMoreElements();){
      key = (String)k.nextElement();
      this.textParts.append("--" + this.boundary + (new String(crlf)));
      this.textParts.append("Content-Disposition: form-data; name=\"" + key + "\"");
      this.textParts.append(new String(crlf));
      this.textParts.append(new String(crlf));
      this.textParts.append((String)fields.get(key));
      // No CRLF after the last value, because writeString adds one when the whole buffer is sent.
      if (k.hasMoreElements())
        this.textParts.append(new String(crlf));
    }
  }
}
