package unnamed;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumnModel;

/**
 * File table with a fixed row height and column width presets
 */
public final class FileTable extends JTable
{
  /**
   * Create a table with a custom interface
   */
  public FileTable()
  {
    setRowHeight(20);
  }
  
  /**
   * Finishes editing; a NullPointerException from a missing editor is
   * ignored
   * 
   * @param e
   */
  @Override
  public final void editingStopped(ChangeEvent e)
  {
    try
    {
      // Reads the editor's value before calling super. If no editor is active,
      // getCellEditor() returns null and the NullPointerException is swallowed, so super is
      // skipped.
      this.getCellEditor().getCellEditorValue().toString();
      super.editingStopped(e);
    }
    catch (NullPointerException npe)
    {
      return;
    }
  }
  
  /**
   * Cancels editing
   * 
   * @param e
   */
  @Override
  public final void editingCanceled(ChangeEvent e)
  {
    super.editingCanceled(e);
  }
  
  /**
   * Set the width of the columns based on circumstances
   * 
   * @param viewMode the view mode of the panel. Is used to determine if
   *        4-column view and thus the widths are used
   */
  public final void setColumnWidths(int viewMode)
  {
    if (viewMode == 4)
    {
      // In the four-column view the name column gets what remains after the fixed columns, and it
      // never goes below zero.
      int nameWidth = Math.max(0, getWidth() - 200);
      TableColumnModel model = getColumnModel();
      model.getColumn(0).setPreferredWidth(20);
      model.getColumn(1).setPreferredWidth(nameWidth);
      model.getColumn(2).setPreferredWidth(145);
      model.getColumn(3).setPreferredWidth(35);
    }
    else
    {
      // In other views the icon column is fixed at 20 pixels and the name takes the rest.
      columnModel.getColumn(0).setPreferredWidth(20);
      columnModel.getColumn(0).setMaxWidth(20);
      getColumnModel().getColumn(1).setPreferredWidth(getWidth() - 20);
    }
  }
}
