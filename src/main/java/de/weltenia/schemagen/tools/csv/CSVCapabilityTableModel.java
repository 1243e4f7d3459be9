/*
 * Flattens a list of capabilities into a two-column table: each capability row shows its short and
 * long name and is followed by one row per object name, with an empty first cell.
 */
package de.weltenia.schemagen.tools.csv;

import de.weltenia.schemagen.tools.express.ExpCapability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CSVCapabilityTableModel implements CSVTableModel{
	private int columns = 2;

	private List<Object> rows = new ArrayList<Object>();

	List<ExpCapability> capabilities = null;

	public CSVCapabilityTableModel(List<ExpCapability> capabilities, String schemaName) {
		this.capabilities = capabilities;

		for (ExpCapability expCapability : capabilities) {
			rows.add(expCapability);
			List<String> expObjects = expCapability.getExpObjects();
			// The list returned by getExpObjects is sorted in place, so anything else holding that
			// list sees the new order; for example, objects [b, a] give the rows capability, a, b.
			Collections.sort(expObjects);
			for (String object : expObjects) {
				rows.add(object);
			}
		}
	}

	@Override
	public boolean areColumnsVisible() {
		return false;
	}

	@Override
	public int getColumnCount() {
		return columns;
	}

	@Override
	public String getColumnName(int columnIndex) {		
		return null;
	}

	@Override
	public int getRowCount() {
		   return rows.size();
	}

	@Override
	public String getValueAt(int row, int column) {
		// Rows are told apart by type, and any column other than 0 or 1 yields an empty string.
		Object rootObject = rows.get(row);
				
		if (rootObject instanceof ExpCapability) {
			ExpCapability expCap = (ExpCapability) rootObject;
			if (column == 0) {		  
      return expCap.getCapabilityShortName();
			} else if(column == 1){
			  return expCap.getCapabilityLongName();
			}
		} else {
			if (column == 0) {
				return "";
			} else if(column == 1) {
				return (String) rows.get(row);
			}
		}
		
		return "";
	}
}
