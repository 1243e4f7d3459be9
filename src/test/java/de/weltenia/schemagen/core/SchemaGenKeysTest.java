package de.weltenia.schemagen.core;

import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.Examples;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SchemaGen on a schema of its own: a SELECT nested in another, and an entity that is found only
 * through its supertypes.
 */
public class SchemaGenKeysTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String xsd;

	@BeforeClass
	public static void runSchemaGen() throws Exception {
		File dir = tmp.getRoot();
		Examples.write(new File(dir, "keys.exp"), "SCHEMA Keys_schema;\n"
				+ "TYPE NestedSelect = SELECT (Memo);\nEND_TYPE;\n"
				+ "TYPE OuterSelect = SELECT (Book, NestedSelect);\nEND_TYPE;\n"
				+ "TYPE PageSelect = SELECT (Page, Memo);\nEND_TYPE;\n"
				+ "ENTITY Book;\n  title : STRING;\nEND_ENTITY;\n"
				+ "ENTITY Page\n  SUBTYPE OF (Book);\n  number : INTEGER;\nEND_ENTITY;\n"
				+ "ENTITY Sheet\n  SUBTYPE OF (Page);\n  size : STRING;\nEND_ENTITY;\n"
				+ "ENTITY Memo;\n  text : STRING;\nEND_ENTITY;\n"
				+ "ENTITY Note;\n  content : PageSelect;\n  sheet : Sheet;\n  about : OPTIONAL OuterSelect;\nEND_ENTITY;\n"
				+ "END_SCHEMA;\n");
		Examples.write(new File(dir, "root_elements.txt"), "Book\n");
		Examples.write(new File(dir, "attr_by_ref.txt"), "NestedSelect.*\nNote.Sheet\n");
		Examples.write(new File(dir, "select_containment.txt"), "");
		Examples.write(new File(dir, "relationship_entities.txt"), "");
		Examples.runSchemaGen(dir, "exp", "keys.exp", "config", "false");
		xsd = Examples.read(new File(dir, "out/Keys_schema.xsd"));
	}

	@Test
	public void selectWhoseNestedMembersAreReferencedIsAReference() {
		// Book is a root and NestedSelect.* references Memo, so every member of OuterSelect is.
		assertTrue(xsd.contains("<xsd:element name=\"About\" type=\"cmn:Reference\" minOccurs=\"0\">"));
	}

	@Test
	public void keySelectorJoinsTheSupertypesPaths() {
		// Sheet has no place of its own; its supertype Page is found in Note, and Book is a root.
		assertTrue(xsd.contains("<xsd:key name=\"Sheet_key\" >\n<xsd:selector xpath=\".//Note/Content/Page|DataContainer/Book\" />"));
	}
}
