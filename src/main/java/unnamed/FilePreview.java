package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Preview component for a file chooser accessory; it shows the selected file as an image, or a
 * fallback picture when the file cannot be shown as one.
 */
public final class FilePreview extends JComponent
  implements PropertyChangeListener, ListSelectionListener
{
  private ImageIcon defaultIcon;
  
  private ImageIcon currentIcon = null;
  private File selectedFile = null;
  private Dimension previewSize = new Dimension(120, 120);
  /** the file table whose selection the side bar previews */
  JTable table;
  
  public FilePreview()
  {
    setPreferredSize(this.previewSize);
    this.defaultIcon = new ImageIcon(getClass().getResource("/images/nopreview.gif"));
    this.currentIcon = this.defaultIcon;
  }
  
  public final void propertyChange(PropertyChangeEvent paramPropertyChangeEvent)
  {
    String str = paramPropertyChangeEvent.getPropertyName();
    if ("directoryChanged".equals(str)) {
      this.selectedFile = null;
    }
    else if ("SelectedFileChangedProperty".equals(str)) {
      this.selectedFile = ((File)paramPropertyChangeEvent.getNewValue());
    }
    // Reset to the fallback first so a directory change, a deselection or a non-image file never
    // leaves the previous picture on screen.
    this.currentIcon = this.defaultIcon;
    if (isShowing()) {
      File localFile = this.selectedFile;
      ImageIcon localImageIcon;
      
      // A height of zero or less means the file did not load as an image, so the fallback icon
      // stays.
      if ((localFile != null) && 
      
        ((localImageIcon = new ImageIcon(localFile.getPath())).getIconHeight() > 0)) {
        if (localImageIcon.getIconWidth() > this.previewSize.width - 10) {
          // Scale to 10 pixels under the preview width and pass -1 for the height so the aspect
          // ratio is kept; with the 120 pixel size the image is 110 pixels wide.
          this.currentIcon = new ImageIcon(localImageIcon.getImage().getScaledInstance(this.previewSize.width - 10, -1, 1));
        } else
          this.currentIcon = localImageIcon;
      }
    }
    repaint();
  }
  
  /**
   * In the side bar a selection in the file table previews the selected file, the cell's file in
   * the thumbnail view.
   */
  public final void valueChanged(ListSelectionEvent paramListSelectionEvent)
  {
    int i = this.table.getSelectedRow();
    FileSystemTableModel localModel = (FileSystemTableModel)this.table.getModel();
    if ((i != -1) && (localModel.getViewMode() == 1)) {
      i = i * localModel.getColumnCount() + Math.max(this.table.getSelectedColumn(), 0);
    }
    Object[] arrayOfObject = localModel.getFiles();
    propertyChange(new PropertyChangeEvent(this, "SelectedFileChangedProperty", null,
      (i != -1) && (arrayOfObject != null) && (i < arrayOfObject.length) ? arrayOfObject[i] : null));
  }
  
  public final void paintComponent(Graphics paramGraphics)
  {
    if (this.currentIcon != null) {
      // Center the icon, but clamp so it never starts above the top edge or within 5 pixels of the
      // left edge.
      int i = getWidth() / 2 - this.currentIcon.getIconWidth() / 2;
      int j = getHeight() / 2 - this.currentIcon.getIconHeight() / 2;
      if (j < 0) {
        j = 0;
      }
      if (i < 5) {
        i = 5;
      }
      this.currentIcon.paintIcon(this, paramGraphics, i, j);
    }
  }
}
