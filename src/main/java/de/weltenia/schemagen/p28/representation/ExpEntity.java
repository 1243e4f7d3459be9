/*
 * Holds one entity: its name, supertype name, subtype names, entity references, attributes both as
 * a list and as a map by name, derived attributes, an abstract flag, and unique and where
 * definitions. ConfigDump uses the list for output order, the map to look attributes up by name,
 * and the supertype for the exp-type value. Entities order by name ignoring case.
 */
package de.weltenia.schemagen.p28.representation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpEntity implements Comparable<ExpEntity> {

    private String name = null;

    private String subtypeOf = null;

    private List<String> entityRefs = new ArrayList<String>();

    /**
     * The list and attributesMap are separate collections, and nothing here keeps them in step, so
     * code that adds an attribute must update both for name lookups to find it.
     */
    private List<ExpAttribute> attributes = new ArrayList<ExpAttribute>();

    private Map<String, ExpAttribute> attributesMap = new HashMap<String, ExpAttribute>();

    private List<ExpAttribute> derivedAttributes = new ArrayList<ExpAttribute>();

    private boolean isAbstract = false;

    private List<String> supertypeOf = new ArrayList<String>();

    /**
     * Unlike the other lists, these two stay null until they are set.
     */
    private List<String> uniqueDefinitions = null;

    private List<String> whereDefinitions = null;

    public List<String> getUniqueDefinitions() {
	return uniqueDefinitions;
    }

    public void setUniqueDefinitions(List<String> uniqueDefinitions) {
	this.uniqueDefinitions = uniqueDefinitions;
    }

    public List<String> getWhereDefinitions() {
	return whereDefinitions;
    }

    public void setWhereDefinitions(List<String> whereDefinitions) {
	this.whereDefinitions = whereDefinitions;
    }

    public List<String> getSupertypeOf() {
	return supertypeOf;
    }

    public void setSupertypeOf(List<String> supertypeOf) {
	this.supertypeOf = supertypeOf;
    }

    public List<ExpAttribute> getDerivedAttributes() {
	return derivedAttributes;
    }

    public void setDerivedAttributes(List<ExpAttribute> derivedAttributes) {
	this.derivedAttributes = derivedAttributes;
    }

    public List<ExpAttribute> getAttributes() {
	return attributes;
    }

    public void setAttributes(List<ExpAttribute> attributes) {
	this.attributes = attributes;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	if (name != null) {
	    this.name = name;
	} else {
	    this.name = null;
	}
    }

    public List<String> getEntityRefs() {
	return entityRefs;
    }

    public void setEntityRefs(List<String> entityRefs) {
	this.entityRefs = entityRefs;
    }

    public String getSubtypeOf() {
	return subtypeOf;
    }

    public void setSubtypeOf(String subtypeOf) {
	// Both branches store the argument as given, so null clears the supertype.
	if (subtypeOf != null) {
	    this.subtypeOf = subtypeOf;
	} else {
	    this.subtypeOf = null;
	}
    }

    public void setAbstract(boolean isAbstract) {
	this.isAbstract = isAbstract;
    }

    public boolean isAbstract() {
	return isAbstract;
    }

    public Map<String, ExpAttribute> getAttributesMap() {
	return attributesMap;
    }

    public void setAttributesMap(Map<String, ExpAttribute> attributesMap) {
	this.attributesMap = attributesMap;
    }

    /**
     * Compares names ignoring case; a null name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(ExpEntity expEntity) {
	return this.name.compareToIgnoreCase(expEntity.getName());
    }
}
