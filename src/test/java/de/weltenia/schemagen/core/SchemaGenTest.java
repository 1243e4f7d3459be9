package de.weltenia.schemagen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.Examples;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One SchemaGen run on the example properties (config=true), as "-properties FILE" starts it, and
 * one bad start in a JVM of its own.
 */
public class SchemaGenTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String xsd;
	private static String config;

	@BeforeClass
	public static void runSchemaGen() throws Exception {
		File dir = Examples.copyTo(tmp.getRoot());
		Examples.runSchemaGen(dir);

		xsd = Examples.read(new File(dir, "out/Demo_schema.xsd"));
		config = Examples.read(new File(dir, "out/p28_cfg_Demo_schema.xml"));
	}

	private static String complexType(String name) {
		Matcher m = Pattern.compile("<xsd:complexType name=\"" + name + "\".*?</xsd:complexContent></xsd:complexType>", Pattern.DOTALL).matcher(xsd);
		assertTrue("complexType " + name, m.find());
		return m.group();
	}

	@Test
	public void writesXsdWithRootKeysAndMovedRelationship() {
		assertTrue(xsd.contains("<xsd:key name=\"Part_key\" >\n<xsd:selector xpath=\"DataContainer/Part\" />"));
		assertTrue(xsd.contains("<xsd:keyref name=\"PartRelationship_Related_ref\" refer=\"Part_key\" >"));
		// PartRelationship.relating : Part moves to Part under the relationship's name.
		assertTrue(complexType("Part").contains("<xsd:element name=\"PartRelationship\" type=\"cmn:Reference\" minOccurs=\"0\" maxOccurs=\"unbounded\">"));
		assertTrue(complexType("PartRelationship").contains("name=\"Related\""));
	}

	@Test
	public void writesConfigMarkingMovedAttributesNew() {
		assertTrue(config.contains("<entity select=\"Part\" exp-type=\"root\">"));
		assertTrue(config.contains("<attribute name=\"PartRelationship\" map=\"cmn:Reference\" keep=\"true\" new=\"true\">"));
		assertTrue(config.contains("<attribute name=\"Weight\" map=\"xsd:double\" keep=\"true\"></attribute>"));
	}

	@Test
	public void configContainerChoiceUsesMinOccurs() {
		assertTrue(config.contains("&lt;xsd:choice minOccurs=&quot;0&quot; maxOccurs=&quot;unbounded&quot;&gt;"));
	}

	@Test
	public void placeholderArgumentShowsUsageAndExitsWithStatus2() throws Exception {
		// "-config config" repeats the usage text's placeholder instead of giving a setting.
		File log = new File(tmp.getRoot(), "usage.log");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), SchemaGen.class.getName(), "-config", "config", "-exp", "demo.exp")
				.redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(2, process.waitFor());
		assertTrue(Examples.read(log).contains("Usage: cmd params"));
	}

	@Test
	public void xsdKeysOfAbstractSubtypesAndReferencedSelects() {
		// Drawing is abstract and a subtype of Document, so it shares Document's key.
		assertTrue(xsd.contains("<xsd:keyref name=\"Document_Subject_Drawing_ref\" refer=\"Document_key\" >"));
		assertTrue(!xsd.contains("Drawing_key"));
		// Every member of DocumentSelect is referenced (DocumentSelect.* in attr_by_ref).
		assertTrue(complexType("Part").contains("<xsd:element name=\"Manual\" type=\"cmn:Reference\" minOccurs=\"0\">"));
	}
}
