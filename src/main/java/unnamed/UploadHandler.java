package unnamed;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Upload panel that checks dropped files against the file filter
 * and the size limits before starting the upload, and redirects
 * the browser afterwards.
 */
public class UploadHandler extends UploadPanel
{
  String redirectUrl;
  /**
   * Once set, countFile ignores further files until the flag is reset.
   */
  protected boolean rejected = false;

  /** the file filter */
  FileFilter fileFilter = new FileFilter();

  protected int fileCount = 0;

  /** Text fields on the page */
  public Hashtable textFields = new Hashtable();

  /**
   * Counts a file, or recursively the files of a directory, checking
   * each against the size limit and the file filter.
   */
  @Override
  public final void countFile(File file)
  {
    if(rejected)
      return;

    if(file.isDirectory())
    {
      // skip the "." and ".." entries
      if(file.getName().equals(".") || file.getName().equals(".."))
        return;

      File [] dropList = file.listFiles();
      // listFiles returns null for an unreadable directory, which is skipped without rejecting.
      if(dropList == null)
        return;

      for(int idx = 0; idx < dropList.length; idx ++)
        countFile(dropList[idx]);
      return;
    }

    // maxFileBytes is the per-file limit in bytes, and 0 means no limit. One larger file rejects
    // the whole drop.
    if(maxFileBytes != 0 && file.length() > maxFileBytes)
    {
      rejected = true;
      return;
    }

    // count the file if the filter accepts it
    if(FileFilter.accepts(file))
    {
      totalBytes += file.length();
      fileCount ++;
    }
    // otherwise the filter decides whether the drop is rejected
    else
      rejected = FileFilter.defaultRejects();
  }

  @Override
  public void uploadFiles(List files)
  {
    // With an embedded monitor, drops after an upload has started are ignored.
    if((settings.isFlagSet("embed_monitor") || settings.isFlagSet("monitor.embed")) && finished)
    {
      System.out.println("files were dropped but the upload was rejected");
      return;
    }

    // Counting, filtering and uploading run on a new thread per drop, off the event thread.
    Thread dropper = new FileProcessingThread(this, files);
    dropper.start();
  }

  /** Creates the transfer monitor and either embeds it in the scroll pane
   *  or positions its window.
   */
  @Override
  protected final TransferWindow createMonitor()
  {
    TransferWindow t = super.createMonitor();
    // Embedding applies only to modes 1 and 2. Other modes position the monitor window. Modes 1
    // and 2 without embedding leave it where super placed it.
    boolean embed = settings.isFlagSet("embed_monitor") || settings.isFlagSet("monitor.embed");
    boolean http  = (uploadMode == 2 || uploadMode == 1);
    // an embedded monitor's panel replaces the scroll pane's content
    if(embed && http)
    {
      JPanel monitorPanel = t.detachPanel();
      scrollPane.getViewport().removeAll();

      String bgcolor;
      // Expects "#rrggbb", e.g. "#336699" gives 51, 102, 153. A shorter or non-hex value throws.
      if(((bgcolor = getSetting("bgcolor")) != null) && !bgcolor.equals(""))
      {
        int red = Integer.parseInt(bgcolor.substring(1, 3), 16);
        int green = Integer.parseInt(bgcolor.substring(3, 5), 16);
        int blue = Integer.parseInt(bgcolor.substring(5, 7), 16);

        hyperlinkHandler.getContentPane().setBackground( new Color(red, green, blue));
        scrollPane.getViewport().setBackground( new Color(red, green, blue));
      }
      monitorPanel.setOpaque(false);
      scrollPane.getViewport().add(monitorPanel);
      // A null cursor inherits the parent's cursor, replacing the wait cursor set by
      // FileProcessingThread.
      scrollPane.setCursor(null);
    }
    else if(!(uploadMode == 1 || uploadMode == 2))
      t.positionWindow(getSetting("monitor.position"));

    return t;
  }

  /** Shows the upload result unless an immediate external redirect is set. */
  @Override
  protected final void showUploadResult()
  {
    // Skipped when afterUpload redirects with no delay.
    if(redirectDelay() == 0 && getSetting("external_redir") != null)
      return;
    super.showUploadResult();
  }

  @Override
  protected final void afterUpload()
  {
    // if the request was successful, redirect the browser
    redirectUrl = getSetting("external_redir");
    int delay = redirectDelay();

    // on failure use the failure redirect
    if(responseCode != 1)
      redirectUrl = getSetting("external_redir_fail");

    if(redirectUrl != null && FileFilter.isValidText(redirectUrl))
    {
      try
      {
        // The delay blocks the calling thread before redirecting.
        if(delay != 0)
          Thread.sleep(delay);
        String target;
        // With no target the page loads into editorPane on the event thread. Otherwise the browser
        // opens it in the named target.
        if( (target = getSetting("external_target")) == null || target.equals(""))
        {
          Runnable runner = new RedirectRunnable(this, delay);
          SwingUtilities.invokeLater(runner);
        }
        else
          hyperlinkHandler.getAppletContext().showDocument(new URL(redirectUrl), target);
      }
      catch(Exception exc)
      {
        exc.printStackTrace();
      }
    }
  }

  private int redirectDelay()
  {
    String delay = getSetting("redirect_delay");

    // The default is 1000 ms when the setting is unset or unparsable, e.g. "abc" gives 1000 and
    // "0" gives 0.
    int millis = 1000;
    if(delay != null)
    {
      try
      {
        millis = Integer.parseInt(delay);
      }
      catch(Exception e)
      {}
    }

    return millis;
  }

  @Override
  public void setSettings(Settings settings)
  {
    super.setSettings(settings);
    fileFilter.configure(settings);
  }
}
