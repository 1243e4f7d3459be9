/*
 * Each test copies the example inputs into a fresh temporary folder, runs one tool's main on
 * demo.exp or on a schema written there, and reads the file the tool writes beside its input.
 * PrettyPrintGen writes bo_model.exp; SelectTableGen, EntityTableGen and CapabilityTableGen write
 * CSV tables named after the schema; ModelMappingTemplateGen writes one template per capability;
 * AssignmentListGen writes a text list. ASSIGNMENT_SCHEMA supplies lower-case names that the
 * example schema lacks.
 */
package de.weltenia.schemagen.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.Examples;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that read one EXPRESS schema, each run through its main on the example schema.
 */
public class SchemaToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set again before each test, because the rule gives each test its own temporary folder.
	 */
	private File dir;
	private String schema;

	/** A lower-case assignment select, and an inverse attribute named like a well-known one. */
	private static final String ASSIGNMENT_SCHEMA = "SCHEMA Assign_schema;\n"
			+ "TYPE approvalassignmentselect = SELECT (Part);\nEND_TYPE;\n"
			+ "ENTITY Part;\n  id : STRING;\nINVERSE\n  role : SET [0:?] OF approvalassignment FOR assignedTo;\nEND_ENTITY;\n"
			+ "ENTITY approvalassignment;\n  assignedApproval : STRING;\n  assignedTo : Part;\nEND_ENTITY;\n"
			+ "END_SCHEMA;\n";

	@Before
	public void copyExamples() throws IOException {
		dir = Examples.copyTo(tmp.getRoot());
		schema = new File(dir, "demo.exp").getPath();
	}

	private String output(String name) throws IOException {
		return Examples.read(new File(dir, name));
	}

	@Test
	public void prettyPrintGenWritesSortedSchemaBesideInput() throws Exception {
		PrettyPrintGen.main(new String[] { schema });
		String exp = output("bo_model.exp");
		assertTrue(exp.contains("\nSCHEMA Demo_schema;"));
		// Aggregates are printed with no space before the bracket, as SET[0:5], and the redeclared
		// attribute keeps its SELF\Part prefix.
		assertTrue(exp.contains("ENTITY Assembly\n  SUBTYPE OF(Part);\n  SELF\\Part.name : STRING;\n  components : SET[0:5] OF ItemSelect;\nEND_ENTITY;"));
		assertTrue(exp.contains("INVERSE\n  usedIn : SET[0:?] OF PartRelationship FOR related;"));
		// The file ends directly after END_SCHEMA; with no final newline.
		assertTrue(exp.endsWith("END_SCHEMA;"));
	}

	@Test
	public void prettyPrintGenReadsOnlyTheFirstSchemaOfAFile() throws Exception {
		// The file holds two complete schemas, and only the first must reach the output.
		File two = Examples.write(new File(dir, "two.exp"), "SCHEMA First_schema;\nENTITY Alpha;\n  a : STRING;\nEND_ENTITY;\nEND_SCHEMA;\n"
				+ "SCHEMA Second_schema;\nENTITY Beta;\n  b : STRING;\nEND_ENTITY;\nEND_SCHEMA;\n");
		PrettyPrintGen.main(new String[] { two.getPath() });
		String exp = output("bo_model.exp");
		assertTrue(exp.contains("SCHEMA First_schema;") && exp.contains("ENTITY Alpha;"));
		assertFalse(exp.contains("Second_schema") || exp.contains("Beta"));
	}

	@Test
	public void prettyPrintGenWritesInverseAttributesOnlyAsInverse() throws Exception {
		PrettyPrintGen.main(new String[] { Examples.write(new File(dir, "assign.exp"), ASSIGNMENT_SCHEMA).getPath() });
		// role appears under INVERSE only, not also among Part's explicit attributes, although
		// approvalassignment and assignedTo look like an assignment pair.
		assertTrue(output("bo_model.exp").contains("ENTITY Part;\n  id : STRING;\nINVERSE\n  role : SET[0:?] OF approvalassignment FOR assignedTo;\nEND_ENTITY;"));
	}

	@Test
	public void selectTableGenWritesSelectColumns() throws Exception {
		SelectTableGen.main(new String[] { schema });
		String csv = output("select_tables_Demo_schema.csv");
		// The header is an empty corner cell followed by the select names in sorted order; every
		// cell is quoted and cells are separated by semicolons.
		assertTrue(csv.startsWith("\"\";\"ApprovalAssignmentSelect\";\"ClassificationAssignmentSelect\";\"DocumentSelect\";\"ItemSelect\"\n"));
		// Part is a member of three of the four selects and is absent from DocumentSelect.
		assertTrue(csv.contains("\n\"Part\";\"x\";\"x\";\"\";\"x\"\n"));
		// DocumentSelect lists Drawing together with its supertype Document.
		assertTrue(csv.contains("\n\"Drawing\";\"x\";\"\";\"(x, Document)\";\"x {DocumentSelect}\"\n"));
	}

	@Test
	public void entityTableGenWritesEntitiesWithCapabilities() throws Exception {
		EntityTableGen.main(new String[] { schema });
		String csv = output("entity_tables_Demo_schema.csv");
		// Assembly's row names its supertype as (<= Part) and ends with CAP1, the capability taken
		// from the schema's markers.
		assertTrue(csv.contains("\"Assembly (<= Part)\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"CAP1\"\n"));
		assertTrue(csv.contains("\"LocalizedString\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"CAP2\"\n"));
		// An attribute row starts with an empty entity cell; colour is typed Colour.
		assertTrue(csv.contains("\"\";\"colour\";\"e\";\"o\";\"\";\"Colour\";\"\";\"\";\"\"\n"));
	}

	@Test
	public void capabilityTableGenListsEntitiesPerMarker() throws Exception {
		CapabilityTableGen.main(new String[] { schema });
		String csv = output("capability_tables_Demo_schema.csv");
		// Each capability opens with its short and long name, followed by one row per entity with
		// an empty first cell.
		assertTrue(csv.startsWith("\"CAP1\";\"Parts and documents\"\n\"\";\"Assembly\"\n"));
		assertTrue(csv.contains("\"CAP2\";\"Approval and classification\"\n\"\";\"ApprovalAssignment\"\n"));
	}

	@Test
	public void modelMappingTemplateGenWritesOneTemplatePerCapability() throws Exception {
		ModelMappingTemplateGen.main(new String[] { schema });
		String cap1 = output("CAP1_mapping_template.csv");
		assertTrue(cap1.startsWith("\"BO\";\"Attribute\";\"ARM Element\";\"Source\";\"Rules\";\"Reference path\"\n"));
		// Attribute rows take the "Part to Drawing (as manual)" form that ModelMappingXmlWritter
		// reads back into an attribute name and an assertion target.
		assertTrue(cap1.contains("\"\";\"Part to Drawing (as manual)\";\"\";\"\";\"\";\"\"\n"));
		assertTrue(output("CAP2_mapping_template.csv").contains("\"ApprovalAssignment\";\"\";\"\";\"\";\"\";\"\"\n"));
	}

	@Test
	public void assignmentListGenListsWhatEachAssignmentSelectAllows() throws Exception {
		AssignmentListGen.main(new String[] { schema });
		String txt = output("assignment_tables_Demo_schema.txt");
		// ApprovalAssignmentSelect sorts first among Part's candidates and must be listed too.
		assertTrue(txt.contains("Entity: Drawing\nNOTE The following additional data can be assigned to a Drawing: Document\n"));
		// Part's list ends with "and STRING." while Drawing's single entry has neither "and" nor a
		// full stop.
		assertTrue(txt.contains("Entity: Part\nNOTE The following additional data can be assigned to a Part: Document, and STRING.\n"));
		// ApprovalAssignment still gets a line when there is nothing to list, so the sentence
		// stops after the colon.
		assertTrue(txt.contains("assigned to an ApprovalAssignment: \n"));
	}

	@Test
	public void assignmentListGenMatchesSelectNamesInAnyCase() throws Exception {
		// The select here is spelled entirely in lower case, and STRING is still listed for Part.
		AssignmentListGen.main(new String[] { Examples.write(new File(dir, "assign.exp"), ASSIGNMENT_SCHEMA).getPath() });
		assertTrue(output("assignment_tables_Assign_schema.txt").contains("Entity: Part\nNOTE The following additional data can be assigned to a Part: STRING\n"));
	}
}
