package unnamed;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderered specifically for displaying icons. It is tuned toward
 * showing an icon and nothing else for a given table cell object. The backing
 * object for a given cell is expected to be ImageIcon
 */
public final class IconCellRenderer extends DefaultTableCellRenderer
{
  /* (non-Javadoc)
   * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
   */
  @Override
  public final Component getTableCellRendererComponent(final JTable table,
      final Object value, final boolean isSelected, final boolean hasFocus,
      final int row, final int column)
  {
    
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
        row, column);
    
    // A new label is returned for each cell, so the work done by super is used only for its side
    // effects. The value must be an ImageIcon or null.
    JLabel label = new JLabel((ImageIcon) value);
    if (isSelected)
    {
      
      label.setOpaque(true);
      label.setBackground(table.getSelectionBackground());
      // The 16x16 preferred size is set only on selected cells.
      label.setPreferredSize(new Dimension(16, 16));
      
    }
    
    return label;
  }

  /**
   * Return the preferred height for this component
   * @return the height
   */
  @Override
  public final int getHeight() 
  {
    return 25;
  }
  
}
