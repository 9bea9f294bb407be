package unnamed;

import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Drop target that collects files, checks the size limit and starts uploads,
 * showing the result in an editor pane.
 */
public class UploadPanel extends DropTarget 
implements UploadListener
{
  // status state flags
  /**
   * Flag reset whenever an upload result arrives
   */
  protected  boolean finished = false;
  
  /**
   * The status message of the last upload, possibly HTML. It is shown in the
   * editor pane.
   */
  protected  String status;
  
  /**
   * The response code of the last upload
   */
  protected  int responseCode;
  
  /**
   * The server url being used for the current upload
   */
  private String url;
  
  /**
   * The path passed to the uploader
   */
  private String path;
  
  /**
   * The uploading mode, signifying whether it is a single file, multiupload
   * or single html (post/put)
   */
  protected int uploadMode = 0;
  
  /**
   * The configuration settings for the current upload
   */
  protected Settings settings;
  
  /**
   * The component displaying upload status
   */
  protected  JEditorPane editorPane;
  
  /**
   * The scroll pane holding the editor pane
   */
  protected  JScrollPane scrollPane = new JScrollPane();
  
  /**
   * The total bytes of content scheduled for upload. This is modified before
   * starting the upload
   */
  protected  long totalBytes = 0;
  
  /**
   * The largest size a single file may have, in bytes; 0 means no limit
   */
  protected long maxFileBytes = 0;
  
  /**
   * A handler for managing hyperlinks in the html status page
   */
  protected  HyperlinkHandler hyperlinkHandler;
  
  /**
   * Button for the popup with paste command
   */
  protected JMenuItem pasteItem = new JMenuItem();
  
  /**
   * Listener for paste action
   */
  protected  ActionListener pasteListener = new PasteAction(this)
  ;
  /**
   * The mouse listener for popups
   */
  protected MouseListener mouseListener;
  
  /**
   * Message subsystem for internationalization
   */
  protected Messages messages = new Messages();
  
  /**
   * Create a new UploadPanel engine
   */
  public UploadPanel()
  {
    super();
    editorPane = new UploadEditorPane(this);
    // The pane shares this drop target, so files dropped on the status area reach drop().
    editorPane.setDropTarget(this);
    editorPane.setDragEnabled(true);
    editorPane.setMargin(new Insets(0, 0, 0, 0));
    editorPane.setEditable(false);
    editorPane.setContentType("text/html");
    this.scrollPane.getViewport().add(editorPane);
    this.scrollPane.setBorder(null);
    this.scrollPane.repaint();
    
    this.setComponent(editorPane);
    pasteItem.addActionListener(pasteListener);
    pasteItem.setText(Messages.getMessage("paste")); //$NON-NLS-1$
  }
  
  /**
   * A popop menu shared with the applet to paste text from the transferable
   * @param pop
   */
  public void addPasteMenuItem(JPopupMenu pop)
  {
    pop.add(pasteItem);
  }
  
  /**
   * When an upload completes or is canceled show the result information
   * on the panel
   */
  protected void showUploadResult()
  {
    // show canceled message somewhere
    editorPane.setVisible(false);
    editorPane.setText(status);
    editorPane.setVisible(true);
    scrollPane.setCursor(null);
    
    // if the monitor is embedded, put the editor back in now
    if (settings.isFlagSet("embed_monitor") || settings.isFlagSet("monitor.embed"))
    {
      scrollPane.getViewport().removeAll();
      scrollPane.getViewport().add(editorPane);        
      scrollPane.revalidate();
    }
    scrollPane.repaint();
    
    if (hyperlinkHandler != null
        && hyperlinkHandler.getBrowseButton() != null)
    {
      hyperlinkHandler.getBrowseButton().setEnabled(true);
    }
  }
  
  /* (non-Javadoc)
   * @see UploadListener#onUploadComplete(UploadResult)
   */
  @Override
  public void onUploadComplete(UploadResult result)
  {
    // A null message means the upload failed with no server reply. The code -1 marks this, and the
    // content type is left as it was because the fallback text is plain.
    finished = false;
    status = result.message;
    responseCode = result.code;
    if (status == null)
    {
      responseCode = -1;
      status = "An error occurred while uploading, some files may have been transferred"; //$NON-NLS-1$
    }
    else
    {
      editorPane.setContentType(result.contentType);
    }
    
    // The pane is updated on the event thread. The status and code fields must be set before this
    // is queued.
    SwingUtilities.invokeLater(new ResultUpdater(this));
    
    String script = this.getSetting("jsnotify");
    if (script != null)
    {
      // Page script is notified only in modes 1 and 2, and only when jsnotify is set. If the
      // JSObject bridge fails, it falls back to a javascript: URL through the applet context, and
      // any failure of that is ignored.
      if (hyperlinkHandler != null 
          && 
          (uploadMode == 2 || 
              uploadMode == 1))
      {
        try
        {
          JSObject
              .getWindow(hyperlinkHandler).call("uploadCompleted");
        }
        catch (Exception e)
        {
          try
          {
            hyperlinkHandler.getAppletContext()
                .showDocument(new URL("javascript:uploadCompleted();"));
          }
          catch (IOException e1)
          {}
        }
      }
    }
    afterUpload();
  }

  /* (non-Javadoc)
   * @see UploadListener#onUploadCanceled(UploadResult)
   */
  @Override
  public void onUploadCanceled(UploadResult result)
  {
    
    responseCode = result.code;
    
    finished = false;
    status = result.message;
    
    // The message is chosen in order: the server message, then the canceled_message setting, then
    // a plain default. Only the default switches the pane to text/plain.
    if (status == null || status.equals("") ) //$NON-NLS-1$
    {
      status = this.getSetting("canceled_message");
      if (status == null || status.equals("") ) //$NON-NLS-1$
      {
        status = "Upload canceled"; //$NON-NLS-1$
        editorPane.setContentType("text/plain");
      }
    }
    else
    {
      editorPane.setContentType(result.contentType);
    }
    SwingUtilities.invokeLater(new CanceledUpdater(this));
  }
  
  /**
   * Any rotuines which need to be run on the main application thread
   * after an upload are run here
   */
  protected void afterUpload()
  {
    
  }
  
  /* (non-Javadoc)
   * @see java.awt.dnd.DropTarget#drop(java.awt.dnd.DropTargetDropEvent)
   */
  @Override
  public void drop(DropTargetDropEvent dtde)
  {
    // The drop is always accepted as a copy, even if no usable flavor is found later.
    dtde.acceptDrop(DnDConstants.ACTION_COPY);
    Transferable t = dtde.getTransferable();
    handleTransferable(t);
    dtde.dropComplete(true);
  }
  
  /**
   * Examine a transferable and extract file objects. Then initiate an
   * upload using the files.
   * 
   * @param t the transferable to extract files from
   */
  public final void handleTransferable(Transferable t)
  {
    DataFlavor[] flavors = t.getTransferDataFlavors();
    
    for (int i = 0; i < flavors.length; i++)
    {
      DataFlavor flavor = flavors[i];
      
      // A native file list is preferred. The first usable flavor starts the upload and stops the
      // loop, even when the transfer fails.
      if (DataFlavor.javaFileListFlavor.equals(flavor))
      {
        List files;
        try
        {
          files = (List) t.getTransferData(flavor);
          
          this.uploadFiles(files);
          return;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          return;
        }
        catch (UnsupportedFlavorException ufe)
        {
          ufe.printStackTrace();
          return;
        }
        
      }
      else if (DataFlavor.stringFlavor.equals(flavor))
      {
        try
        {
          
          String filenames = (String) t.getTransferData(flavor);
          
          List files;
          String lineSep = "\n";
          String[] fileList = filenames.split(lineSep); 
          files = new ArrayList(fileList.length);
          for (int g = 0; g < fileList.length; g++)
          {
            if (fileList[g].startsWith("file://"))
            {
              String filename = fileList[g].split("file://")[1].trim();
              files.add(new File(filename));
            }
            else
            {
              if (System.getProperty("os.name").indexOf("Windows") == -1)
              {
                if (fileList[g].startsWith("file:"))
                {
                  String filename = fileList[g].split("file:")[1].trim();
                  files.add(new File(filename));
                } 
                else
                {
                  File f = new File(fileList[g]);
                  if (f.exists())
                  {
                    files.add(f);
                  }
                }
              }
            }
          }
          // If no files were found in the text, the loop tries the next flavor.
          if (files.isEmpty()) continue;
          this.uploadFiles(files);
          return;
          
        }
        catch (Exception ufe)
        {
          ufe.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Sets the panel to upload mode 2; the given mode is not used.
   * 
   * @param mode ignored
   */
  public final void setMode(int mode)
  {
    this.uploadMode = 2;
  }
  
  /**
   * Returns the component used for display of upload status messages. This
   * is a JEditorPane with contentType html
   * 
   * @return the JComponent used to handle events
   */
  public final JComponent getEditor()
  {
    return editorPane;
  }
  
  /**
   * Returns the scroll pane holding the current items
   * 
   * @return the scroll pane
   */
  public final JScrollPane getScrollPane()
  {
    return scrollPane;
  }
  
  /**
   * Compute the total number of bytes to upload by iterating through all the
   * files in the list and adding the number of bytes to a master count. Then
   * check if this is within the permissible upload size limit. If OK, start
   * a new thread for uploading
   * 
   * @param files the list of File objects to upload
   */
  public void uploadFiles(List files)
  {
    
    // The total is reset before each run because countFile adds to it. A directory anywhere in the
    // list aborts the whole upload before any limit check.
    this.totalBytes = 0;
    for (Iterator it = files.iterator(); it.hasNext();)
    {
      File f = (File) it.next();
      if (!f.isDirectory())
      {
        this.countFile(f);
      }
      else
      {
        this.showError(Messages.getMessage("err.noDir"));
        return;
      }
    }
    
    if (this.isOverLimit())
    {
      this.reportSizeExceeded();
      return;
    }
    
    UploadBase uploader = this.createUploader();
    
    
    // upload thread for uploading the files
    UploadThread thread = new UploadThread(this, uploader, files);
    // The upload runs off the caller's thread, and results come back through the UploadListener
    // callbacks.
    thread.start();
}
  
  /**
   * Create a separate frame for displaying upload status, chosen by the
   * monitor settings
   * 
   * @return the transfer window
   */
  protected TransferWindow createMonitor()
  {
    TransferWindow gui;
    String monType = settings.lookup("monitor.type");
    if (monType == null)
    {
      monType = "";
    }
    // The checks run in order, so the first matching setting wins. With none set, the simple
    // window is used.
    if (settings.isFlagSet("show_thumb") || monType.equals("thumbnails"))
    {
      gui = new DetailedTransferWindow();
    }
    else if (settings.isFlagSet("small_monitor") || monType.equals("compact"))
    {
      gui = new CompactTransferWindow();
    }
    else if (settings.isFlagSet("simple_monitor")
        || monType.equals("simple"))
    {
      gui = new AdTransferWindow();
    }
    else
    {
      gui = new SimpleTransferWindow();
    }
    gui.setConfirmOnClose(settings.isFlagSet("monitor_keep_visible") ||
        settings.isFlagSet("monitor.keep_visible"));
    
    gui.setTotalBytes(totalBytes);
    gui.setDirection(2);
    return gui;
  }
  
  /**
   * Set the path from the document tag
   * 
   * @param s the path to set
   */
  public final void setPath(String s)
  {
    path = s;
  }
  
  /**
   * Set the hyperlink handler and register it with the editor pane
   * 
   * @param handler the handler to use
   */
  public final void setHyperlinkHandler(HyperlinkHandler handler)
  {
    this.hyperlinkHandler = handler;
    this.editorPane.addHyperlinkListener(handler);
  }
  
  /**
   * Return the status string of the upload operation. This has the HTML
   * included and may need to be processed by a JEditorPane.
   * 
   * @return the status string
   */
  public final String getStatus()
  {
    return status;
  }
  
  /**
   * Get the response code of the upload operation
   * 
   * @return the response code
   */
  public final int getResponseCode()
  {
    return responseCode;
  }
  
  /**
   * Count the number of bytes in a file to help report on upload status
   * (in terms of data amount as opposed to file number). The number of
   * bytes added to the total byte count
   * 
   * @param f the file object whose bytes are to be added
   */
  public void countFile(File f)
  {
    totalBytes += f.length();
  }
  
  /**
   * Check whether the file upload is over its limit (based on the max_upload
   * setting and the upload mode)
   * 
   * @return flag indicating if the limit is exceeded
   */
  protected final boolean isOverLimit()
  {
    long limit = 0L;
    String size = getSetting("max_upload");
    if (uploadMode == 0)
    {
      // Mode 0 always has a fixed 1 MiB cap and ignores max_upload. In other modes max_upload is
      // in KiB, so "500" means 512000 bytes.
      limit = 1048576L;
    }
    else if (size != null)
    {
      try
      {
        limit = Long.parseLong(size) << 10;
      }
      catch (Exception tge)
      {
      }
    }
    // A limit of 0, from no setting or a value that does not parse, means no limit.
    if (limit != 0 && totalBytes > limit) return true;
    return false;
  }
  
  /**
   * Set the upload settings. If no url is configured, the base url of the
   * hyperlink handler is used and stored in the settings
   * 
   * @param settings the settings object
   */
  public void setSettings(Settings settings)
  {
    this.settings = settings;
    this.url = settings.lookup("url");
    if ((url == null) || url.equals("")) //$NON-NLS-1$
    {
      // The hyperlink handler must be set before this, or a missing url throws
      // NullPointerException.
      url = this.hyperlinkHandler.getUploadUrl();
      if (url != null)
      {
        settings.setValue("url", url); //$NON-NLS-1$
      }
    }
  }
  
  /**
   * Returns a configuration value
   * 
   * @param s the setting name
   * @return the value or null
   */
  protected final String getSetting(String s)
  {
    return settings.lookup(s);
  }
  
  /**
   * Create the uploader for the current upload mode and url
   * 
   * @return the configured uploader, or null
   */
  public final UploadBase createUploader()
  {
    UploadBase uploadUtil = null;
    url = this.getSetting("url");
    try
    {
      // The classes of this package are loaded by their full names. If url is null, startsWith
      // throws and the error is only printed, so null is returned. Callers must handle a null
      // uploader.
      if (uploadMode == 101)
        uploadUtil = (UploadBase) Class.forName("unnamed.RecursiveFtpUploader").newInstance();
      else if (url.startsWith("ftp://"))
      {
        if (!(uploadMode == 0 || uploadMode == 1 || uploadMode == 2
            || uploadMode == 101 || uploadMode == 110 || uploadMode == 102))
        {
          return null;
        }
        if (uploadMode == 0)
        {
          uploadUtil = (UploadBase) Class.forName("unnamed.FtpUploader").newInstance();
        }
        else
        {
          uploadUtil = (UploadBase) Class.forName("unnamed.RecursiveFtpUploader").newInstance();
        }
      }
      else if (uploadMode == 103
          || uploadMode == 104
          || uploadMode == 110
          || uploadMode == 2)
      {
        // PUT is used only in modes 103, 104 and 110 when the method setting is exactly "PUT".
        if ((uploadMode == 103 || uploadMode == 104 || uploadMode == 110)
            && this.getSetting("method") != null
            && this.getSetting("method").equals("PUT"))
        {
          uploadUtil = (UploadBase) Class.forName(
              "com.radinks.dnd.Putter").newInstance();
        }
        else
        {
          // Resumable uploads turn on translate_path in the shared settings, and this change stays
          // for later uploads.
          if (settings.isFlagSet("resumable") || settings.isFlagSet("resume"))
          {
            settings.setValue("translate_path", "yes");
            
            if (uploadMode != 106
                && (uploadMode != 2 || !settings.isFlagSet("singles")))
            {
              uploadUtil = (UploadBase) Class.forName("A")
              .newInstance(); 
            } else {
              uploadUtil = (UploadBase) Class.forName("C")
              .newInstance(); 
            }
          }
          else
          {
            uploadUtil = (UploadBase) Class.forName("unnamed.RecursiveUploader")
                .newInstance();
          }
        }
      }
      else if (uploadMode == 0 && uploadMode != 103)
      {
        uploadUtil = (UploadBase) Class.forName("unnamed.MultipartUploader")
            .newInstance();
      }
      else
      {
        uploadUtil = (UploadBase) Class.forName("unnamed.RecursiveUploader")
            .newInstance();
      }
      
      // Configuration happens after the class is chosen. A failure here still returns the
      // half-set-up instance.
      uploadUtil.configure(settings);
      uploadUtil.setParentComponent(this.scrollPane);
      uploadUtil.setRootPath(path);
      uploadUtil.setRequestMethod(null);
      uploadUtil.addListener(this);
    }
    catch (Exception fe)
    {
      fe.printStackTrace();
    }
    return uploadUtil;
  }
  
  /**
   * Show a dialog warning about excessive upload size
   */
  public final void reportSizeExceeded()
  {
    String s;
    
    System.out.println("SIZE EXCEEDED");
    if ((s = this.getSetting("max_upload_message")) == null) //$NON-NLS-1$
    {
      s = this.getSetting("size_exceed"); //$NON-NLS-1$
    }
    if (s == null)
    {
      s = this.getSetting("size_exceeded"); //$NON-NLS-1$
    }
    if (s == null)
    {
      s = "Maximum upload size exceeded";
    }
    
    this.showError(s);
  }
  
  /**
   * Pop up a dialog box with an error
   * 
   * @param message the markup to display with the error
   */
  public void showError(String message)
  {

	  // Plain text is shown right away in a modal dialog. HTML is shown later on the event thread.
	  if (!FileFilter.isHtml(message))
	  {
		  JOptionPane.showMessageDialog(this.scrollPane, message,
				  Messages.getMessage("err.noUpload"), JOptionPane.PLAIN_MESSAGE); //$NON-NLS-1$
	  } else
	  {
		  SwingUtilities.invokeLater(new ErrorDialogRunnable(this,
				  message));
	  }
	  scrollPane.setCursor(null);
  }
}
