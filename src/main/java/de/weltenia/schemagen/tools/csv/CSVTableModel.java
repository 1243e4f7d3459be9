/*
 * A read-only grid of string cells, with column names and a header visibility flag, which
 * CSVWriter consumes.
 */
package de.weltenia.schemagen.tools.csv;

public interface CSVTableModel
{
   public String getValueAt(int row, int col);
   public int getColumnCount();
   public int getRowCount();
   public String getColumnName(int col);
   public boolean areColumnsVisible();
}
