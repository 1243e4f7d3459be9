/*
 * Parses an inline schema with two capability markers and checks that each marker collects the
 * entities declared after it, up to the next marker. The entity before the first marker belongs to
 * no capability. Entity names inside a plain comment are not collected.
 */
package de.weltenia.schemagen.tools.express;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ExpSchemaCapabilityReaderTest {

	@Test
	public void markersOwnTheEntitiesUpToTheNextMarker() throws Exception {
		ExpSchemaCapabilityReader reader = new ExpSchemaCapabilityReader(new BufferedReader(new StringReader(
				"SCHEMA Cap_schema;\n"
				+ "ENTITY Before;\n  a : STRING;\nEND_ENTITY;\n"
				+ "(*:CAP1 Long name *)\n"
				+ "ENTITY First;\n  a : STRING;\nEND_ENTITY;\n"
				// ',' is no word character, so the tokenizer gives it no word.
				+ "(* a plain comment: ENTITY Hidden, Other; *)\n"
				+ "ENTITY Second;\n  a : STRING;\nEND_ENTITY;\n"
				+ "(*:CAP2 Other *)\n"
				+ "ENTITY Third;\n  a : STRING;\nEND_ENTITY;\n"
				+ "END_SCHEMA;\n")));
		reader.parse();

		// Two markers give two capabilities, in the order they appear in the text.
		List<ExpCapability> capabilities = reader.getCapabilities("Cap_schema");
		assertEquals(2, capabilities.size());
		ExpCapability cap1 = capabilities.get(0);
		assertEquals(Arrays.asList("CAP1", "Long name"), Arrays.asList(cap1.getCapabilityShortName(), cap1.getCapabilityLongName()));
		// Hidden stays out of CAP1, although the comment between First and Second contains "ENTITY
		// Hidden".
		assertEquals(Arrays.asList("First", "Second"), cap1.getExpObjects());
		assertEquals(Collections.singletonList("Third"), capabilities.get(1).getExpObjects());
	}
}
