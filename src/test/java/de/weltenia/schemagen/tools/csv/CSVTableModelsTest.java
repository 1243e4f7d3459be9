/*
 * Parses examples/demo.exp once into a shared reader and flattens each table model into rows of
 * semicolon-joined cells, using getRowCount, getColumnCount and getValueAt. The select table is
 * checked for how nested select membership is shown. The entity table also needs capabilities from
 * a separate ExpSchemaCapabilityReader pass over the same file, and is checked for bounds,
 * redeclared attributes and inverse attributes.
 */
package de.weltenia.schemagen.tools.csv;

import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.express.ExpSchemaCapabilityReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The select and entity tables of the example schema, read row by row as CSVWriter reads them.
 */
public class CSVTableModelsTest {

	private static ExpressSchemaReader reader;

	@BeforeClass
	public static void parseExample() throws Exception {
		reader = new ExpressSchemaReader("examples/demo.exp", new BufferedReader(new FileReader("examples/demo.exp")));
		reader.parse();
	}

	/**
	 * A separator goes before every cell except the first, so a row whose first cell is empty
	 * starts with ";".
	 */
	private static List<String> rows(CSVTableModel model) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < model.getRowCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < model.getColumnCount(); j++) {
				row.append(j == 0 ? "" : ";").append(model.getValueAt(i, j));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void selectTableShowsNestedPaths() {
		// Columns: ApprovalAssignmentSelect, ClassificationAssignmentSelect, DocumentSelect, ItemSelect.
		List<String> rows = rows(new CSVSelectTableModel(reader, "Demo_schema"));
		// Document is a direct member of ClassificationAssignmentSelect and DocumentSelect; its
		// ItemSelect cell lists both the direct mark and the way through DocumentSelect.
		assertTrue(rows.toString(), rows.contains("Document;;x;x;[x, DocumentSelect]"));
		// Drawing is a direct member of ItemSelect and also reached through DocumentSelect.
		assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("Drawing;") && row.endsWith(";x {DocumentSelect}")));
	}

	@Test
	public void entityTableShowsBoundsAndRetypedAttributes() throws Exception {
		// Opens the file again, because the schema parse consumed the first BufferedReader.
		ExpSchemaCapabilityReader capabilities = new ExpSchemaCapabilityReader(new BufferedReader(new FileReader("examples/demo.exp")));
		capabilities.parse();
		List<String> rows = rows(new CSVEntityTableModel(reader, "Demo_schema", capabilities.getCapabilities("Demo_schema")));
		assertTrue(rows.toString(), rows.contains(";sizes;e;m;L[1:?];INTEGER;;;"));
		// components is a SET [0:5] in the schema and is shown as S[0:5], followed by its type.
		assertTrue(rows.toString(), rows.contains(";components;e;m;S[0:5];ItemSelect;;;"));
		// The name row comes from Assembly's SELF\Part.name redeclaration and names Part in its
		// eighth cell.
		assertTrue(rows.toString(), rows.contains(";name;rt;m;;STRING;i;Part;"));
		// The inverse attribute has no type cell and repeats its own name in the last cell.
		assertTrue(rows.toString(), rows.contains(";usedIn;in;m;S[0:?];;;;usedIn"));
	}
}
