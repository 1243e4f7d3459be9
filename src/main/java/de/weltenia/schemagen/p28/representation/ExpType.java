/*
 * Holds one named type: its type string, the entity and type names it refers to, enumeration
 * values, select entries and a combined object list. It also carries an aggregate object and flags
 * for the aggregate, optional and simple kinds. Types order by name ignoring case. toString prints
 * the name, type, type references and entity references on separate lines, and ConfigDump reads
 * only the name of each type.
 */
package de.weltenia.schemagen.p28.representation;

import java.util.ArrayList;
import java.util.List;

public class ExpType implements Comparable<ExpType> {

    /**
     * All lists start empty, and each setter replaces the list reference rather than copying it.
     */
    private List<String> entityRefs = new ArrayList<String>();

    private List<String> typeRefs = new ArrayList<String>();

    private List<String> enumerations = new ArrayList<String>();

    private List<String> selects = new ArrayList<String>();

    private List<String> allObjects = new ArrayList<String>();

    private ExpAggregateObject expAggregateObject = null;

    private boolean isAggregateType = false;

    private boolean optional = false;

    private String type = null;

    private String name = null;

    private boolean isSimpleType = false;

    public boolean getOptional() {
	return optional;
    }

    public void setOptional(boolean optional) {
	this.optional = optional;
    }

    public boolean isAggregateType() {
	return isAggregateType;
    }

    public void setAggregateType(boolean isAggregateType) {
	this.isAggregateType = isAggregateType;
    }

    public ExpAggregateObject getExpAggregateObject() {
	return expAggregateObject;
    }

    public void setExpAggregateObject(ExpAggregateObject expAggregateObject) {
	this.expAggregateObject = expAggregateObject;
    }

    public boolean isSimpleType() {
	return isSimpleType;
    }

    public void setSimpleType(boolean isSimpleType) {
	this.isSimpleType = isSimpleType;
    }

    public List<String> getAllObjects() {
	return allObjects;
    }

    public void setAllObjects(List<String> allObjects) {
	this.allObjects = allObjects;
    }

    public void setType(String type) {
	this.type = type;
    }

    public void setName(String name) {
	this.name = name;
    }

    public List<String> getEntityRefs() {
	return entityRefs;
    }

    public void setEntityRefs(List<String> entityRefs) {
	this.entityRefs = entityRefs;
    }

    public List<String> getTypeRefs() {
	return typeRefs;
    }

    public void setTypeRefs(List<String> typeRefs) {
	this.typeRefs = typeRefs;
    }

    public String getName() {
	return name;
    }

    public String getType() {
	return type;
    }

    public List<String> getSelects() {
	return selects;
    }

    public void setSelects(List<String> selects) {
	this.selects = selects;
    }

    public List<String> getEnumerations() {
	return enumerations;
    }

    public void setEnumerations(List<String> enumerations) {
	this.enumerations = enumerations;
    }

    /**
     * Compares names ignoring case; a null name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(ExpType expTypes) {
	return this.name.compareToIgnoreCase(expTypes.getName());
    }

    @Override
    public String toString() {
	// For name "label", type "STRING" and no references, the result is a leading newline followed
	// by "Type name: label", " Type: STRING", " Type_refs { ", " } ", " Entity_refs { " and " } ",
	// each ending in a newline. Enumerations and selects are not printed.
	StringBuffer strb = new StringBuffer("\n");
	strb.append("Type name: " + name + "\n");
	strb.append(" Type: " + type + "\n");
	strb.append(" Type_refs { " + "\n");
	for (String type_ref : typeRefs) {
	    strb.append("  " + type_ref + "\n");
	}
	strb.append(" } " + "\n");
	strb.append(" Entity_refs { " + "\n");
	for (String entity_ref : entityRefs) {
	    strb.append("  " + entity_ref + "\n");
	}
	strb.append(" } " + "\n");
	return strb.toString();
    }
}
