/*
 * Shared string constants for the generator: configuration and property keys, the name-conversion
 * mode names and the type names written into attributes and types.
 */
package de.weltenia.schemagen.core;

public class NameConstants {
	public static final String PROPERTIES = "properties";
	public static final String NILLABLE = "nillable";
	public static final String PREFIX = "prefix";
	public static final String NAMESPACE = "namspace";
	public static final String URI = "uri";
	public static final String CONFIG = "config";
	public static final String EXP = "exp";
	public static final String XSD = "xsd";
	public static final String LOG = "log";
	
	public static final String UNBOUNDED = "unbounded";
	
	/**
	 * NameConverter.convert compares its mode argument with these by equals. Any other value, such
	 * as PRESERVE_CASE_MODE, leaves the name unchanged apart from a prefix.
	 */
	public static final String CAMEL_CASE_MODE = "camel-case";
	public static final String INITIAL_UPPER_MODE = "initial-upper";
	public static final String PRESERVE_CASE_MODE = "preserve-case";
	
	/**
	 * Keys used to look up generator settings, kept in one place so every reader uses the same
	 * spelling.
	 */
	public static final String OUTPUTDIR = "outputdir";
	public static final String ADD_DOCUMENTATION = "add_documentation";
	public static final String ADD_SELECT_DOCUMENTATION = "add_select_documentation";
	public static final String REF_TYPE = "reference_type";
	public static final String NILLABLE_ELEMENTS = "nillable_elements";
	public static final String ADD_NEW_IMPLEMENTS_INFO = "add_new_implements_info";
	public static final String CAMEL_CASE_INITIAL_LOW = "camel-case-initial-low";
	public static final String KEEP_ROOT_OBJECTS_ORDER = "keep_root_objects_order";
	public static final String RELATIONSHIP_ENTITIES = "relationship_entities";
	public static final String IMPORTS = "imports";
	
	/**
	 * Lowercase type names written by AP242PreProcessing when it maps EXPRESS types. For example,
	 * REAL becomes DOUBLE and NUMBER becomes DECIMAL.
	 */
	public static final String STRING = "string";
	public static final String DOUBLE = "double";
	public static final String BOOLEAN = "boolean";
	public static final String NUMBER = "number";
	public static final String DECIMAL = "decimal";
	public static final String INTEGER = "integer";

}
