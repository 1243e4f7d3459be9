/*
 * Runs ModelMappingXmlGen once on both example mapping files with -t and the common template, then
 * reads the XML written next to each CSV. The first output is checked for an entity element and
 * for an attribute whose reference path was expanded through the template. The second output is
 * checked only for its own entity.
 */
package de.weltenia.schemagen.tools;

import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.Examples;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ModelMappingXmlGen keeps its options in static fields, so each run has a test class (and JVM) of
 * its own.
 */
public class ModelMappingXmlGenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesXmlBesideEachInputExpandingTheTemplate() throws Exception {
		File dir = Examples.copyTo(tmp.getRoot());

		ModelMappingXmlGen.main(new String[] { new File(dir, "mapping_cap1.csv").getPath(),
				new File(dir, "mapping_cap2.csv").getPath(), "-t", new File(dir, "common_template.csv").getPath() });

		String xml = Examples.read(new File(dir, "mapping_cap1.xml"));
		assertTrue(xml.contains("<be entity=\"Part\"><armelt>Part</armelt><source>ISO 10303-242</source>"));
		// The refpath holds the expanded definition text, not the signature between slashes that
		// stays when no template is given.
		assertTrue(xml.contains("<ba attribute=\"manual\" assertion_to=\"Document\"><armelt>Part.manual</armelt><refpath>Part.id = Document.id</refpath></ba>"));
		assertTrue(Examples.read(new File(dir, "mapping_cap2.xml")).contains("<be entity=\"ApprovalAssignment\">"));
	}
}
