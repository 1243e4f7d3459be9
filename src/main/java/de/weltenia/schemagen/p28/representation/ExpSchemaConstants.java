/*
 * Collects string constants in three groups: upper-case keywords, lower-case name fragments, and
 * nested holders of type, entity and entity attribute names.
 */
package de.weltenia.schemagen.p28.representation;

public class ExpSchemaConstants {

    public static final String ENUMERATION = "ENUMERATION";

    public static final String SELECT = "SELECT";

    public static final String STRING = "STRING";

    public static final String REAL = "REAL";

    public static final String BOOLEAN = "BOOLEAN";

    public static final String NUMBER = "NUMBER";

    public static final String INTEGER = "INTEGER";

    public static final String ARRAY = "ARRAY";

    public static final String ARRAY_OF_ARRAY = "ARRAY OF ARRAY";

    public static final String LIST = "LIST";

    public static final String BAG = "BAG";

    public static final String SET = "SET";

    public static final String OPTIONAL = "OPTIONAL";

    public static final String SCHEMA = "SCHEMA";

    public static final String ENTITY = "ENTITY";

    public static final String END_ENTITY = "END_ENTITY";

    public static final String TYPE = "TYPE";

    public static final String END_TYPE = "END_TYPE";

    public static final String WHERE = "WHERE";

    public static final String SIZEOF = "SIZEOF";

    public static final String ENCAPSULATED = "ENCAPSULATED";

    /**
     * Kept in lower case because ConfigDump.sortAttributes tests lowercased attribute names with
     * contains; "roleAssignment" becomes "roleassignment", which contains ASSIGNMENT and is sorted
     * last.
     */
    public static final String RELATIONSHIP = "relationship";

    public static final String ASSIGNMENT = "assignment";

    public static final String LOGICAL = "logical";

    /**
     * The nested classes only group names and hold nothing but constants.
     */
    public static class Types {

	// Types
	public static final String DATETIMESTRING = "DateTimeString";

	public static final String DATETIME = "dateTime";
    }

    public static class Entity {
	// Entities
	public static final String LOCALIZEDSTRING = "LocalizedString";

	public static final String IDENTIFIER = "Identifier";

	public static final String PROPERTYVALUE = "PropertyValue";

	public static class EntityAttribtues {

	    public static final String RELATED = "related";

	    public static final String RELATING = "relating";

	    public static final String ASSIGNED_TO = "assignedTo";

	    public static final String LANGUAGE = "language";

	    public static final String LANGUAGES = "languages";
	}
    }

}
