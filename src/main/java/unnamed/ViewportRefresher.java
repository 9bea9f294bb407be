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
    panel.scrollPane.revalidate();

    // if the send button was added to the page
    // remove it
    if(panel.sendButtonAdded)
    {
      panel.hyperlinkHandler.getContentPane().remove(panel.sendButton);
      panel.sendButtonAdded = false;
      panel.hyperlinkHandler.validate();
    }
  }
}
