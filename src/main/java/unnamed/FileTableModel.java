package unnamed;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 * Base table model for accessing a list of backing data objects
 */
public abstract class FileTableModel extends AbstractTableModel implements
    FileListing
{
  /**
   * The list of file objects providing backing data for the model
   */
  protected Object[] files;
  
  /**
   * Thumbnails objects are calculated when the model is populated, and
   * the objects made available for repeated views without having to do
   * all the processing over & over
   */
  protected Object[] thumbnails;
  
  /**
   * folder icon shown for a directory
   */
  ImageIcon folderIcon;
  
  /**
   * icon shown for a file
   */
  ImageIcon fileIcon;
  
  /**
   * icon shown for the parent directory
   */
  ImageIcon upIcon;
  
  /**
   * Array of column names for the table
   */
  private String[] columnNames =
  { "", "name", //$NON-NLS-1$ //$NON-NLS-2$
      "modified", "size" }; //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * date format for displaying dates
   */
  protected DateFormat dateFormat;
  
  /**
   * The root of the listing
   */
  Object root;
  
  /**
   * Returns a custom date format for formatting displayed dates
   * 
   * @return the format being used
   */
  public static DateFormat createDateFormat()
  {
    return DateFormat
        .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  }
  
  /**
   * Name used for the parent directory
   */
  public static String PARENT_NAME = ".."; //$NON-NLS-1$
  
  /**
   * Number of columns in the directory listing
   */
  int columnCount = columnNames.length;
  
  /**
   * The mode being used for displaying information: 4 columns, 2 columns,
   * 1 column etc.
   */
  protected int viewMode = 4;
  
  /**
   * Flag indicating if the local filesystem is a Windows one. Directory
   * sizes are then shown as ""
   */
  protected boolean windowsStyle;
  
  /**
   * The table showing this model
   */
  private FileTable table;
  
  /**
   * The appropriate comparator which performs sorting on a given column
   */
  protected FileSorter sorter = new FileSorter();
  
  public FileTableModel()
  {
    ResourceIconLoader loader = new ResourceIconLoader();
    folderIcon= loader.loadIcon("/images/folder-small.gif");
    fileIcon= loader.loadIcon("/images/file-small.gif");
    upIcon = loader.loadIcon("/images/up.png");
    
  }
  
  /**
   * Returns the viewMode for browsing files in the table; typically the mode
   * is 4 columns of information (name, size, modified, etc) or a grid of
   * file names with a thumbnail icon
   * 
   * @return the mode
   */
  public final int getViewMode()
  {
    return viewMode;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount()
  {
    return columnCount;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int col)
  {
    if (viewMode == 1)
    {
      return ""; //$NON-NLS-1$
    }
    if (col < columnNames.length)
    {
      return columnNames[col];
    }
    return null;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int row, int column)
  {
    if (column == 1) return true;
    return false;
  }
  
  /**
   * Formats the size for a given length, adding unit designators
   * 
   * @param length the data size to format
   */
  protected static String formatSize(long length)
  {
    // Units are mixed: below 1000 raw bytes are shown, below 10,000,000 the size is divided by
    // 1024, and above that by 1,000,000. For example, 5000 shows "4 Kb" and 20000000 shows "20
    // Mb".
    if (length < 1000) return Long.toString(length) + " b";
    if (length < 10000000) return Long.toString(length / 1024) + " Kb";
    return Long.toString(length / 1000000) + " Mb";
  }
  
  
  
  /**
   * Requests the comparator to sort on a given column. The files item array
   * is then sorted
   * 
   * @param columnIndex the column to sort on
   * 
   */
  public final void sortBy(int columnIndex)
  {
    // The sorter gets the root only when it is a File.
    if (root instanceof File)
    {
      this.sorter.setParentDirectory((File) root);
    }
    if (files != null)
    {
      this.sorter.setSortColumn(columnIndex);
      Arrays.sort(files, this.sorter);
    }
  }
  
  /**
   * Sets the view mode for presenting the files. If the type is 2 or 4
   * column formats, set the columnCount accordingly
   * 
   * @param viewMode the viewMode to use
   */
  public final void setViewMode(int viewMode)
  {
    this.viewMode = viewMode;
    if (viewMode == 4 || viewMode ==
        2)
    {
      // Requires setTable first, or this throws NullPointerException for modes 2 and 4. Other
      // modes keep four columns and the current row height.
      this.table.setRowHeight(25);
      this.columnCount = viewMode;
    }
    else
    {
      this.columnCount = 4;
    }
    // Structure changed makes the table rebuild its columns with the new count.
    this.fireTableStructureChanged();
  }
  
  /**
   * Clears the model; does nothing here
   */
  public void clear()
  {
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
   */
  @Override
  public Class getColumnClass(int col)
  {
    if (viewMode == 1)
    {
      // In view mode 1 every column uses the icon class.
      return fileIcon.getClass();
    }
    if (col == 0)
    {
      return fileIcon.getClass();
    }
    return String.class;
  }
  
  /**
   * Returns flag indicating if Windows conventions are used. Directories
   * in windows show an empty size
   * 
   * @return flag indicating if Windows converntions are to be used
   */
  public final boolean isWindowsStyle()
  {
    return windowsStyle;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#getRowCount()
   */
  @Override
  public int getRowCount()
  {
    if (files == null) return 0;
    return files.length;
  }

  /**
   * @param table The table to set.
   */
  public final void setTable(FileTable table)
  {
    this.table = table;
  }
}
