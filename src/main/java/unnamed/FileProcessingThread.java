/*
 * Handles one drop on its own thread. It resets the owner's counters and applies the allow_types
 * list. It then enforces the single-file or num_files cap. It may replace the list through an
 * image, gzip or zip filter that is loaded by class name. It counts and size-checks the result,
 * then opens a transfer monitor and hands the list to an uploader. It writes UploadHandler fields
 * that countFile and isOverLimit read: fileCount, totalBytes, rejected, finished, fileFilter and
 * maxFileBytes. A failed check shows a message and ends the run before any upload starts.
 */
package unnamed;

import java.awt.Cursor;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

final class FileProcessingThread extends Thread
{
  private List files;
  private UploadHandler owner;

  FileProcessingThread(UploadHandler owner, List files)
  {
    super();

    this.owner = owner;
    this.files = files;
  }

  @Override
  public final void run()
  {
    owner.fileCount = 0;
    String type;

    // Only these six mode codes apply allow_types. A comma list such as "jpg,png" becomes {"jpg",
    // "png"}.
    if(owner.uploadMode == 110 || owner.uploadMode == 102 || owner.uploadMode == 2
      || owner.uploadMode == 1 || owner.uploadMode == 106 || owner.uploadMode == 104)
    {
      if ( (type = owner.getSetting("allow_types")) != null && !type.equals(""))
        FileFilter.setAllowedTypes(type.split(","));
    }

    // the filters below may replace this list; the dropped list stays as it is
    List fileList = files;

    owner.scrollPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    owner.totalBytes = 0;
    owner.rejected = false;

    if(owner.settings != null)
    {
      // "bachelor" mode accepts a single file; otherwise num_files caps the count
      if(owner.settings.isFlagSet("bachelor") &&
        (owner.finished || fileList.size() > 1 || (fileList.size() == 1 && ((File) fileList.get(0)).isDirectory())))
        {
          String message = owner.getSetting("angry_bachelor");
          if(message == null)
            message = "Please select just one file.";
          owner.showError(message);
          return;
        }
        else
        {
          try
          {
            int numFiles;
            // A missing or non-numeric num_files makes parseInt throw, and the empty catch then
            // means no cap. With num_files "3" and 5 files, the message is "Please select just 3
            // files.".
            if( (numFiles = Integer.parseInt(owner.getSetting("num_files"))) < fileList.size() )
            {
              String angryGroupie = "Please select just " + numFiles + " files.";
              owner.showError(angryGroupie);
              return;
            }

          }
          catch(Exception exc)
          {}
        }

      // scale or watermark images if requested
      if((owner.uploadMode == 110 || owner.uploadMode == 102 || owner.uploadMode == 2
        || owner.uploadMode == 106 || owner.uploadMode == 1)
        && (owner.settings.isFlagSet("scale_images") || (owner.settings.lookup("watermark") != null)))
      {
        try
        {
          // The value is stored before configure, so the resizer reads it as it is set up.
          owner.settings.setValue("watermark.noresize", owner.settings.isFlagSet("scale_images") ? "0" : "1");

          // If loading or processing throws, the exception is printed and fileList stays as
          // dropped.
          owner.fileFilter = (FileFilter) Class.forName("unnamed.ImageResizer").newInstance();
          owner.fileFilter.setParentComponent(owner.scrollPane);
          owner.fileFilter.configure(owner.settings);
          fileList = owner.fileFilter.process(fileList);
          // A null result from process marks the whole drop rejected. The count below then
          // iterates an empty list.
          owner.rejected = fileList == null;
        }
        catch(Exception exc)
        {
          exc.printStackTrace();
        }
      }
      else if(owner.settings.isFlagSet("gzip") && (owner.uploadMode == 110
        || owner.uploadMode == 1 || owner.uploadMode == 2))
      {
        try
        {
          owner.fileFilter = (FileFilter) Class.forName("unnamed.GzipCompressor").newInstance();
          owner.fileFilter.configure(owner.settings);
          owner.fileFilter.setParentComponent(owner.scrollPane);
          fileList = owner.fileFilter.process(fileList);
          owner.rejected = fileList == null;
        }
        catch(Exception exc)
        {
          exc.printStackTrace();
        }
      }
      else if(owner.settings.isFlagSet("zip"))
      {
        try
        {
          owner.fileFilter = (FileFilter) Class.forName("unnamed.ZipArchiver").newInstance();
          owner.fileFilter.configure(owner.settings);
          owner.fileFilter.setParentComponent(owner.scrollPane);
          fileList = owner.fileFilter.process(fileList);
          owner.rejected = fileList == null;
        }
        catch(Exception exc)
        {
          exc.printStackTrace();
        }
      }

      // max_file is given in kilobytes, and the shift by 10 multiplies it by 1024: "200" gives
      // 204800 bytes. Without the setting it is 0, which countFile treats as no limit. It is set
      // here so that it is in place before counting.
      owner.maxFileBytes = owner.getSetting("max_file") != null ? Long.parseLong(owner.getSetting("max_file")) << 10 : 0;
    }

    //first count all files; a rejected drop has none
    Iterator fileIterator = (fileList != null ? fileList : Collections.EMPTY_LIST).iterator();
    while(fileIterator.hasNext())
      owner.countFile( (File) fileIterator.next());

    //check if limit is exceeded
    if(owner.isOverLimit())
    {
      owner.reportSizeExceeded();
      return;
    }

    // The size limit is checked first, so an oversized drop reports the size error even when it is
    // also rejected.
    if(owner.rejected)
    {
      String customMessage = owner.getSetting("reject_message");
      owner.showError(customMessage == null ? Messages.getMessage("mess.reject") : customMessage);
      return;
    }

    // No accepted bytes means nothing to send, for example a drop of only filtered-out files.
    if(owner.totalBytes == 0)
    {
      JOptionPane.showMessageDialog(owner.scrollPane, Messages.getMessage("err.generic2"));
      return;
    }

    //now upload
    UploadBase uploader;
    TransferWindow transfer;

    transfer = owner.createMonitor();
    transfer.setWindowVisible(true);

    // now go for the uploader
    uploader = owner.createUploader();

    if(uploader == null)
    {
      transfer.setWindowVisible(false);
      System.out.println("invalid protocol");
      return;
    }

    // Set only once an uploader exists. It makes bachelor mode and an embedded monitor refuse
    // later drops.
    owner.finished = true;

    transfer.setTotalFiles(owner.fileCount);
    // the parent field comes from the first file of the original drop
    uploader.addParentField( (File) files.get(0));
    uploader.setTransfer(transfer);

    // The uploader gets the filter's base path to match the list the filter may have replaced.
    if(owner.fileFilter != null)
      uploader.setBasePath(owner.fileFilter.getBasePath());

    // The page's text fields are stored in settings just before the upload begins.
    if(owner.settings != null)
      owner.settings.setValue("textFields", owner.textFields);
    uploader.upload(fileList);
  }
}
