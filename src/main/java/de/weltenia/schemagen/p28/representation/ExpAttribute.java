/*
 * Holds one attribute of an entity: its name, optionality, base type or type reference, bounds,
 * aggregate objects and owning entity. It also carries flags for the aggregate, referenced,
 * contained and inverse kinds, plus the entity and attribute names an inverse points to. Instances
 * order by name ignoring case. ConfigDump reads these flags to decide whether an attribute becomes
 * an attribute or an inverse element and which map value it gets.
 */
package de.weltenia.schemagen.p28.representation;

import java.util.ArrayList;
import java.util.List;

public class ExpAttribute implements Comparable<ExpAttribute> {

    private String name = null;

    private boolean optional = false;

    private String baseType = null;

    /**
     * Starts as an empty list; the setter replaces the list reference rather than copying entries.
     */
    private List<ExpAggregateObject> expAggregateObjects = new ArrayList<ExpAggregateObject>();

    /**
     * Link back to the owning entity; ConfigDump uses its name to look the entity up again, so it
     * must be set before that happens.
     */
    private ExpEntity expEntity = null;

    private String typeRef = null;

    /**
     * The bounds are kept as strings and are not parsed here.
     */
    private String lowerBound = null;

    private String upperBound = null;

    private boolean isAggregateType = false;

    private boolean isReferencedType = false;

    private boolean isContainedType = false;

    /**
     * Inverse attributes are written as inverse elements, all others as attribute elements.
     */
    private boolean isInverseType = false;

    /**
     * Joined with the converted inverse attribute name as entity "." attribute to form the invert
     * value.
     */
    private String inverseEntityName = null;

    private String inverseEntityAttributeName = null;

    private String derivedAttributeValue = null;

    public String getDerivedAttributeValue() {
	return derivedAttributeValue;
    }

    public void setDerivedAttributeValue(String derivedAttributeValue) {
	this.derivedAttributeValue = derivedAttributeValue;
    }

    public boolean isContainedType() {
	return isContainedType;
    }

    public void setContainedType(boolean isContainedType) {
	this.isContainedType = isContainedType;
    }

    public String getInverseEntityName() {
	return inverseEntityName;
    }

    public void setInverseEntityName(String inverseEntityName) {
	this.inverseEntityName = inverseEntityName;
    }

    public String getInverseEntityAttrName() {
	return inverseEntityAttributeName;
    }

    public void setInverseEntityAttrName(String inverseAttributeName) {
	this.inverseEntityAttributeName = inverseAttributeName;
    }

    public boolean isInverseType() {
	return isInverseType;
    }

    public void setInverseType(boolean isInverseType) {
	this.isInverseType = isInverseType;
    }

    public boolean isReferencedType() {
	return isReferencedType;
    }

    public void setReferencedType(boolean isReferencedType) {
	this.isReferencedType = isReferencedType;
    }

    public boolean isAggregateType() {
	return isAggregateType;
    }

    public void setAggregateType(boolean isAggregateType) {
	this.isAggregateType = isAggregateType;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	// Both branches store the argument as given, so passing null clears the name.
	if (name != null) {
	    this.name = name;
	} else {
	    this.name = null;
	}
    }

    public String getBaseType() {
	return baseType;
    }

    public void setBaseType(String baseType) {
	if (baseType != null) {
	    this.baseType = baseType;
	} else {
	    this.baseType = null;
	}
    }

    public boolean getOptional() {
	return optional;
    }

    public void setOptional(boolean optional) {
	this.optional = optional;
    }

    public void setExpAggregateObjects(
	    List<ExpAggregateObject> expAggregateObjects) {
	this.expAggregateObjects = expAggregateObjects;
    }

    public List<ExpAggregateObject> getExpAggregateObjects() {
	return expAggregateObjects;
    }

    public ExpEntity getExpEntity() {
	return expEntity;
    }

    public void setExpEntity(ExpEntity expEntity) {
	this.expEntity = expEntity;
    }

    public void setTypeRef(String typeRef) {
	this.typeRef = typeRef;
    }

    public String getTypeRef() {
	return typeRef;
    }

    /**
     * @return the upperBound
     */
    public String getUpperBound() {
	return upperBound;
    }

    /**
     * @param upperBound
     *            the upperBound to set
     */
    public void setUpperBound(String upperBound) {
	this.upperBound = upperBound;
    }

    /**
     * @return the lowerBound
     */
    public String getLowerBound() {
	return lowerBound;
    }

    /**
     * @param lowerBound
     *            the lowerBound to set
     */
    public void setLowerBound(String lowerBound) {
	this.lowerBound = lowerBound;
    }

    /**
     * Compares names ignoring case, so "Name" and "name" are equal; a null name on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(ExpAttribute expAttribute) {
	return this.name.compareToIgnoreCase(expAttribute.getName());
    }
}
