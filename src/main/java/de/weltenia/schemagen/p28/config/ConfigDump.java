/*
 * Writes one XML configuration file per schema, named p28_cfg_<schemaName>.xml and placed in
 * SchemaGen.outputDir. generate opens the stream and writes the XML declaration by hand. It then
 * writes a configuration element holding three option elements and a schema element; the schema
 * element holds includes and namespaces read through PropertyUtil, the container object and any
 * additional objects. After that come one type element per schema type and one entity element per
 * entity, each group in key order. Every private write method uses the writer field that generate
 * creates, so they only work while generate runs, and the option setters must be called before it.
 */
package de.weltenia.schemagen.p28.config;

import de.weltenia.schemagen.core.NameConverter;
import de.weltenia.schemagen.core.SchemaGen;
import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpSchemaConstants;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class is able to create the configuration file for each STEP schema.
 */
public class ConfigDump {
    /**
     * Defaults written into the three option elements when the setters are not called before
     * generate.
     */
    private String namingConvention = "initial-upper";
    private boolean generateKeys = false;
    private String content = "unspecified";
    /**
     * Used only by attributeWasMoved, to look up an attribute's owning entity again by name within
     * this schema.
     */
    private ExpressSchemaReader esr;
    /**
     * Created in generate and used by every private write method; it is null before the first
     * generate call.
     */
    private XMLStreamWriter writer;
    private OutputStream out;
    private String filePath = null;
    private String schemaName = null;
    /**
     * Both maps are copied into TreeMaps when written, so their keys decide the output order and
     * the maps themselves are not changed.
     */
    private Map<String, ExpType> schemaTypes;
    private Map<String, ExpEntity> schemaEntities;
    /**
     * Each string is written unchanged as the implementation attribute of one additionalObject
     * element; the list must not be null, and an empty list writes none.
     */
    private List<String> additionalObjects;

    /**
     * Keeps the given references as they are, so changes made to the maps or the list before
     * generate show up in the output.
     */
    public ConfigDump(Map<String, ExpType> schemaTypes,
	    Map<String, ExpEntity> schemaEntities, ExpressSchemaReader esr,
	    String schemaName, List<String> additionalObjects) throws Exception {
	this.esr = esr;
	this.schemaTypes = schemaTypes;
	this.schemaEntities = schemaEntities;
	this.schemaName = schemaName;
	this.additionalObjects = additionalObjects;
    }

    /**
     * Generates the xml file.
     * 
     * @throws Exception
     */
    public void generate() throws Exception {
	String dir = "";
	if (SchemaGen.outputDir != null) {
	    dir = SchemaGen.outputDir;
	}

	// For example outputDir "gen" and schemaName "ap242" give gen/p28_cfg_ap242.xml on a system
	// whose separator is "/".
	filePath = dir + File.separator + "p28_cfg_" + schemaName
		+ ".xml";
	File file = new File(filePath);

	if (!file.exists()) {
	    file.createNewFile();
	}
	out = new FileOutputStream(filePath);
	try {
	    writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
	    // The declaration below goes straight to the byte stream and bypasses the writer, so the
	    // writer must have nothing buffered at this point or its output would land before the
	    // declaration.
	    writer.flush();

	    out.write(("<?xml version=\"1.0\" encoding=\""
		    + "UTF-8" + "\"" + "?>").getBytes());
	    writer.writeCharacters("\n");

	    writer.writeStartElement("configuration");
	    // The schema name is lowercased here, so "AP242" becomes "ap242", while the file name
	    // keeps the original case.
	    writer.writeAttribute("schema", schemaName.toLowerCase());
	    writer.writeAttribute("xmlns", SchemaGen.xmlns);
	    writer.writeStartElement("option");
	    writer.writeAttribute("generate-keys", String.valueOf(generateKeys));
	    writer.writeEndElement();
	    writer.writeStartElement("option");
	    writer.writeAttribute("naming-convention", namingConvention);
	    writer.writeEndElement();
	    writer.writeStartElement("option");
	    writer.writeAttribute("content", content);
	    writer.writeEndElement();
	    writer.writeStartElement("schema");
	    writer.writeAttribute("targetNamespace", SchemaGen.targetNamespace);
	    writer.writeAttribute("defaultRootObjectType",
		    SchemaGen.baseRootObjectName);
	    writer.writeAttribute("defaultObjectType", SchemaGen.baseObjectName);
	    writer.writeAttribute("schema-version", SchemaGen.version);
	    writer.writeAttribute("xmlns", SchemaGen.xmlns);

	    // import.count gives how many import.N entries exist, numbered from 1; a missing or
	    // non-numeric value makes parseInt throw, and the finally block still closes the stream.
	    int size = Integer.parseInt(PropertyUtil.getProperty("import.count"));

	    for (int i = 1; i <= size; i++) {
		// Includes
		String urnAttribute = PropertyUtil.getProperty("import." + i
			+ ".namespace");
		String schemaLocationAttribute = PropertyUtil.getProperty("import."
			+ i + ".schemaLocation");

		// An import becomes an include only when both its namespace and schemaLocation are set;
		// the prefix is checked separately in the namespace loop below, so one import can yield an
		// include without a namespace entry or the reverse.
		if (urnAttribute != null && schemaLocationAttribute != null) {
		    writer.writeStartElement("include");
		    writer.writeAttribute("urn", urnAttribute);
		    writer.writeAttribute("schema-location",
			    schemaLocationAttribute);
		    writer.writeEndElement();
		}
	    }

	    // Namespaces
	    writer
		    .writeStartElement("namespace");
	    // The xsd namespace is always declared first; the container object implementation below
	    // uses the xsd prefix.
	    writer.writeAttribute("urn", "http://www.w3.org/2001/XMLSchema");
	    writer.writeAttribute("prefix", "xsd");
	    writer.writeEndElement();

	    for (int i = 1; i <= size; i++) {
		// Namespaces
		String urnAttribute = PropertyUtil.getProperty("import." + i
			+ ".namespace");
		String prefixAttribute = PropertyUtil.getProperty("import." + i
			+ ".prefix");

		if (urnAttribute != null && prefixAttribute != null) {
		    writer
			    .writeStartElement("namespace");
		    writer.writeAttribute("urn", urnAttribute);
		    writer.writeAttribute("prefix", prefixAttribute);
		    writer.writeEndElement();
		}
	    }
	    // Container object
	    writer.writeStartElement("containerObject");
	    // The complexType is passed as attribute text, so the writer escapes its angle brackets
	    // and quotes. With containerObjectName "Container" and rootContainer "Root" the text
	    // starts <xsd:complexType name="Container"><xsd:complexContent><xsd:extension
	    // base="cmn:Root"> and holds an empty choice with minOccurs 0 and maxOccurs unbounded.
	    writer
		    .writeAttribute(
			    "implementation",
			    new StringBuilder()
				    .append("<xsd:complexType name=\"")
				    .append(SchemaGen.containerObjectName)
				    .append("\">")
				    .append("<xsd:complexContent>")
				    .append("<xsd:extension base=\"cmn:")
				    .append(SchemaGen.rootContainer)
				    .append("\">")
				    .append("<xsd:choice minOccurs=\"0")
				    .append("\"")
				    .append(" maxOccurs=\"unbounded\"").append(">")
				    .append("</xsd:choice>").append(
					    "</xsd:extension>").append(
					    "</xsd:complexContent>").append(
					    "</xsd:complexType>").toString());

	    writer.writeEndElement();

	    for (String additionalObject : additionalObjects) {
		writer.writeStartElement("additionalObject");
		writer.writeAttribute("implementation", additionalObject);
		writer.writeEndElement();
	    }

	    // Closes the schema element, so the type and entity elements that follow are children of
	    // configuration, next to schema.
	    writer.writeEndElement();

	    // Types
	    writeTypes(schemaName);

	    writer.writeCharacters("\n");

	    // Entities
	    writeConfigEntities(schemaName);

	    // Closes configuration. Closing an XMLStreamWriter does not close the stream it writes to,
	    // which is why the finally block closes out.
	    writer.writeEndElement();
	    writer.flush();
	    writer.close();
	} finally {
	    out.close();
	}
    }

    /**
     * Write configuration for all type mappings.
     * 
     * @param schemaName
     * @throws XMLStreamException
     */
    private void writeTypes(String schemaName) throws XMLStreamException {
	// The TreeMap copy orders types by key in natural String order, which is case-sensitive, so
	// "Zeta" comes before "alpha".
	Map<String, ExpType> types = new TreeMap<String, ExpType>(schemaTypes);

	writer.writeCharacters("\n");
	writer.writeCharacters("\n");
	for (ExpType type : types.values()) {
	    writeConfigType(type);
	}
	writer.writeCharacters("\n");
	writer.writeCharacters("\n");
    }

    /**
     * Write type configuration for given type.
     * 
     * @param type
     * @throws XMLStreamException
     */
    private void writeConfigType(ExpType type) throws XMLStreamException {
	// Select and exp-type both carry the type name, and no child elements are written.
	writer.writeStartElement("type");
	writer.writeAttribute("select", type.getName());
	writer.writeAttribute("exp-type", type.getName());
	writer.writeAttribute("keep", "true");

	writer.writeEndElement();
    }

    /**
     * Write entity configuration for all entities.
     * 
     * @param schemaName
     * @throws Exception
     * @throws XMLStreamException
     */
    private void writeConfigEntities(String schemaName) throws Exception {
	// Entities are ordered by map key, and two newlines follow each entity element.
	Map<String, ExpEntity> entities = new TreeMap<String, ExpEntity>(
		schemaEntities);

	for (ExpEntity entity : entities.values()) {
	    writeConfigEntity(entity);
	    writer.writeCharacters("\n");
	    writer.writeCharacters("\n");
	}
    }

    /**
     * Write entity configuration for given entity.
     * 
     * @param entity
     * @throws Exception
     * @throws XMLStreamException
     */
    private void writeConfigEntity(ExpEntity entity) throws Exception {
	writer.writeStartElement("entity");
	writer.writeAttribute("select", entity.getName());

	String expType = null;
	// The supertype name wins. "root" is used only for an entity without a supertype that is
	// listed in SchemaGen.rootTypes; in every other case exp-type is left out.
	if (entity.getSubtypeOf() != null) {
	    expType = entity.getSubtypeOf();
	} else if (SchemaGen.rootTypes.contains(entity.getName())) {
	    expType = "root";
	}
	if (expType != null) {
	    writer.writeAttribute("exp-type", expType);
	}
	// Non-inverse attributes are written first, in sorted order, then the inverse ones in the
	// entity's list order.
	writeEntityAttributes(entity);
	writeEntityInverse(entity);
	writer.writeEndElement();
    }

    private void writeEntityInverse(ExpEntity entity) throws Exception {
	for (ExpAttribute expAttribute : entity.getAttributes()) {
	    // Only inverse attributes are written here, and writeEntityAttributes skips them. The name
	    // stays as given, while the target attribute name is converted with initial-upper; inverse
	    // entity "Product", for example, gives an invert value of "Product." followed by the
	    // converted attribute name.
	    if (expAttribute.isInverseType()) {
		writer.writeStartElement("inverse");

		writer.writeAttribute("name", expAttribute.getName());
		writer.writeAttribute("invert", expAttribute
			.getInverseEntityName()
			+ "."
			+ NameConverter.convert(expAttribute
				.getInverseEntityAttrName(),
				"initial-upper"));
		writer.writeAttribute("keep", "true");

		writer.writeEndElement();
	    }
	}
    }

    /**
     * Returns true when the owning entity is no longer found under its name among the reader's
     * entities for this schema, or when that entity's attributesMap has no entry for this
     * attribute name. The attribute must have an owning entity set, otherwise getExpEntity()
     * returns null and this throws.
     */
    private boolean attributeWasMoved(ExpAttribute expAttribute) {
	ExpEntity expEntity = esr.getEntities(schemaName).get(
		expAttribute.getExpEntity().getName());

	if (expEntity == null
		|| expEntity.getAttributesMap().get(expAttribute.getName()) == null) {
	    return true;
	}

	return false;
    }

    /**
     * Write attribute configuration.
     * 
     * @param entity
     * @throws Exception
     * @throws XMLStreamException
     */
    private void writeEntityAttributes(ExpEntity entity) throws Exception {
	String map = null;
	List<ExpAttribute> attributes = sortAttributes(entity);

	for (ExpAttribute expAttribute : attributes) {
	    if (!expAttribute.isInverseType()) {
		writer.writeStartElement("attribute");
		boolean newAttr = false;
		// Reset for each attribute so that a map value chosen for the previous attribute is not
		// written again.
		map = null;

		// An attribute that is not found in the reader's model starts with its type reference as
		// map and is marked new.
		if (attributeWasMoved(expAttribute)) {
		    newAttr = true;
		    map = expAttribute.getTypeRef();
		}

		// Attribute names always use the initial-upper conversion, whatever namingConvention is
		// set to.
		writer.writeAttribute(
			"name",
			NameConverter.convert(expAttribute.getName(),
				"initial-upper"));

		// The rules below run in order, and each later match replaces map: type reference, then
		// base type, then the Id name rule, then the reference flag. For example an attribute
		// "productId" with base type "STRING" first gets the namespace prefix plus "string" and
		// ends with map "Id"; if it is also a referenced type, map becomes "cmn:Reference".
		if (expAttribute.getBaseType() != null) {
		    map = SchemaGen.nameSpacePrefix
			    + expAttribute.getBaseType().toLowerCase();
		}

		String expAttributeName = expAttribute.getName();
		if (expAttributeName.equalsIgnoreCase("id")
			|| expAttributeName.endsWith("id")
			|| expAttributeName.endsWith("ids")
			|| expAttributeName.endsWith("Id")
			|| expAttributeName.endsWith("Ids")) {
		    map = "Id";
		}

		if (expAttribute.isReferencedType()) {
		    map = "cmn:Reference";
		}

		// When no rule matched, no map attribute is written.
		if (map != null) {
		    writer.writeAttribute("map", map);
		}

		writer.writeAttribute("keep", "true");

		if (newAttr) {
		    writer.writeAttribute("new", "true");
		}

		writer.writeEndElement();
	    }
	}
    }

    /**
     * Creates a list of given attributes and sort it.
     * 
     * @param entity
     * @return A sorted list of attributes.
     */
    private List<ExpAttribute> sortAttributes(ExpEntity entity) {
	// Attributes are keyed by lowercased name, so of two names that differ only in case just the
	// later one is kept. Names containing "assignment" or "relationship" go last, and each group
	// is in alphabetical order; Name, roleAssignment and Description come out as Description,
	// Name, roleAssignment.
	Map<String, ExpAttribute> relationshipAttributes = new TreeMap<String, ExpAttribute>();
	Map<String, ExpAttribute> attributes = new TreeMap<String, ExpAttribute>();
	List<ExpAttribute> orderedAttributes = new ArrayList<ExpAttribute>();

	for (ExpAttribute attribute : entity.getAttributes()) {
	    String lowerCase = attribute.getName().toLowerCase();

	    if (lowerCase.contains(ExpSchemaConstants.ASSIGNMENT)
		    || lowerCase.contains(ExpSchemaConstants.RELATIONSHIP)) {
		relationshipAttributes.put(lowerCase, attribute);
		continue;
	    }

	    attributes.put(lowerCase, attribute);
	}
	orderedAttributes.addAll(attributes.values());
	orderedAttributes.addAll(relationshipAttributes.values());

	return orderedAttributes;
    }

    public String getNamingConvention() {
	return namingConvention;
    }

    /**
     * Written as the naming-convention option; it does not change how this class converts names.
     */
    public void setNamingConvention(String namingConvention) {
	this.namingConvention = namingConvention;
    }

    public boolean isGenerateKeys() {
	return generateKeys;
    }

    /**
     * Written as the generate-keys option, as "true" or "false".
     */
    public void setGenerateKeys(boolean generateKeys) {
	this.generateKeys = generateKeys;
    }

    /**
     * Set the content for the xml attribute "content".
     * 
     * @param content
     */
    public void setContent(String content) {
	this.content = content;
    }

    /**
     * Retrieve the content of the xml attribute "content".
     * 
     * @return the content value
     */
    public String getContent() {
	return content;
    }

}
