/*
 * Loads the redirect URL into the owner's editor pane. Clearing the stream description makes
 * setPage reload even when the URL is already displayed.
 */
package unnamed;

import java.io.IOException;

import javax.swing.text.Document;

final class RedirectRunnable implements Runnable
{
  private UploadHandler owner;
  private int delay;

  RedirectRunnable(UploadHandler owner, int delay)
  {
    super();
    this.owner = owner;
    this.delay = delay;
  }

  @Override
  public final void run()
  {
    try
    {
      Document document = owner.editorPane.getDocument();
      document.putProperty(Document.StreamDescriptionProperty, null);
      owner.editorPane.setPage(owner.redirectUrl);
      owner.scrollPane.repaint();
    }
    catch(IOException exc)
    {
      exc.printStackTrace();

      // if there is still no redirect delay set show the upload result
      if(delay == 0)
      {
        // A delay of 1 makes showUploadResult stop skipping the result when an external redirect
        // is set.
        owner.settings.setValue("redirect_delay", "1");
        owner.showUploadResult();
      }
    }
  }
}
