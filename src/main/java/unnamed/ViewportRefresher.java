package unnamed;

final class ViewportRefresher implements Runnable
{
  private FileUploadPanel panel;

  ViewportRefresher(FileUploadPanel panel)
  {
    super();
    this.panel = panel;
  }

  @Override
  public final void run()
  {
    // Makes the editor pane the only viewport content, undoing the table swap made in uploadFiles.
    panel.scrollPane.getViewport().removeAll();
    panel.scrollPane.getViewport().add(panel.editorPane);
    // the table's header goes with the table
    panel.scrollPane.setColumnHeaderView(null);
    panel.scrollPane.revalidate();

    // if the send button was added to the page
    // remove it
    if(panel.sendButtonAdded)
    {
      panel.hyperlinkHandler.getContentPane().remove(panel.sendButton);
      // a browse button that shared the bottom row goes back alone
      if(panel.sendRow.getParent() != null)
      {
        panel.hyperlinkHandler.getContentPane().remove(panel.sendRow);
        panel.hyperlinkHandler.getContentPane().add(panel.hyperlinkHandler.getBrowseButton(), java.awt.BorderLayout.SOUTH);
      }
      panel.sendButtonAdded = false;
      panel.hyperlinkHandler.validate();
    }
  }
}
