/*
 * Runs ModelMappingXmlGen on both example mapping files with -m and checks that a single merged
 * XML file is written and that no per-input file appears. user.dir is pointed at the copied folder
 * first, so the merged file is looked for there. The rule gives each test a fresh folder.
 */
package de.weltenia.schemagen.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.Examples;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelMappingXmlGenMergeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mergesInputsIntoOneFileInTheWorkingDirectory() throws Exception {
		File dir = Examples.copyTo(tmp.getRoot());
		System.setProperty("user.dir", dir.getPath());

		ModelMappingXmlGen.main(new String[] { new File(dir, "mapping_cap1.csv").getPath(),
				new File(dir, "mapping_cap2.csv").getPath(), "-m" });

		String xml = Examples.read(new File(dir, "merged_mapping.xml"));
		// Entities of both files, sorted by name; without -t the reference paths stay as written.
		assertTrue(xml.matches("(?s).*<be entity=\"ApprovalAssignment\">.*<be entity=\"Document\">.*<be entity=\"Part\">.*"));
		assertTrue(xml.contains("<refpath>/named(Part)/</refpath>"));
		// With -m, no XML is written beside the first input.
		assertFalse(new File(dir, "mapping_cap1.xml").exists());
	}
}
