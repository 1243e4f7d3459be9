/*
 * Reads semicolon-separated files into lists of field arrays, either from one file or from several
 * files concatenated in the order of the given paths.
 */
package de.weltenia.schemagen.tools.csv;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CSVFileReader {

    public List<String[]> getCSVRows(String path){
        return readRows(path);
    }  
    
    public List<String[]> getCSVRows(List<String> csvPaths){      
        List<String[]> rows = new ArrayList<String[]>();
        for(String path : csvPaths){
            rows.addAll(readRows(path));
        }
        return rows;                
    }

    /**
     * A file that cannot be read prints a stack trace and contributes an empty list, so the
     * combined result simply lacks its rows.
     */
    private List<String[]> readRows(String filePath) {
        List<String[]> rows = new ArrayList<String[]>();
        try (CSVReader reader = new CSVReader(new FileReader(filePath), ';')) {
            rows = reader.readAll();
        } catch (IOException exception) {
            exception.printStackTrace();            
        }
        return rows;
    }

}
