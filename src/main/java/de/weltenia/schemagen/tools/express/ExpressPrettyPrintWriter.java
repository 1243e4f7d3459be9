/*
 * Writes an EXPRESS schema, as held by the reader given at construction, to a text file in a
 * fixed, sorted layout. The constructor copies and sorts the schema's constants, types and
 * entities once; write() then opens the file and emits a comment header, the SCHEMA line, a
 * CONSTANT block, one TYPE block per type, one ENTITY block per entity and END_SCHEMA, in that
 * order. All output goes through the shared writer field, which only write() opens, so every write
 * and append method relies on being called from inside write(). Entity attributes are reordered so
 * that well-known names come first, and attributes inherited from a super entity are written in
 * the SELF\Parent.attr form.
 */
package de.weltenia.schemagen.tools.express;

import de.weltenia.schemagen.core.util.AttributeUtil;
import de.weltenia.schemagen.core.util.EntityUtil;
import de.weltenia.schemagen.p28.representation.ExpAggregateObject;
import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.VersionUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExpressPrettyPrintWriter {

	/**
	 * Source of the schema name, constants, types, entities and file path; it is also passed on to
	 * the attribute and entity helpers when resolving parent attributes.
	 */
	private ExpressSchemaReader esr;

	private File outputFile;

	private String schemaName;

	private List<String> sortedConstants;

	private List<ExpType> sortedTypes;

	private List<ExpEntity> sortedEntities;

	/**
	 * Set by write() and used by every write and append method, so those methods throw a
	 * NullPointerException if they run before write() has opened it.
	 */
	private BufferedWriter bw;

	/**
	 * Indent widths in spaces, turned into strings by getIndent; a value of 0 puts the keyword at
	 * the start of the line.
	 */
	int attributeIndent = 2;
	int invAttributeIndent = 2;
	int abstractIndent = 2;
	int supertypeIndent = 2;
	int subtypeIndent = 2;
	int entityIndent = 0;
	int typeIndent = 0;
	int typesObjectsIndent = 2;
	int constIndent = 2;
	int uniqueIndent = 2;
	int whereIndent = 2;

	/**
	 * Reads the schema name once and builds the sorted lists right away, so changes made to the
	 * reader after construction do not show in the output.
	 */
	public ExpressPrettyPrintWriter(ExpressSchemaReader esr, File outputFile) {
		this.esr = esr;
		this.outputFile = outputFile;
		this.schemaName = esr.getSchemaName();

		init();
	}

	/**
	 * Constants are sorted as plain strings; types and entities use their own natural ordering.
	 * Each list is a new copy, so sorting does not reorder the reader's collections.
	 */
	private void init() {
		sortedConstants = new ArrayList<String>();
		sortedConstants.addAll(esr.getConstants(schemaName));
		Collections.sort(sortedConstants);

		sortedTypes = new ArrayList<ExpType>();
		sortedTypes.addAll(esr.getTypes(schemaName).values());
		Collections.sort(sortedTypes);

		sortedEntities = new ArrayList<ExpEntity>();
		sortedEntities.addAll(esr.getEntities(schemaName).values());
		Collections.sort(sortedEntities);
	}

	public void write() throws IOException {
		// FileWriter creates the file, or empties it if it already exists, before anything is
		// written.
		bw = new BufferedWriter(new FileWriter(outputFile));

		// write info header
		writeHeaderInfo();

		// write schema name
		bw.append("\n\n" + "SCHEMA" + " " + esr.getSchemaName() + ";\n\n");
		// write constants
		writeConstants();
		// write types
		writeTypes();
		// write entities
		writeEntities();

		// The footer has no trailing newline, so the file ends right after the semicolon.
		bw.append("END_SCHEMA;");
		bw.flush();
		bw.close();
	}

	private void writeHeaderInfo() throws IOException {
		// Timestamp of the run in day/month/year 24-hour form, written into the first header line.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date dateobj = new Date();

		// Only the file name, without its directory, goes into the header.
		File inputSchema = new File(esr.getExpressSchemaFilePath());

		bw.append("-- Generated on " + df.format(dateobj) + " by ExpressPrettyPrint " + VersionUtil.getVersion() + ", Example Corp");
		bw.append("\n-- From: " + inputSchema.getName());

	}

	private void writeConstants() throws IOException {
		// An empty list writes no CONSTANT block at all rather than an empty one.
		if (sortedConstants.size() > 0) {
			bw.append("\nCONSTANT");

			for (String constString : sortedConstants) {
				// Each constant string is written as stored, with only the indent and a closing
				// semicolon added, e.g. "  pi : REAL := 3.14;" comes from "pi : REAL := 3.14".
				bw.append("\n" + getIndent(constIndent) + constString + ";");
			}
			bw.append("\nEND_CONSTANT;\n\n\n");
		}
		bw.flush();
	}

	private void writeEntities() throws IOException {
		// Each entity is written as its declaration, then the explicit, derived and inverse
		// attributes, then UNIQUE and WHERE, then END_ENTITY; the order follows the EXPRESS entity
		// layout.
		for (ExpEntity entity : sortedEntities) {

			// write entity declaration
			writeEntityDeclaration(entity);

			// write entity attributes
			writeEntityAttributes(entity);

			// write entity unique
			writeEntityUnique(entity);

			// write entity where
			writeEntityWhere(entity);

			bw.append("\nEND_ENTITY;\n\n");

		}
		bw.flush();
	}

	private void writeEntityWhere(ExpEntity entity) throws IOException {

		List<String> whereStrings = entity.getWhereDefinitions();

		if ((whereStrings != null) && (whereStrings.size() > 0)) {
			bw.append("\nWHERE");
			for (String string : whereStrings) {
				// Strips leading and trailing spaces and collapses each inner run of spaces to
				// one, because the unmatched group turns the first two alternatives into empty
				// strings, so "  a   b  " becomes "a b".
				String cleanString = string.replaceAll("^ +| +$|( )+", "$1");

				// remove line break after :
				cleanString = cleanString.replaceAll(": \\n", ":");

				bw.append("\n" + getIndent(whereIndent) + cleanString + ";");
			}
		}

	}

	private void writeEntityUnique(ExpEntity entity) throws IOException {
		List<String> uniqueStrings = entity.getUniqueDefinitions();

		if ((uniqueStrings != null) && (uniqueStrings.size() > 0)) {
			bw.append("\nUNIQUE");
			for (String string : uniqueStrings) {
				// Same whitespace clean-up and label joining as for WHERE rules.
				String cleanString = string.replaceAll("^ +| +$|( )+", "$1");

				// remove line break after :
				cleanString = cleanString.replaceAll(": \\n", ":");

				bw.append("\n" + getIndent(uniqueIndent) + cleanString + ";");
			}
		}
	}

	private void writeEntityDeclaration(ExpEntity entity) throws IOException {
		String entityName = entity.getName();
		// Builds the header across lines, for example "ENTITY Shape\n  ABSTRACT\n  SUPERTYPE
		// OF(ONEOF(Circle, Square))\n  SUBTYPE OF(Item);", and the semicolon is only added once
		// all optional clauses are written.
		bw.append(getIndent(entityIndent) + "ENTITY" + " " + entityName);

		if (entity.isAbstract()) {
			bw.append("\n" + getIndent(abstractIndent) + "ABSTRACT");
		}

		// write supertype of
		List<String> supertypeOfList = entity.getSupertypeOf();
		if ((supertypeOfList != null) && (supertypeOfList.size() > 0)) {
			bw.append("\n" + getIndent(supertypeIndent) + "SUPERTYPE OF(ONEOF(");

			// With more than one subtype the names are sorted and the last one is written apart,
			// so commas separate the names and none trails: [Square, Circle] gives "Circle,
			// Square))".
			if (supertypeOfList.size() > 1) {
				// sort supertypes
				Collections.sort(supertypeOfList);

				String lastEntityName = supertypeOfList.get(supertypeOfList.size() - 1);
				supertypeOfList.remove(lastEntityName);

				for (String superTypeName : supertypeOfList) {
					bw.append(superTypeName + ", ");
				}

				bw.append(lastEntityName + "))");
			} else {
				String superTypeName = supertypeOfList.get(supertypeOfList.size() - 1);
				bw.append(superTypeName + "))");
			}
		}

		// write subtype of
		String subTypeOf = entity.getSubtypeOf();
		// Only one supertype is written; a null or empty value leaves out the SUBTYPE OF clause.
		if (!isNullOrEmpty(subTypeOf)) {
			bw.append("\n" + getIndent(subtypeIndent) + "SUBTYPE OF" + "(" + subTypeOf + ")");
		}

		bw.append(";");

	}

	/**
	 * Both sorted lists are built before anything is appended; explicit attributes come first,
	 * then the DERIVE block, then the INVERSE block.
	 */
	private void writeEntityAttributes(ExpEntity entity) throws IOException {

		// sort attributes
		List<ExpAttribute> expAttrList = sortAttributes(entity);

		// get sorted inverse attributes
		List<ExpAttribute> expInvAttrList = sortInverseAttributes(entity);

		// append attributes
		appendAttributes(expAttrList);

		// append derived attributes
		List<ExpAttribute> derivedAttr = entity.getDerivedAttributes();
		Collections.sort(derivedAttr);
		appendDerivedAttributes(derivedAttr);

		// append inverse attributes
		appendInverseAttributes(expInvAttrList);

	}

	private List<ExpAttribute> sortInverseAttributes(ExpEntity entity) {

		// The TreeMap copy walks names in case-sensitive key order, so the inverse attributes come
		// out alphabetically with upper-case names ahead of lower-case ones.
		Map<String, ExpAttribute> expAttrMap = new TreeMap<String, ExpAttribute>(entity.getAttributesMap());
		List<ExpAttribute> expInvAttrList = new ArrayList<ExpAttribute>();

		for (String attrName : expAttrMap.keySet()) {

			ExpAttribute attr = expAttrMap.get(attrName);

			if (attr.isInverseType()) {
				expInvAttrList.add(attr);
			}
		}
		return expInvAttrList;
	}

	/**
	 * Orders the non-inverse attributes: Id, Name, Description, other names ending in "id",
	 * ClassifiedAs, Role, names ending in "type", names starting with "assigned", AssignedTo,
	 * Relating, Related, then the rest in key order. For Name, ObjectId, Version, Role, AssignedTo
	 * and AssignedPerson the result is Name, ObjectId, Role, AssignedPerson, AssignedTo, Version.
	 */
	private List<ExpAttribute> sortAttributes(ExpEntity entity) {

		Map<String, ExpAttribute> expAttrMap = new TreeMap<String, ExpAttribute>(entity.getAttributesMap());
		// Inverse attributes are written in the INVERSE section only, whatever their names.
		expAttrMap.values().removeIf(ExpAttribute::isInverseType);
		List<ExpAttribute> expAttrList = new ArrayList<ExpAttribute>();

		// well known attribute names
		ExpAttribute expIdAttr = null;
		ExpAttribute expNameAttr = null;
		ExpAttribute expDescrAttr = null;
		ExpAttribute expClassAttr = null;
		ExpAttribute expRoleAttr = null;
		ExpAttribute expAssignedAttr = null;
		ExpAttribute expRelatingAttr = null;
		ExpAttribute expRelatedAttr = null;

		// fetch well known attributes
		expIdAttr = (expAttrMap.get("Id") != null) ? expAttrMap.get("Id") : expAttrMap.get("id");
		expNameAttr = (expAttrMap.get("Name") != null) ? expAttrMap.get("Name") : expAttrMap.get("name");
		expDescrAttr = (expAttrMap.get("Description") != null) ? expAttrMap.get("Description") : expAttrMap.get("description");
		expClassAttr = (expAttrMap.get("ClassifiedAs") != null) ? expAttrMap.get("ClassifiedAs") : expAttrMap.get("classifiedAs");
		expRoleAttr = (expAttrMap.get("Role") != null) ? expAttrMap.get("Role") : expAttrMap.get("role");
		expAssignedAttr = (expAttrMap.get("AssignedTo") != null) ? expAttrMap.get("AssignedTo") : expAttrMap.get("assignedTo");
		expRelatingAttr = (expAttrMap.get("Relating") != null) ? expAttrMap.get("Relating") : expAttrMap.get("relating");
		expRelatedAttr = (expAttrMap.get("Related") != null) ? expAttrMap.get("Related") : expAttrMap.get("related");

		// start sorting
		if (expIdAttr != null) {
			expAttrList.add(expIdAttr);
			// Each placed attribute is removed from the map so the later name-pattern scans and
			// the final sweep cannot add it a second time.
			expAttrMap.remove(expIdAttr.getName());
		}

		if (expNameAttr != null) {
			expAttrList.add(expNameAttr);
			expAttrMap.remove(expNameAttr.getName());
		}

		if (expDescrAttr != null) {
			expAttrList.add(expDescrAttr);
			expAttrMap.remove(expDescrAttr.getName());
		}

		List<ExpAttribute> expIdList = new ArrayList<ExpAttribute>();
		for (ExpAttribute attribute : expAttrMap.values()) {
			// Matches case-insensitively on the suffix only, so a name like "Valid" joins this
			// group as well as names such as "ObjectId"; the length check keeps a bare "id" out.
			if (attribute.getName().toLowerCase().endsWith("id")) {
				if (attribute.getName().length() > 2) {
					expIdList.add(attribute);
				}
			}
		}
		// Within each pattern group the order comes from the attribute type's own comparison, not
		// from the map's key order.
		Collections.sort(expIdList);

		for (ExpAttribute expAttribute : expIdList) {
			expAttrList.add(expAttribute);
			expAttrMap.remove(expAttribute.getName());
		}

		if (expClassAttr != null) {
			expAttrList.add(expClassAttr);
			expAttrMap.remove(expClassAttr.getName());
		}

		if (expRoleAttr != null) {
			expAttrList.add(expRoleAttr);
			expAttrMap.remove(expRoleAttr.getName());
		}

		List<ExpAttribute> expTypeList = new ArrayList<ExpAttribute>();
		for (ExpAttribute attribute : expAttrMap.values()) {
			if (attribute.getName().toLowerCase().endsWith("type")) {
				if (attribute.getName().length() > 2) {
					expTypeList.add(attribute);
				}
			}
		}
		Collections.sort(expTypeList);

		for (ExpAttribute expAttribute : expTypeList) {
			expAttrList.add(expAttribute);
			expAttrMap.remove(expAttribute.getName());
		}

		List<ExpAttribute> expAssignedList = new ArrayList<ExpAttribute>();
		for (ExpAttribute attribute : expAttrMap.values()) {
			if (attribute.getName().toLowerCase().startsWith("assigned")) {
				if (attribute.getName().length() > 8) {
					// AssignedTo is kept out of this group so that it can be written after all
					// other "assigned..." attributes.
					if (!attribute.getName().equalsIgnoreCase("assignedTo")) {
						expAssignedList.add(attribute);
					}
				}
			}
		}
		Collections.sort(expAssignedList);

		for (ExpAttribute expAttribute : expAssignedList) {
			expAttrList.add(expAttribute);
			expAttrMap.remove(expAttribute.getName());
		}

		if (expAssignedAttr != null) {
			expAttrList.add(expAssignedAttr);
			expAttrMap.remove(expAssignedAttr.getName());
		}

		if (expRelatingAttr != null) {
			expAttrList.add(expRelatingAttr);
			expAttrMap.remove(expRelatingAttr.getName());
		}

		if (expRelatedAttr != null) {
			expAttrList.add(expRelatedAttr);
			expAttrMap.remove(expRelatedAttr.getName());
		}

		// add remaining explicit attributes
		for (String attrName : expAttrMap.keySet()) {
			ExpAttribute explicitAttr = expAttrMap.get(attrName);

			// explicit only
			if (!explicitAttr.isInverseType()) {
				expAttrList.add(explicitAttr);
			}
		}

		return expAttrList;
	}

	/**
	 * Writes lines such as "  users : SET[0:?] OF Person FOR owner;", with one "AGGR[lo:hi] OF "
	 * prefix per aggregate level in the stored order, then the inverse entity and its attribute
	 * name.
	 */
	private void appendInverseAttributes(List<ExpAttribute> attrList) throws IOException {

		if (attrList.size() > 0) {
			bw.append("\nINVERSE");
			for (ExpAttribute attr : attrList) {
				String attrIndent = getIndent(invAttributeIndent);
				String attrName = attr.getName();
				bw.append("\n" + attrIndent + attrName + " : ");

				for (ExpAggregateObject expAggrObj : attr.getExpAggregateObjects()) {
					bw.append(getExpAggregateObjectDefinition(expAggrObj) + " OF ");
				}

				String typeRef = attr.getInverseEntityName();
				String inverseEntityAttrName = attr.getInverseEntityAttrName();
				bw.append(typeRef + " FOR " + inverseEntityAttrName + ";");
			}
		}

	}

	public void appendDerivedAttributes(List<ExpAttribute> attrList) throws IOException {

		// A null or empty list writes no DERIVE keyword.
		if ((attrList != null) && (attrList.size() > 0)) {

			bw.append("\nDERIVE");

			for (ExpAttribute attr : attrList) {

				// find "superentity" attribute
				ExpAttribute parentAttr = AttributeUtil.getParentAttribute(esr, schemaName, attr);

				// convert to sub entity pattern - this is not perfect ;)
				String attrName = "";

				if (parentAttr != null) {
					attrName = "SELF" + "\\" + parentAttr.getExpEntity().getName() + "." + parentAttr.getName();
				} else {
					attrName = attr.getName();
				}

				String attrIndent = getIndent(attributeIndent);
				bw.append("\n" + attrIndent + attrName + " : " + attr.getTypeRef() + " := " + attr.getDerivedAttributeValue() + ";");
			}
		}
	}

	/**
	 * Needs write() to have opened the writer; the list is written in the order given, with no
	 * section keyword, because explicit attributes follow the entity header directly.
	 */
	public void appendAttributes(List<ExpAttribute> attrList) throws IOException {

		for (ExpAttribute attr : attrList) {

			// convert to sub entity pattern - this is not perfect ;)
			String attrName = "";
			
			// An attribute the super entity already contains is written under the parent's
			// qualified name, e.g. "SELF\Item.Name", instead of its own name.
			if(EntityUtil.superEntityContainsAttribute(esr, schemaName, attr.getExpEntity(), attr)) {
				ExpAttribute parentAttr = AttributeUtil.getParentAttribute(esr, schemaName, attr);
				if (parentAttr != null) {
					attrName = "SELF" + "\\" + parentAttr.getExpEntity().getName() + "." + parentAttr.getName();
				}
			}
			else {
				attrName = attr.getName();
			}
			bw.append("\n");
			String attrIndent = getIndent(attributeIndent);
			bw.append(attrIndent + attrName + " : ");

			// The OPTIONAL keyword comes before any aggregate prefix, as in "  tags : OPTIONAL
			// LIST[1:?] OF STRING;".
			if (attr.getOptional()) {
				bw.append("OPTIONAL ");
			}

			for (ExpAggregateObject expAggrObj : attr.getExpAggregateObjects()) {
				bw.append(getExpAggregateObjectDefinition(expAggrObj) + " OF ");
			}

			String type = attr.getBaseType();

			// A base type is written in upper case, e.g. "string" becomes "STRING"; without one
			// the type reference is written exactly as stored.
			if (!isNullOrEmpty(type)) {
				bw.append(type.toUpperCase());
			} else {
				String ref = attr.getTypeRef();
				bw.append(ref);
			}

			bw.append(";");
		}
	}

	private void writeTypes() throws IOException {

		// Each type becomes "TYPE name = ..." followed by either ";" or a bracketed member list
		// "(\n...);", then END_TYPE.
		for (ExpType type : sortedTypes) {

			// write type declaration
			writeTypeDeclaration(type);

			// scan for child objects
			boolean hasContainedObjects = false;
			List<String> typeChilds = type.getAllObjects();
			List<String> typeEnumerations = type.getEnumerations();

			// A type counts as having members if it has enumeration values or other contained
			// objects; the bracket is opened only in that case, so the closing ");" below must use
			// the same flag.
			if ((typeEnumerations != null) && (typeEnumerations.size() > 0)) {
				hasContainedObjects = true;
			} else {
				if ((typeChilds != null) && (typeChilds.size() > 0)) {
					hasContainedObjects = true;
				}
			}

			// if childs are available write
			if (hasContainedObjects) {
				bw.append("(\n");
			} else {
				bw.append(";");
			}

			writeTypeContainedObjects(type);

			if (hasContainedObjects) {
				bw.append(");");
			}
			bw.append("\nEND_TYPE;\n\n");
		}
		bw.flush();
	}

	private void writeTypeContainedObjects(ExpType type) throws IOException {
		// check if there is something to sort
		List<String> typeChilds = type.getAllObjects();
		List<String> typeEnumerations = type.getEnumerations();
		List<String> sortedChilds = new ArrayList<String>();

		// Contained objects take precedence over enumeration values. Objects are sorted, while
		// enumeration values keep their stored order and are only lower-cased, so [RED, Blue] is
		// written as "red," then "blue".
		if (typeChilds.size() > 0) {
			sortedChilds.addAll(typeChilds);
			Collections.sort(sortedChilds);
		} else if (typeEnumerations.size() > 0) {
			sortedChilds.addAll(typeEnumerations);
			for (int i = 0; i < sortedChilds.size(); i++) {
				sortedChilds.set(i, sortedChilds.get(i).toLowerCase());
			}
		}

		// write type content e.g. selects, sets, lists
		if (sortedChilds.size() > 0) {
			// save last child from sorted list
			String lastChild = sortedChilds.get(sortedChilds.size() - 1);
			sortedChilds.remove(lastChild);

			// format output
			for (String child : sortedChilds) {
				bw.append(getIndent(typesObjectsIndent) + child + "," + "\n");
			}
			bw.append(getIndent(typesObjectsIndent) + lastChild + "\n");
		}
	}

	private void writeTypeDeclaration(ExpType type) throws IOException {

		String typeDefinition = "";

		// Aggregate types read "TYPE Ids = LIST[1:?] OF STRING"; other types read "TYPE Colour =
		// ENUMERATION OF", where " OF" is added only when the type name is enumeration, compared
		// case-insensitively, so that the member list can follow.
		if (type.getExpAggregateObject() != null) {

			String typeName = "TYPE " + type.getName() + " = ";
			String defString = getExpAggregateObjectDefinition(type.getExpAggregateObject());
			typeDefinition = getIndent(typeIndent) + typeName + defString + " OF " + type.getType();

		} else {
			typeDefinition = getIndent(typeIndent) + "TYPE" + " " + type.getName() + " = " + type.getType();
			
			if(type.getType().equalsIgnoreCase("enumeration")) {
				typeDefinition += " OF";
			}
		}

		bw.append(typeDefinition);

	}

	/**
	 * Formats one aggregate level as its name plus bounds, with "unbounded" on either side shown
	 * as "?": SET with bounds 1 and unbounded gives "SET[1:?]".
	 */
	private String getExpAggregateObjectDefinition(ExpAggregateObject expAggregateObject) {

		StringBuilder sb = new StringBuilder();
		sb.append(expAggregateObject.getAggregateName());

		String lowerBound = expAggregateObject.getLowerBound();
		String upperBound = expAggregateObject.getUpperBound();

		if (lowerBound.equals("unbounded")) {
			lowerBound = "?";
		}
		if (upperBound.equals("unbounded")) {
			upperBound = "?";
		}

		sb.append("[" + lowerBound + ":" + upperBound + "]");

		return sb.toString();
	}

	/**
	 * Returns true for null and for a zero-length string; a string of spaces counts as not empty.
	 */
	public boolean isNullOrEmpty(String s) {
		if (s != null)
			return s.length() == 0;
		else
			return true;
	}

	/**
	 * Returns a string of that many spaces; zero or a negative count gives the empty string.
	 */
	private String getIndent(int indent) {
		String indentString = "";

		for (int i = 0; i < indent; i++) {
			indentString += " ";
		}

		return indentString;
	}
}
