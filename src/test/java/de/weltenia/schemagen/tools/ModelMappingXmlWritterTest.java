/*
 * Calls writeModelMappingFile directly with in-memory rows and, optionally, a parsed common
 * template, then compares the XML it wrote. write puts the template header before the given rows.
 * In the outputs, a row with a BO name becomes an entity element and a following row with an
 * Attribute becomes one of its attributes. template writes a CSV with two definitions and parses
 * it, failing the test if parseCSV returns false.
 */
package de.weltenia.schemagen.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.Examples;
import de.weltenia.schemagen.tools.csv.CSVCommonTemplateReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ModelMappingXmlWritter as ModelMappingXmlGen uses it: rows of a filled mapping template and,
 * with -t, a parsed common template.
 */
public class ModelMappingXmlWritterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(CSVCommonTemplateReader template, String[]... rows) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		// Passed first, as a read mapping template would hold it; the rows after it are the data.
		list.add(new String[] { "BO", "Attribute", "ARM Element", "Source", "Rules", "Reference path" });
		for (String[] row : rows) {
			list.add(row);
		}
		File out = new File(tmp.getRoot(), "out.xml");
		new ModelMappingXmlWritter().writeModelMappingFile(out.getPath(), list, template);
		return Examples.read(out);
	}

	private CSVCommonTemplateReader template() throws Exception {
		File csv = Examples.write(tmp.newFile("template.csv"),
				"\"Signature\";\"Definition\"\n\"ident(e, t)\";\"&e.id = &t.id\"\n\"named(e)\";\"&e.name\"\n");
		CSVCommonTemplateReader reader = new CSVCommonTemplateReader(csv.getPath());
		assertTrue(reader.parseCSV());
		return reader;
	}

	@Test
	public void toAssertionTakesTheTargetAfterTo() throws Exception {
		// ^TO_ASSERTION takes the target named after "to" in the attribute cell, so ident(Motor,
		// ^TO_ASSERTION) expands to Motor.id = Part.id, and "(as shaft)" gives the attribute name.
		String xml = write(template(), new String[] { "Motor", "", "", "", "", "" },
				new String[] { "", "Motor to Part (as shaft)", "", "", "", "/ident(Motor, ^TO_ASSERTION)/" });
		assertTrue(xml, xml.contains("<ba attribute=\"shaft\" assertion_to=\"Part\"><refpath>Motor.id = Part.id</refpath></ba>"));
	}

	@Test
	public void referencePathExpansionRules() throws Exception {
		String xml = write(template(), new String[] { "Part", "", "", "", "", "" },
				new String[] { "", "a", "", "", "", "/MAPPING_OF(Part)/ /named(Part)/" },
				new String[] { "", "b", "", "", "", "/named/" });
		// A MAPPING_OF signature leaves the whole cell unexpanded, slashes kept.
		assertTrue(xml, xml.contains("<ba attribute=\"a\"><refpath>/MAPPING_OF(Part)/ /named(Part)/</refpath></ba>"));
		// A slash block without parentheses empties the cell.
		assertTrue(xml, xml.contains("<ba attribute=\"b\"><refpath></refpath></ba>"));
	}

	@Test
	public void bareLineFeedsBecomeCrLf() throws Exception {
		// With a null template nothing is expanded. The bare \n in the ARM cell becomes \r\n,
		// while the \r\n already in the rules cell stays as it is, and empty cells produce no
		// element.
		String xml = write(null, new String[] { "Part", "", "line1\nline2", "", "a\r\nb", "" });
		assertEquals("<?xml version=\"1.0\" ?><mapping_table><be entity=\"Part\"><armelt>line1\r\nline2</armelt>"
				+ "<rules>a\r\nb</rules></be></mapping_table>", xml);
	}
}
