/*
 * Makes writing a directory send the parts of each file it lists in turn, so nested folders upload
 * recursively.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class RecursiveUploader extends MultipartUploader
{
  protected final void writeFile(File file, OutputStream out)
    throws IOException
  {
    if (file.isDirectory())
      writeFileParts(file.listFiles(), out);
    else
      super.writeFile(file, out);
  }
}
