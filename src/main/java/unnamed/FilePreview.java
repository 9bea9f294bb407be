/*
 * Shows a preview image of the selected file, or a fallback picture when nothing loads as an
 * image. Selection events from a file chooser arrive through propertyChange, and table selections
 * arrive through valueChanged, which turns the selected cell into a file and passes it on as a
 * synthetic "SelectedFileChangedProperty" event. propertyChange keeps the selected file, decodes
 * it while the component is on screen, and stores the icon that paintComponent centres on the next
 * repaint.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class FilePreview extends JComponent
  implements PropertyChangeListener, ListSelectionListener
{
  private ImageIcon defaultIcon;
  
  /**
   * Icon drawn by paintComponent; it is reset to defaultIcon on every event and replaced only when
   * the file decodes.
   */
  private ImageIcon currentIcon = null;
  private File selectedFile = null;
  /**
   * Images wider than this width minus 10, which is 110 pixels, are scaled down to fit.
   */
  private Dimension previewSize = new Dimension(120, 120);
  /** the file table whose selection the side bar previews */
  JTable table;
  
  public FilePreview()
  {
    setPreferredSize(this.previewSize);
    this.defaultIcon = new ImageIcon(getClass().getResource("/images/nopreview.gif"));
    this.currentIcon = this.defaultIcon;
  }
  
  public final void propertyChange(PropertyChangeEvent evt)
  {
    String name = evt.getPropertyName();
    if ("directoryChanged".equals(name)) {
      this.selectedFile = null;
    }
    else if ("SelectedFileChangedProperty".equals(name)) {
      this.selectedFile = ((File)evt.getNewValue());
    }
    this.currentIcon = this.defaultIcon;
    // An off-screen component keeps the selected file but stays on the default icon until an event
    // arrives while it is showing.
    if (isShowing()) {
      File file = this.selectedFile;
      ImageIcon icon;
      
      // Only a file that loads with a positive height counts as an image; anything else keeps the
      // default icon.
      if ((file != null) && 
      
        ((icon = new ImageIcon(file.getPath())).getIconHeight() > 0)) {
        if (icon.getIconWidth() > this.previewSize.width - 10) {
          // A height of -1 keeps the aspect ratio, so a 440x220 image becomes 110x55.
          this.currentIcon = new ImageIcon(icon.getImage().getScaledInstance(this.previewSize.width - 10, -1, Image.SCALE_DEFAULT));
        } else
          this.currentIcon = icon;
      }
    }
    repaint();
  }
  
  /**
   * In the side bar a selection in the file table previews the selected file, the cell's file in
   * the thumbnail view.
   */
  public final void valueChanged(ListSelectionEvent evt)
  {
    int index = this.table.getSelectedRow();
    FileSystemTableModel model = (FileSystemTableModel)this.table.getModel();
    // In view mode 1 the cells run across the columns, so row 2, column 1 of a 4-column table
    // gives index 2*4+1 = 9; no selected column counts as column 0.
    if ((index != -1) && (model.getViewMode() == 1)) {
      index = index * model.getColumnCount() + Math.max(this.table.getSelectedColumn(), 0);
    }
    Object[] files = model.getFiles();
    // An index past the end of the file array, or a null array, clears the preview just like an
    // empty selection.
    propertyChange(new PropertyChangeEvent(this, "SelectedFileChangedProperty", null,
      (index != -1) && (files != null) && (index < files.length) ? files[index] : null));
  }
  
  public final void paintComponent(Graphics g)
  {
    if (this.currentIcon != null) {
      int x = getWidth() / 2 - this.currentIcon.getIconWidth() / 2;
      int y = getHeight() / 2 - this.currentIcon.getIconHeight() / 2;
      // A tall icon is pinned to the top and a wide one keeps a 5-pixel left margin instead of
      // being centred off the edge.
      if (y < 0) {
        y = 0;
      }
      if (x < 5) {
        x = 5;
      }
      this.currentIcon.paintIcon(this, g, x, y);
    }
  }
}
