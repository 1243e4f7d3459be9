/*
 * Parses a small inline EXPRESS schema once, runs AP242PreProcessing on the resulting reader, and
 * checks the rewritten model through shared static fields. preProcess must call parse before the
 * pre-processing, which takes the schema name the parser found. The entity map is fetched only
 * afterwards, so every test sees the changed entities. One test covers a relationship attribute
 * moved onto its target entity, the other the mapping of EXPRESS types to XSD type names.
 */
package de.weltenia.schemagen.ap242;

import static org.junit.Assert.assertEquals;

import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pre-processing run on a freshly parsed reader, as SchemaGen does before XsdGen.
 */
public class AP242PreProcessingTest {

	private static Map<String, ExpEntity> entities;
	private static ExpressSchemaReader reader;

	@BeforeClass
	public static void preProcess() throws Exception {
		reader = new ExpressSchemaReader("pre.exp", new BufferedReader(new StringReader("SCHEMA Pre_schema;\n"
				+ "TYPE DateTimeString = STRING;\nEND_TYPE;\n"
				+ "ENTITY Item;\n  itemId : STRING;\n  mass : REAL;\n  count : NUMBER;\n  valid : LOGICAL;\nEND_ENTITY;\n"
				+ "ENTITY ItemRelationship;\n  relating : Item;\n  related : Item;\nEND_ENTITY;\n"
				+ "END_SCHEMA;\n")));
		reader.parse();
		new AP242PreProcessing(reader).doAp242PreProcessing(reader.getSchemaName());
		entities = reader.getEntities("Pre_schema");
	}

	/**
	 * Throws a NullPointerException when the entity itself is absent, because the map lookup is
	 * chained straight into getAttributesMap.
	 */
	private static ExpAttribute attribute(String entity, String name) {
		return entities.get(entity).getAttributesMap().get(name);
	}

	@Test
	public void relatingAttributeMovesToItsTarget() {
		ExpAttribute moved = attribute("Item", "ItemRelationship");
		assertEquals(Arrays.asList("ItemRelationship", "0", "unbounded"),
				Arrays.asList(moved.getTypeRef(), moved.getLowerBound(), moved.getUpperBound()));
		// The relating attribute has left ItemRelationship, so only related remains: one attribute
		// where the schema declared two.
		assertEquals(1, entities.get("ItemRelationship").getAttributes().size());
		assertEquals("related", entities.get("ItemRelationship").getAttributes().get(0).getName());
	}

	@Test
	public void mapsTypesToXsdNames() {
		// itemId is checked through its type ref, which becomes Id, while the numeric and logical
		// attributes are checked through their base type.
		assertEquals("Id", attribute("Item", "itemId").getTypeRef());
		assertEquals(Arrays.asList("double", "decimal", "boolean"), Arrays.asList(attribute("Item", "mass").getBaseType(),
				attribute("Item", "count").getBaseType(), attribute("Item", "valid").getBaseType()));
		assertEquals("dateTime", reader.getTypes("Pre_schema").get("DateTimeString").getType());
	}
}
