/*
 * Checks that parseCSV returns false for a missing file and true for a valid one, and how
 * getDefinition fills a definition's & parameters from its arguments in signature order.
 */
package de.weltenia.schemagen.tools.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.weltenia.schemagen.Examples;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVCommonTemplateReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void missingFileIsNotParsed() {
		assertFalse(new CSVCommonTemplateReader(new File(tmp.getRoot(), "none.csv").getPath()).parseCSV());
	}

	@Test
	public void definitionsBindArgumentsByPosition() throws Exception {
		File csv = Examples.write(tmp.newFile("template.csv"),
				"\"Signature\";\"Definition\"\n\n\"link(from, to)\";\"&from -> &to\"\n");
		// The blank line is a row of one field and is skipped.
		CSVCommonTemplateReader reader = new CSVCommonTemplateReader(csv.getPath());
		assertTrue(reader.parseCSV());

		// The signature is found although it is asked for in upper case, and &from and &to take
		// Part and Document by position.
		assertEquals("Part -> Document", reader.getDefinition("LINK", "Part", "Document"));
		// An unknown signature gives an empty string, and so does a known one called with fewer
		// arguments than it declares.
		assertEquals("", reader.getDefinition("unknown", "Part", "Document"));
		assertEquals("", reader.getDefinition("link", "Part"));
	}
}
