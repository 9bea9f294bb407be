/*
 * Timer callback for an upload: each tick passes bytesSent to the transfer window, and stops the
 * upload once running is set or the window returns false.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Updates on progress for files that are uploading
 */
final class UploadWatchdogListener
  implements ActionListener
{
  private UploadBase owner;

  UploadWatchdogListener(UploadBase owner)
  {
    this.owner = owner;
  }


  public final void actionPerformed(ActionEvent e)
  {
    if ((this.owner.running)
        || (!this.owner.transfer.updateProgress(this.owner.bytesSent)))
    {
      this.owner.stop();
    }
  }
}
