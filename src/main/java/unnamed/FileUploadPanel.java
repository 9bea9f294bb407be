/*
 * A Swing panel that stages dropped files in a table before they are sent. While suppressDrop is
 * set, a drop is checked against types, filter and size limits and added to the table model.
 * SendListener clears the flag and calls uploadFiles again. That call passes the staged files to
 * UploadHandler's threaded upload and empties the table. On the first staged drop, the viewport
 * swaps its HTML editor pane for the table. It also builds either a side bar with browse, paste,
 * preview, remove, count and send controls, or a bottom send row. ViewportRefresher undoes this
 * after an upload ends or is canceled, and needsRefresh makes the next drop rebuild it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

public class FileUploadPanel extends UploadHandler
{
  /**
   * True means uploadFiles stages files instead of uploading them. SendListener sets it false only
   * around its own call, and the upload branch sets it back.
   */
  boolean suppressDrop = true;

  /**
   * True until the table is placed in the viewport, and set true again by refreshViewport.
   */
  private boolean needsRefresh = true;
  private JMenuItem sendMenuItem = new JMenuItem();
  private JMenuItem removeMenuItem = new JMenuItem();

  private boolean viewInitialized = false;

  private JMenu viewMenu = new JMenu("View");
  private JMenuItem detailedItem = new JMenuItem("Detailed");
  private JMenuItem listItem = new JMenuItem("List");
  private JMenuItem thumbnailsItem = new JMenuItem("Thumbnails");

  protected JButton sendButton = new JButton();
  /** bottom row holding a browse button and Send */
  protected JPanel sendRow = new JPanel(new GridLayout(1, 2));
  private JButton removeButton = new JButton();
  private JButton pasteButton = new JButton("Paste Images");

  protected FileTable fileTable = new FileTable();
  private IconCellRenderer tableRenderer = new IconCellRenderer();
  private JTableHeader tableHeader;

  protected FileSystemTableModel tableModel = new FileSystemTableModel();

  private boolean sideBarShown;
  private FilePreview previewPanel = new FilePreview();

  private ActionListener removeListener = new RemoveRowsListener(this);
  private ActionListener viewListener = new ViewChangeListener(this);
  private ActionListener sendListener = new SendListener(this);

  protected JLabel countLabel = new JLabel("");
  protected boolean sendButtonAdded = false;

  public FileUploadPanel()
  {
    tableModel.setTable(fileTable);
    fileTable.setModel(tableModel);
    tableHeader = fileTable.getTableHeader();
    // Mode 2 is the list view. changeView maps action commands "4", "2" and "0" to modes 4, 2 and
    // 1.
    tableModel.setViewMode(2);

    sendMenuItem.setText(Messages.getMessage("mess.send"));
    removeMenuItem.setText(Messages.getMessage("remove"));

    sendMenuItem.addActionListener(sendListener);
    sendButton.addActionListener(sendListener);
    sendButton.setText(Messages.getMessage("send"));
    pasteButton.addActionListener(pasteListener);
    removeMenuItem.addActionListener(removeListener);
    removeButton.addActionListener(removeListener);
    removeButton.setText(Messages.getMessage("remove"));

    detailedItem.setActionCommand("4");
    listItem.setActionCommand("2");
    thumbnailsItem.setActionCommand("0");

    viewMenu.add(detailedItem);
    viewMenu.add(listItem);

    detailedItem.addActionListener(viewListener);
    listItem.addActionListener(viewListener);
    thumbnailsItem.addActionListener(viewListener);

    // Both the table and the empty scroll area take drops through this panel.
    fileTable.setDropTarget(this);
    scrollPane.setDropTarget(this);

    fileTable.setDefaultRenderer(ImageIcon.class, tableRenderer);
    fileTable.setColumnWidths(2);
  }

  /** Change the view in the panel */
  final protected void changeView(ActionEvent e)
  {
    // The table is taken out and put back so the viewport picks up the header and mode changes.
    scrollPane.getViewport().remove(fileTable);
    if(e.getActionCommand().equals("0"))
    {
      // Command "0" selects mode 1, where each cell is a file, so single cells must be selectable.
      tableModel.setViewMode(1);
      fileTable.setCellSelectionEnabled(true);

      tableHeader.setVisible(false);
      fileTable.setTableHeader(null);
    }
    else
    {
      if(e.getActionCommand().equals("4"))
      {
        tableModel.setViewMode(4);
        fileTable.setColumnWidths(4);
      }
      else
      {
        tableModel.setViewMode(2);
        fileTable.setColumnWidths(2);
      }

      fileTable.setCellSelectionEnabled(false);
      fileTable.setRowSelectionAllowed(true);

      tableHeader.setVisible(true);
      fileTable.setTableHeader(tableHeader);
      // Restores the one-pixel grid spacing used in the row views.
      fileTable.setIntercellSpacing(new Dimension(1, 1));
    }
    scrollPane.getViewport().add(fileTable);
  }

  @Override
  public final void onUploadComplete(UploadResult result)
  {
    // Restores the HTML view and zeroes the byte total, so the next drop's limits count from
    // nothing.
    refreshViewport();
    totalBytes = 0;
    super.onUploadComplete(result);
  }

  private void refreshViewport()
  {
    Runnable refresher = new ViewportRefresher(this);

    // invokeAndWait throws an Error when called on the event thread, so the refresher runs
    // directly there. Elsewhere the call waits for the refresh to finish.
    if(SwingUtilities.isEventDispatchThread())
      refresher.run();
    else
    {
      try
      {
        SwingUtilities.invokeAndWait(refresher);
      }
      catch(Exception exc)
      {
        exc.printStackTrace();
      }
    }
    // The next staged drop rebuilds the table view.
    needsRefresh = true;
  }

  @Override
  public final void onUploadCanceled(UploadResult result)
  {
    refreshViewport();
    totalBytes = 0;
    super.onUploadCanceled(result);
  }

  /**
   * Add the paste, remove, view and send items to a popup menu, and
   * register the menu as a mouse listener if it is one.
   */
  @Override
  public final void addPasteMenuItem(JPopupMenu menu)
  {
    // Registering on the scroll pane, table and header lets the menu receive mouse events from all
    // three.
    if(menu instanceof MouseListener)
    {
      mouseListener = (MouseListener) menu;
      scrollPane.addMouseListener(mouseListener);
      fileTable.addMouseListener(mouseListener);
      fileTable.getTableHeader().addMouseListener(mouseListener);
    }

    menu.add(pasteItem);

    menu.add(removeMenuItem);
    menu.add(viewMenu);
    menu.add(new JSeparator());
    menu.add(sendMenuItem);
  }

  /** this is for drag & drop from the local machine */
  @Override
  public final void uploadFiles(List files)
  {
    // Send path: super.uploadFiles starts the processing thread with this list. The table is
    // cleared right away, so the thread works from the list it was handed and not from the model.
    if(!suppressDrop)
    {
      super.uploadFiles(files);
      tableModel.clear();
      countLabel.setText("0");
      suppressDrop = true;
      return;
    }

    // Saved so a refused drop leaves the total as it was: 3000 bytes staged plus a rejected
    // 2000-byte drop goes back to 3000.
    long oldTotal = totalBytes;

    String type;
    if( (type = getSetting("allow_types")) != null && !type.equals(""))
      FileFilter.setAllowedTypes(type.split(","));

    //count all files first
    Iterator fileIterator = files.iterator();
    // countFile adds to the bytes already staged, so isOverLimit checks the staged and new files
    // together.
    while(fileIterator.hasNext())
      countFile( (File) fileIterator.next());

    if(rejected)
    {
      String message = getSetting("reject_message");
      showError(message == null ? "Some of the files that you are attempting to upload are not acceptable." : message);
      // countFile returns at once while rejected is true, so it must be cleared before the next
      // drop.
      rejected = false;
      totalBytes = oldTotal;
      return;
    }

    //check if limit is exceeded
    if(isOverLimit())
    {
      reportSizeExceeded();
      totalBytes = oldTotal;
      return;
    }

    // add the files to the table
    tableModel.addFiles(files);

    if(needsRefresh)
    {
      synchronized(scrollPane)
      {
        // The editor pane holding the HTML page is replaced by the table.
        scrollPane.getViewport().remove(editorPane);

        scrollPane.getViewport().add(fileTable);
        scrollPane.getViewport().setOpaque(false);

        if(sideBarShown)
        {
          Container htmlPane = hyperlinkHandler.getContentPane();
          JPanel previewAndSend = new JPanel();

          // Each side-bar control is capped at the preview's width and the remove button's height,
          // so all stack at one size. The column is 10 pixels wider than the preview.
          Dimension dim = new Dimension(previewPanel.getPreferredSize().width, removeButton.getPreferredSize().height);
          previewAndSend.setLayout(new BoxLayout(previewAndSend, BoxLayout.Y_AXIS));
          previewAndSend.setPreferredSize(new Dimension(dim.width + 10, htmlPane.getHeight()));
          previewAndSend.setOpaque(false);

          // The content pane is emptied and then rebuilt with the scroll pane in the center and
          // the side bar on the east.
          htmlPane.removeAll();

          JButton browse = hyperlinkHandler.getBrowseButton();

          previewAndSend.add(Box.createRigidArea(new Dimension(0, 5)));
          previewAndSend.add(browse);

          previewAndSend.add(Box.createRigidArea(new Dimension(0, 5)));
          previewAndSend.add(pasteButton);

          previewAndSend.add(Box.createVerticalGlue());
          previewAndSend.add(previewPanel);

          previewAndSend.add(Box.createRigidArea(new Dimension(0, 5)));
          previewAndSend.add(removeButton);
          previewAndSend.add(Box.createVerticalGlue());

          JPanel labelPanel = new JPanel();

          labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
          labelPanel.add(Box.createHorizontalGlue());
          labelPanel.add(countLabel);

          previewAndSend.add(labelPanel);
          previewAndSend.add(Box.createRigidArea(new Dimension(0, 5)));

          previewAndSend.add(sendButton);
          previewAndSend.add(Box.createRigidArea(new Dimension(0, 5)));

          // make the components the same size
          labelPanel.setMaximumSize(dim);
          removeButton.setMaximumSize(dim);
          pasteButton.setMaximumSize(dim);
          sendButton.setMaximumSize(dim);
          browse.setMaximumSize(dim);

          removeButton.setAlignmentX(0.5f);
          pasteButton.setAlignmentX(0.5f);
          sendButton.setAlignmentX(0.5f);
          browse.setAlignmentX(0.5f);

          fileTable.setColumnWidths(fileTable.getColumnCount());

          htmlPane.setLayout(new BorderLayout());
          htmlPane.add(scrollPane, BorderLayout.CENTER);
          htmlPane.add(previewAndSend, BorderLayout.EAST);
          htmlPane.validate();
        }

        // display the send button if send and browse buttons
        // are not already on the page or in the side bar
        if(!sideBarShown && (!settings.isFlagSet("send_button")
            || !settings.isFlagSet("browse_button"))
            && !(getSetting("send_button") != null
                 && getSetting("send_button").equals("no")))
        {
          JButton browse = hyperlinkHandler.getBrowseButton();
          // a browse button alone at the bottom shares the row with Send
          if(browse.getParent() == hyperlinkHandler.getContentPane())
          {
            sendRow.add(browse);
            sendRow.add(sendButton);
            hyperlinkHandler.getContentPane().add(sendRow, BorderLayout.SOUTH);
          }
          else
            hyperlinkHandler.getContentPane().add(sendButton, BorderLayout.SOUTH);
          // Tells ViewportRefresher to take the button, or the shared row, off the page again.
          sendButtonAdded = true;
        }
        hyperlinkHandler.getContentPane().validate();
      }
      needsRefresh = false;
    }
    Object [] uploadableFiles = tableModel.getFiles();
    // A null file array from the model counts as 0.
    countLabel.setText(Integer.toString(uploadableFiles == null ? 0 :
      uploadableFiles.length));
  }

  public final JButton getSendButton()
  {
    return sendButton;
  }

  @Override
  public final void setSettings(Settings settings)
  {
    super.setSettings(settings);
    // The preview listens to both row and column selection, so cell selection in thumbnail mode
    // updates it as well.
    if(settings.isFlagSet("showSideBar"))
    {
      sideBarShown = true;
      previewPanel.table = fileTable;
      fileTable.getSelectionModel().addListSelectionListener(previewPanel);
      fileTable.getColumnModel().getSelectionModel().addListSelectionListener(previewPanel);
    }
  }

  @Override
  public final void showError(String errorMessage)
  {
    if(FileFilter.isValidText(errorMessage))
      refreshViewport();
    super.showError(errorMessage);
  }
}
