/*
 * Parses one inline schema once into a shared static reader and checks what ExpressSchemaReader
 * keeps: attributes, including redeclared, aggregate, inverse and derived ones, the text of UNIQUE
 * and WHERE rules and of constants, and how SELECT members are sorted into entity refs, type refs
 * or dropped. read wraps a string in a BufferedReader and calls parse before returning, so the
 * entity and type helpers always look at a parsed schema. The last test builds its own reader from
 * broken text and expects parse to throw ParseError.
 */
package de.weltenia.schemagen.p28.representation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.weltenia.schemagen.core.ParseError;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExpressSchemaReaderTest {

	/**
	 * Holds one construct of each kind the tests query: Inner names the undeclared Unknown, Outer
	 * nests the select Inner and the enumeration Shade, and Circle redeclares Shape.area as
	 * INTEGER.
	 */
	private static final String SCHEMA = "SCHEMA Rules_schema;\n"
			+ "CONSTANT\n  limit : INTEGER := 10;\n  label : STRING := 'x y';\nEND_CONSTANT;\n"
			+ "TYPE Shade = ENUMERATION OF (light, dark);\nEND_TYPE;\n"
			+ "TYPE Inner = SELECT (Circle, Unknown);\nEND_TYPE;\n"
			+ "TYPE Outer = SELECT (Shape, Inner, Shade);\nEND_TYPE;\n"
			+ "ENTITY Shape;\n  area : REAL;\n  marks : LIST [0:?] OF STRING;\n"
			+ "DERIVE\n  code : STRING := 'abc';\n"
			+ "INVERSE\n  owners : SET [0:?] OF Holder FOR held;\n"
			+ "UNIQUE\n  UR1: area, marks;\n"
			+ "WHERE\n  WR1: area > 0;\nEND_ENTITY;\n"
			+ "ENTITY Circle\n  SUBTYPE OF (Shape);\n  SELF\\Shape.area : INTEGER;\nEND_ENTITY;\n"
			+ "ENTITY Holder;\n  held : Shape;\nEND_ENTITY;\n"
			+ "END_SCHEMA;\n";

	private static ExpressSchemaReader reader;

	@BeforeClass
	public static void parse() throws Exception {
		reader = read("rules.exp", SCHEMA);
	}

	/**
	 * Used both by the class setup and by the parse-error test; file is the name the reader puts
	 * into its error messages, as that test's expected message shows.
	 */
	private static ExpressSchemaReader read(String file, String text) throws Exception {
		ExpressSchemaReader esr = new ExpressSchemaReader(file, new BufferedReader(new StringReader(text)));
		esr.parse();
		return esr;
	}

	private static ExpEntity entity(String name) {
		return reader.getEntities("Rules_schema").get(name);
	}

	private static ExpType type(String name) {
		return reader.getTypes("Rules_schema").get(name);
	}

	@Test
	public void readsAttributes() {
		// Circle's SELF\Shape.area redeclaration becomes its first own attribute, under the plain
		// name area and with the new type INTEGER.
		ExpAttribute redeclared = entity("Circle").getAttributes().get(0);
		assertEquals("area", redeclared.getName());
		assertEquals("INTEGER", redeclared.getTypeRef());

		// The bounds of marks come back as strings: LIST [0:?] gives "0" and "unbounded".
		ExpAggregateObject bounds = entity("Shape").getAttributesMap().get("marks").getExpAggregateObjects().get(0);
		assertEquals(Arrays.asList("LIST", "0", "unbounded"),
				Arrays.asList(bounds.getAggregateName(), bounds.getLowerBound(), bounds.getUpperBound()));

		ExpAttribute inverse = entity("Shape").getAttributesMap().get("owners");
		assertEquals(Arrays.asList("Holder", "held"), Arrays.asList(inverse.getInverseEntityName(), inverse.getInverseEntityAttrName()));

		ExpAttribute derived = entity("Shape").getDerivedAttributes().get(0);
		assertEquals(Arrays.asList("code", "STRING", "'abc'"),
				Arrays.asList(derived.getName(), derived.getTypeRef(), derived.getDerivedAttributeValue()));
	}

	@Test
	public void keepsRuleAndConstantText() {
		// Each rule and constant is kept as its source text without the closing semicolon; the
		// constant label keeps its quotes and inner space.
		assertEquals(Collections.singletonList("UR1: area, marks"), entity("Shape").getUniqueDefinitions());
		assertEquals(Collections.singletonList("WR1: area > 0"), entity("Shape").getWhereDefinitions());
		assertEquals(Arrays.asList("limit : INTEGER := 10", "label : STRING := 'x y'"), reader.getConstants("Rules_schema"));
	}

	@Test
	public void sortsSelectMembersIntoEntitiesAndTypes() {
		assertEquals(Arrays.asList("light", "dark"), type("Shade").getEnumerations());
		assertEquals(Collections.singletonList("Shape"), type("Outer").getEntityRefs());
		assertEquals(Arrays.asList("Inner", "Shade"), type("Outer").getTypeRefs());
		// Unknown is neither an entity nor a type and is dropped.
		assertEquals(Collections.singletonList("Circle"), type("Inner").getEntityRefs());
		assertEquals(Collections.emptyList(), type("Inner").getTypeRefs());
	}

	@Test
	public void unclosedCommentIsAParseError() throws Exception {
		try {
			read("broken.exp", "SCHEMA Broken_schema;\n\nENTITY A;\n(* never closed\nEND_ENTITY;");
			fail("ParseError expected");
		} catch (ParseError e) {
			assertEquals("broken.exp : line 5 : Comment is not closed. *) - is missing", e.getMessage());
		}
	}
}
