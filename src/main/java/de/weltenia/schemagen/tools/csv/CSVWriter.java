/*
 * Writes a CSVTableModel to a file as delimited text, with every cell quoted and an optional
 * header row first.
 */
package de.weltenia.schemagen.tools.csv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CSVWriter
{
   public static final char COMMA_SEPARATOR = ',';
   public static final char SEMICOLON_SEPARATOR = ';';
   
   /**
    * The separator goes between cells and a newline follows the last cell of each row; a model
    * with zero columns writes no lines at all, not even newlines.
    */
   public void write(File file, CSVTableModel model, char separator) throws IOException 
   {
      FileWriter writer = new FileWriter(file);
      BufferedWriter bufferedWriter = new BufferedWriter(writer);
      try
      {
         // print header:
         if (model.areColumnsVisible())
         {
            for (int i = 0; i < model.getColumnCount(); i++)
            {
            
               bufferedWriter.write(encodeValue(model.getColumnName(i)));
               if (i < model.getColumnCount() - 1) bufferedWriter.write(separator);
               else bufferedWriter.newLine();
            }
         }
      
         // print data:
         for (int i = 0; i < model.getRowCount(); i++) 
         {
            for (int j = 0; j < model.getColumnCount(); j++) 
            {
           
               bufferedWriter.write(encodeValue(model.getValueAt(i, j)));
               if (j < model.getColumnCount() - 1) bufferedWriter.write(separator);
               else bufferedWriter.newLine();
            }
         }
      }
      finally
      {
         // Closing the BufferedWriter also closes the FileWriter beneath it, and the finally block
         // does this even when the model throws partway through.
         bufferedWriter.close();
      }
   }
   
   /**
    * Wraps the value in double quotes without changing its content; a null becomes "null" in
    * quotes through string concatenation.
    */
   protected String encodeValue(String toEncode) 
   {
      toEncode = "\"" + toEncode + "\"";
      return toEncode;
   }
}
