/*
 * Passes View menu choices to changeView, which reads the action command "0", "2" or "4".
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewChangeListener implements ActionListener
{
  private FileUploadPanel panel;

  ViewChangeListener(FileUploadPanel panel)
  {
    super();
    this.panel = panel;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    panel.changeView(e);
  }
}
