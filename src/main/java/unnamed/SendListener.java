/*
 * Handles Send. It asks the page's JavaScript for the form data, first through JSObject and then
 * through a javascript: URL, and waits 250 ms. It then uploads the staged files by turning
 * suppressDrop off around a call to uploadFiles.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Arrays;

import netscape.javascript.JSObject;

final class SendListener implements ActionListener
{
  private FileUploadPanel panel;

  SendListener(FileUploadPanel panel)
  {
    super();
    this.panel = panel;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    synchronized(this)
    {
      // send the data from the form fields before the files
      if(panel.hyperlinkHandler != null)
      {
        try
        {
          JSObject window = JSObject.getWindow(panel.hyperlinkHandler);
          window.call("r_getFormData");
        }
        catch(Exception exc)
        {
          try
          {
            panel.hyperlinkHandler.getAppletContext().showDocument(new URL("javascript:r_getFormData();"));
          }
          catch(Exception ignore)
          {}
        }
        try
        {
          Thread.sleep(250);
        }
        catch(Exception ignore)
        {}
      }

      Object [] uploadableFiles;
      // A null file array means nothing is sent.
      if( (uploadableFiles = panel.tableModel.getFiles()) != null)
      {
        panel.suppressDrop = false;
        panel.uploadFiles(Arrays.asList(uploadableFiles));
        panel.suppressDrop = true;
      }
    }
  }
}
