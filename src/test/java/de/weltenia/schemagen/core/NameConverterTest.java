/*
 * Runs NameConverter.convert on one underscore-separated name in each of four modes, on a prefixed
 * name, and on an empty name, which must throw.
 */
package de.weltenia.schemagen.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameConverterTest {

	@Test
	public void convertsByMode() throws Exception {
		assertEquals("ExEntId", NameConverter.convert("ex_ent_id", NameConstants.CAMEL_CASE_MODE));
		assertEquals("Ex_ent_id", NameConverter.convert("ex_ent_id", NameConstants.INITIAL_UPPER_MODE));
		assertEquals("exEntId", NameConverter.convert("ex_ent_id", NameConstants.CAMEL_CASE_INITIAL_LOW));
		assertEquals("ex_ent_id", NameConverter.convert("ex_ent_id", NameConstants.PRESERVE_CASE_MODE));
		// With a prefix such as xs:, INITIAL_UPPER_MODE upper-cases the first letter after the
		// colon rather than the first character of the string.
		assertEquals("xs:Name", NameConverter.convert("xs:name", NameConstants.INITIAL_UPPER_MODE));
	}

	@Test(expected = Exception.class)
	public void emptyNameCannotTakeAnInitialUpper() throws Exception {
		NameConverter.convert("", NameConstants.INITIAL_UPPER_MODE);
	}
}
