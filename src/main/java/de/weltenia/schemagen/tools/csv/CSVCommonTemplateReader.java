/*
 * Loads a semicolon-separated template whose rows pair a signature such as name(p1, p2) with a
 * definition text, and fills in those definitions on request. parseCSV reads all rows, checks the
 * header and builds three maps keyed by the lowercased signature name: the full signature text,
 * the definition and the parameter names. getDefinition must only be called after parseCSV has
 * run, because the maps are created there. It checks the argument count and then replaces each
 * &name placeholder with the matching argument.
 */
package de.weltenia.schemagen.tools.csv;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVCommonTemplateReader {
  private static final Logger logger = Logger.getLogger(CSVCommonTemplateReader.class.getName());
  
  private String commonTemplateFilePath;
  
  /**
   * Holds all raw rows, header included, until parseCSVRows removes the header.
   */
  private List<String[]> csvRows;

  private Map<String, String> signatureNameToDefinition;
  private Map<String, String> signatureNameToSignatureNameWithParams;
  private Map<String, String[]> signatureNameToParams;
  
  public CSVCommonTemplateReader(String commonTemplateFilePath) {
    this.commonTemplateFilePath = commonTemplateFilePath;
  }

  /**
   * Returns false when the file is missing, unreadable or empty. A failed header check is logged
   * but does not stop parsing.
   */
  public boolean parseCSV() {
    File commonTemplateFile = new File(commonTemplateFilePath);
    
    if(!commonTemplateFile.exists()) {
      logger.log(Level.SEVERE, "Common template file not exists! Defined path: \"" + commonTemplateFilePath + "\"");
      return false;
    }
    
    readRows();        
    // Also reached when reading failed, because readRows leaves the list empty after an
    // IOException.
    if(csvRows.isEmpty()) {
      return false;
    }
    checkColumnNames();
    parseCSVRows();
    
    return true;
  }
  
  private void readRows(){    
    csvRows = new ArrayList<String[]>();
    try (CSVReader reader = new CSVReader(new FileReader(commonTemplateFilePath), ';')) {
      csvRows.addAll(reader.readAll());
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Error occurred when trying to read csv rows. " + e.getMessage());
    }
  }

  private boolean checkColumnNames() {
    // Expects the header row to have at least two fields, and compares their names ignoring case.
    String[] columnsRow = csvRows.get(0);
    
    if(!columnsRow[0].equalsIgnoreCase("Signature") || !columnsRow[1].equalsIgnoreCase("Definition")){
      logger.log(Level.WARNING, "Expected column names: \"Signature\" and \"Definition\". Defined columns: " + columnsRow[0] + " and " + columnsRow[1] );
      return false;
    }
    
    return true;
  }
 
  private void parseCSVRows() {            
    signatureNameToSignatureNameWithParams = new HashMap<String, String>();
    signatureNameToDefinition = new HashMap<String, String>();
    signatureNameToParams = new HashMap<String, String[]>();
    
    // With the header gone, rowNo+2 in the warnings gives the 1-based row number counting the
    // header.
    csvRows.remove(0);
    
    for(int rowNo=0; rowNo < csvRows.size(); rowNo++) {
      String[] row = csvRows.get(rowNo);
      
      // A blank line is read as a row with one empty field.
      if(row[0].isEmpty() || row.length < 2 || row[1].isEmpty()) {
        String message = (row[0].isEmpty() ? "Missing signature (Row: " + (rowNo+2) + ")" : "") + ( row.length < 2 || row[1].isEmpty() ? "Missing definition (Row: " + (rowNo+2) + ")"  : ""); 
        logger.log(Level.WARNING, message + " in csv mapping template!. ");
        continue;
      }
      
      String signatureNameWithParams = row[0];
      String definition = row[1];
      
      // The signature must contain '(' and ')', and without '(' substring throws. For example,
      // "Area(w, h)" gives the key "area" and, once whitespace is stripped, the params [w, h],
      // while "Area()" gives a single empty parameter name. A later row with the same name in any
      // case overwrites the earlier one.
      String signatureName = signatureNameWithParams.substring(0, signatureNameWithParams.indexOf('('));
      String[] params = signatureNameWithParams.substring(signatureNameWithParams.indexOf('(')+1, signatureNameWithParams.indexOf(')')).replaceAll("\\s", "").split(",");
      signatureNameToSignatureNameWithParams.put(signatureName.toLowerCase(), signatureNameWithParams);
      signatureNameToDefinition.put(signatureName.toLowerCase(), definition);
      signatureNameToParams.put(signatureName.toLowerCase(), params);
    }
  }

  /**
   * Returns "" when the name is unknown or the argument count differs. Example: the definition "&w
   * * &h" with params [w, h] and arguments ("2", "3") gives "2 * 3".
   */
  public String getDefinition(String signatureName, String... params) {
    signatureName = signatureName.toLowerCase();

    if(checkParameters(signatureName, params)) {
      // Longer names sharing a prefix come first, so "&ab" is replaced before "&a".
      Map<String, String> parametersMap = new TreeMap<String, String>(Collections.reverseOrder());
      String[] paramNames = signatureNameToParams.get(signatureName);
      
      for(int i=0; i < paramNames.length; i++) {
        parametersMap.put(paramNames[i], params[i]);
      }   
      
      String definition = signatureNameToDefinition.get(signatureName);
      
      if(definition == null) {
        logger.log(Level.WARNING, "Signature's: "+ signatureName + " definition not found!");
        return "";
      }
      
      for (String paramPlacholder : parametersMap.keySet()) { 
        definition = definition.replace('&' + paramPlacholder, parametersMap.get(paramPlacholder));    
      }

      logger.log(Level.FINE, "Found definition: " + definition);
      return definition;
    } 

    return "";
  }
  
  /**
   * Looks the name up lowercased; the number of arguments must equal the declared number exactly.
   */
  private boolean checkParameters(String signatureName, String... params) {    
    signatureName = signatureName.toLowerCase();    
    String[] paramNames = signatureNameToParams.get(signatureName);
    
    if(paramNames == null) {
      logger.log(Level.WARNING, "Cannot validate signature's paramters. Check common template csv for: " + signatureName);      
      return false;
    }
    
    if(params.length != paramNames.length){
      // For example, the arguments ("A", "B") are joined to ", A, B" and logged as "A, B".
      StringBuilder builder = new StringBuilder();
      
      for (String boName : params) { 
        builder.append(", " + boName);
      }
      
      String paramsString = builder.toString();
      // strip the leading ", " separator if any parameters were passed
      paramsString = paramsString.length() >= 2 ? paramsString.substring(2, paramsString.length()) : paramsString;
      
      logger.log(Level.WARNING, "Wrong number of signature parameters passed. Signature definition: " + signatureNameToSignatureNameWithParams.get(signatureName) +". Passed parameters: "+ paramsString);      
      return false;
    }
    
    return true;
  }
}
