/*
 * Rewrites the EXPRESS entity and type model held by an ExpressSchemaReader for one prefix, in
 * place, before schemas are generated from it. doAp242PreProcessing runs a fixed sequence. First,
 * attributes picked by name or by the SchemaGen lists are taken off their entities and passed to
 * EntityUtil.moveEntity, and inverse select entries become forward attributes. Next, each
 * attribute gets referenced or contained flags from the SchemaGen sets and the supertype chain of
 * its target entity. Last, EXPRESS type names are mapped to the names in NameConstants. The steps
 * share the reader's maps and SchemaGen's static sets, and
 * setReferencedTypeForAssociatedAttributes fills SchemaGen.rootTypes before
 * setReferencedTypeForRootAttr reads it, so the order matters.
 */
package de.weltenia.schemagen.ap242;

import de.weltenia.schemagen.core.NameConstants;
import de.weltenia.schemagen.core.NameConverter;
import de.weltenia.schemagen.core.SchemaGen;
import de.weltenia.schemagen.core.util.AttributeUtil;
import de.weltenia.schemagen.core.util.EntityUtil;
import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AP242PreProcessing {
	
	/**
	 * Every step mutates this reader's entity and type maps in place, and the same object is
	 * handed back to the caller.
	 */
	private ExpressSchemaReader esr = null;
	
	public AP242PreProcessing(ExpressSchemaReader esr) {
		this.esr = esr;
	}

	/**
	 * The containment moves run first, so the flagging and mapping loops see the entities as
	 * moveEntity left them. The flag steps only ever set flags to true, so an attribute marked
	 * contained by setReferencedTypeForDefinedAttributes can still gain the referenced flag in a
	 * later step. Mapping runs last, after every lookup of typeRef against the entity map.
	 */
	public ExpressSchemaReader doAp242PreProcessing(String prefix) throws Exception {
		//create relationships containment
		createRelationshipContainment(prefix);
		
		//create multi type containment
		createSelectContainment(prefix);
		
		//create multi type containment for inverse attributes
		createSelectInverseContainment(prefix);
		
		// set referenced and containment types of attributes
		setReferencedTypeForAssociatedAttributes(prefix);
		// This step is the source of the declared Exception, because NameConverter.convert throws
		// on a null or empty attribute name.
		setReferencedTypeForDefinedAttributes(prefix);
		setReferencedTypeForRootAttr(prefix);
		setReferencedTypeForRelated(prefix);
		setContainmentTypeForDefinedAttributes(prefix);

		// map types
		mapAttributesSimpleType(prefix);
		mapAttributesTypes(prefix);
		mapTypesType(prefix);
		
		return esr;
	}
	
	/**
	 * Base types are matched regardless of case: REAL becomes double, NUMBER becomes decimal and
	 * logical becomes boolean. A null base type or any other value is left untouched.
	 */
	private void mapAttributesSimpleType(String prefix){
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator.hasNext();) {
			ExpEntity expEntity = iterator.next();
			for (Iterator<ExpAttribute> iterator1 = 
					new ArrayList<ExpAttribute>(expEntity.getAttributes()).iterator(); iterator1.hasNext();) {
				ExpAttribute expAttribute = iterator1.next();
				
				String baseType = expAttribute.getBaseType();
				
				if (baseType != null){
					if (baseType.equalsIgnoreCase("REAL")) {
						expAttribute.setBaseType(NameConstants.DOUBLE);
					} else if (baseType.equalsIgnoreCase("NUMBER")) {
						expAttribute.setBaseType(NameConstants.DECIMAL);
					} else if (baseType.equalsIgnoreCase("logical")) {
						expAttribute.setBaseType(NameConstants.BOOLEAN);
					}
				}
			}
		}
	}
	
	private void mapAttributesTypes(String prefix){
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator.hasNext();) {
			ExpEntity expEntity = iterator.next();
			for (Iterator<ExpAttribute> iterator1 = 
					new ArrayList<ExpAttribute>(expEntity.getAttributes()).iterator(); iterator1.hasNext();) {
				ExpAttribute expAttribute = iterator1.next();
				
				// The name is lowercased so the suffix tests ignore case. For example,
				// "productIds" becomes "productids", which ends with "ids", so its typeRef becomes
				// "Id".
				String attributeName = expAttribute.getName().toLowerCase();
				if (attributeName.equalsIgnoreCase("id")
						|| attributeName.endsWith("id")
						|| attributeName.endsWith("ids")) {
					expAttribute.setTypeRef("Id");
				} else if (attributeName.equalsIgnoreCase("language")
						|| attributeName.equalsIgnoreCase("languages")) {					
						expAttribute.setBaseType("language");
				}
				// This runs after the name rule, so an attribute just given typeRef "Id" matches
				// none of these branches. A duration typeRef is moved into the base type and the
				// typeRef is emptied. A LengthMeasure typeRef also loses its aggregate data, so it
				// ends up as a single string.
				if(expAttribute.getTypeRef() != null){
					if(expAttribute.getTypeRef().equalsIgnoreCase("duration")){
						expAttribute.setBaseType("duration");
						expAttribute.setTypeRef("");
					}else if(expAttribute.getTypeRef().equalsIgnoreCase("uri")){
						expAttribute.setTypeRef(NameConstants.STRING);
						expAttribute.setBaseType(NameConstants.STRING);
					}else if(expAttribute.getTypeRef().equalsIgnoreCase("LengthMeasure")){
						expAttribute.setTypeRef(NameConstants.STRING);
						expAttribute.setBaseType(NameConstants.STRING);
						expAttribute.setExpAggregateObjects(null);
						expAttribute.setAggregateType(false);
					}
				}
			}
		}
		// The entity is removed only after the loops have finished, so the entity map is never
		// changed while its values are being iterated.
		if(esr.getEntities(prefix).get("Duration") != null){
			esr.getEntities(prefix).remove("Duration");
		}
	}
	
	/**
	 * Only attributes whose typeRef names an entity in this prefix are considered. They become
	 * contained when the target entity or any of its supertypes is listed in
	 * SchemaGen.notRootTypes.
	 */
	private void setContainmentTypeForDefinedAttributes(String prefix){
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator.hasNext();) {
			ExpEntity expEntity = iterator.next();
			for (Iterator<ExpAttribute> iterator1 = 
					new ArrayList<ExpAttribute>(expEntity.getAttributes()).iterator(); iterator1.hasNext();) {
				ExpAttribute expAttribute = iterator1.next();
				
				ExpEntity targetEntity = esr.getEntities(prefix).get(expAttribute.getTypeRef());
				if(targetEntity != null){
					List<ExpEntity> superTypes = new ArrayList<ExpEntity>();
					// The target is seeded into the list so that its own name is tested as well as
					// the supertypes EntityUtil appends.
					superTypes.add(targetEntity);
					EntityUtil.getAllEntitySuperTypes(esr, superTypes, prefix, targetEntity);
					for (Iterator<ExpEntity> iterator2 = superTypes.iterator(); iterator2.hasNext();) {
						ExpEntity expEntity2 = iterator2.next();
						if(SchemaGen.notRootTypes.contains(expEntity2.getName())){
							expAttribute.setContainedType(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The loop runs over a copy of the type map. The name rules are applied before the simple-type
	 * rules. For example, a simple type whose type is REAL becomes double.
	 */
	private void mapTypesType(String prefix){
		Map<String, ExpType> typeList = esr.getTypes(prefix);
		for (Iterator<ExpType> iterator = new HashMap<String, ExpType>(typeList).values().iterator(); iterator.hasNext();) {
			ExpType expType = iterator.next();
			
			String expTypeName = expType.getName();
			if (expTypeName.equalsIgnoreCase("DateTimeString")){
					expType.setType("dateTime");
			}
			if (expTypeName.equalsIgnoreCase("LengthMeasure")){
					expType.setType(NameConstants.STRING);
			}
			if (expType.isSimpleType()){
				if (expType.getType().equalsIgnoreCase("REAL")) {
					expType.setType(NameConstants.DOUBLE);
				} else if (expType.getType().equalsIgnoreCase("NUMBER")) {
					expType.setType(NameConstants.DECIMAL);
				}
			}
		}
	}
	
	/**
	 * The lookup key uses the lowercased attribute name. For example, attribute "Bar" on entity
	 * "Foo" is checked as "Foo.bar", so SchemaGen.relatedAttributes entries must hold the
	 * attribute part in lower case.
	 */
	private void setReferencedTypeForRelated(String prefix){
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator.hasNext();) {
			ExpEntity expEntity = iterator.next();
			for (Iterator<ExpAttribute> iterator1 = 
					new ArrayList<ExpAttribute>(expEntity.getAttributes()).iterator(); iterator1.hasNext();) {
				ExpAttribute expAttribute = iterator1.next();
	
				if(expAttribute.getName() != null){
					String attrName = expAttribute.getName();
					attrName = attrName.toLowerCase();
					if(attrName.equalsIgnoreCase("related")
							|| SchemaGen.relatedAttributes.contains
								(expEntity.getName() + "." + attrName)){
						
						 expAttribute.setReferencedType(true);
					}
				}
			}
		}	
	}
	
	/**
	 * An entity whose name contains "association" (in any case) becomes a root type unless a
	 * supertype name contains "relationship" or the entity is listed in notRootTypes. Its
	 * attributes whose names contain "associated" are then marked referenced.
	 */
	private void setReferencedTypeForAssociatedAttributes(String prefix){
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator.hasNext();) {
			ExpEntity expEntity = iterator.next();
			
			if(expEntity.getName() == null){
				System.out.println("a");
			}
			
			if(expEntity.getName().toLowerCase().contains("association")){
				List<ExpEntity> superTypes = new ArrayList<ExpEntity>();
				// The list is not seeded with the entity itself, so only its supertypes are tested
				// for "relationship".
				EntityUtil.getAllEntitySuperTypes(esr, superTypes, prefix, expEntity);
				
				boolean hasRelationshipSuperType = false;
				for (Iterator<ExpEntity> iterator1 = superTypes.iterator(); iterator1.hasNext();) {
					ExpEntity expEntity2 = iterator1.next();
					if(expEntity2.getName().toLowerCase().contains("relationship")){
						hasRelationshipSuperType = true;
					}
				}
				if(!hasRelationshipSuperType && !SchemaGen.notRootTypes.contains(expEntity.getName())){
					// setReferencedTypeForRootAttr runs later in the sequence and reads these
					// additions.
					SchemaGen.rootTypes.add(expEntity.getName());
					
					for (Iterator<ExpAttribute> iterator1 = expEntity.getAttributes().iterator(); iterator1.hasNext();) {
						ExpAttribute expAttribute = iterator1.next();
						if(expAttribute.getName().toLowerCase().contains("associated")){
							expAttribute.setReferencedType(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each attribute gets exactly one flag set here. The key is the entity name plus the attribute
	 * name with its first letter raised, so "Part.name" is looked up as "Part.Name". An entry
	 * "Part.*" marks every attribute of Part as referenced. Every other attribute is marked
	 * contained.
	 */
	private void setReferencedTypeForDefinedAttributes(String prefix)
	throws Exception {
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator
				.hasNext();) {
			ExpEntity expEntity = iterator.next();
			for (Iterator<ExpAttribute> iterator1 = new ArrayList<ExpAttribute>(expEntity.getAttributes()).iterator(); iterator1
					.hasNext();) {
				ExpAttribute expAttribute = iterator1.next();

				if (SchemaGen.refAttr.contains(expEntity.getName() + "."
						+ NameConverter.convert(expAttribute.getName(), NameConstants.INITIAL_UPPER_MODE))){
								expAttribute.setReferencedType(true);
				}else if(SchemaGen.refAttr.contains(expEntity.getName() + ".*")){
					expAttribute.setReferencedType(true);
				}else{
					expAttribute.setContainedType(true);
				}
			}
		}
	}
	
	/**
	 * An attribute is selected when its name is relating or assignedTo (in any case), or when the
	 * exact "Entity.attr" pair is in SchemaGen.relatingAttributes. It is skipped when
	 * AttributeUtil reports mixed types or when its entity is in notSelContainment.
	 */
	private void createRelationshipContainment(String prefix) {
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator.hasNext();) {
			ExpEntity expEntity = iterator.next();
			// A copy is iterated because generateAssignmentAndRelationship removes the attribute
			// from the entity's own collection during the loop.
			for (Iterator<ExpAttribute> iterator1 = 
					new ArrayList<ExpAttribute>(expEntity.getAttributes()).iterator(); iterator1.hasNext();) {
				ExpAttribute expAttribute = iterator1.next();

				if (expAttribute.getName().equalsIgnoreCase("relating")
						|| expAttribute.getName().equalsIgnoreCase("assignedTo")
						|| SchemaGen.relatingAttributes.contains(
								expEntity.getName() + "." + expAttribute.getName())) {
					
					if(!AttributeUtil.attributeContainsDifferentTypes(esr,prefix, expAttribute) ) {
						//don't create relationship for entities from multityping containment list
						if(!SchemaGen.notSelContainment.contains(expEntity.getName())){
							generateAssignmentAndRelationship(prefix, expEntity, expAttribute);
						}
					}
				}
			}
		}
	}

	/**
	 * The name check is only a diagnostic. If the owning entity's name has neither "relationship"
	 * nor "assignment", the supertypes of the attribute's entity are searched for one that does
	 * and that also has a Relating or relating attribute. If none is found, a message is printed,
	 * but the attribute is still removed and moved either way.
	 */
	private void generateAssignmentAndRelationship(String prefix,
			ExpEntity expEntity, ExpAttribute expAttribute) {
		boolean hasRelationAssignment = false;	
		
		if(!expEntity.getName().toLowerCase().contains("relationship")
				&& !expEntity.getName().toLowerCase().contains("assignment")){
			List<ExpEntity> superTypes = new ArrayList<ExpEntity>();
			EntityUtil.getAllEntitySuperTypes(esr, superTypes, prefix, expAttribute.getExpEntity());
			for (Iterator<ExpEntity> iterator2 = superTypes.iterator(); iterator2.hasNext();) {
				ExpEntity expEntity2 = iterator2.next();
				if((expEntity2.getName().toLowerCase().contains("relationship")
						|| expEntity2.getName().toLowerCase().contains("assignment"))
						&& (expEntity2.getAttributesMap().get("Relating") != null
								|| expEntity2.getAttributesMap().get("relating") != null)){
					hasRelationAssignment = true;
				}		
			}
			if(!hasRelationAssignment){
				System.out.println("Unexpected entity name - "
						+ expEntity.getName()
						+ ". Expected entity name should contain \"Relationship\" or \"Assignment\" in name, since entity contains \"relating\" or \"assignedTo\" attribute.");
			}
		}
		// The attribute is detached from its owner before moveEntity receives it, together with
		// its typeRef as the target entity name.
		expEntity.getAttributes().remove(expAttribute);
		expEntity.getAttributesMap().remove(expAttribute);	
		
		EntityUtil.moveEntity(esr, prefix, expEntity, expAttribute, expAttribute.getTypeRef());
		
	}
	
	/**
	 * Each entry is split at its first '.', and the first letter of the attribute part is
	 * lowercased before lookup. For example, "Product.Documents" looks up attribute "documents" on
	 * entity "Product". An entry without a '.' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private void createSelectContainment(String prefix) {
		for(String selContainmentEntry : SchemaGen.selContainment){
			String entityName = selContainmentEntry.substring(0, selContainmentEntry.indexOf('.'));
			String attrName = selContainmentEntry.substring(selContainmentEntry.indexOf('.') + 1, selContainmentEntry.length());

			ExpEntity expEntity = esr.getEntities(prefix).get(entityName);
			if(expEntity != null){
				attrName = attrName.substring(0, 1).toLowerCase() + attrName.substring(1, attrName.length());
				ExpAttribute expAttribute = expEntity.getAttributesMap().get(attrName);
				if(expAttribute != null){
					
					expEntity.getAttributes().remove(expAttribute);
					expEntity.getAttributesMap().remove(expAttribute);
					// Aggregate data is cleared before the move, so the attribute is passed on as
					// a single-valued reference.
					expAttribute.setExpAggregateObjects(null);
					
					EntityUtil.moveEntity(esr, prefix, expEntity, expAttribute, expAttribute.getTypeRef());
					
				}else{
					// Entries that are not found are only printed, and the loop goes on with the
					// next entry.
					System.out.println(selContainmentEntry + " not found! Check attribute name in \"property file => select_containment file\" ");
				}
			}else{
				System.out.println(selContainmentEntry + " not found! Check entity name in \"property file => select_containment file\" ");
			}
		}
	}
	
	/**
	 * This pass reads the same entries, but it looks the attribute name up exactly as written and
	 * acts only on inverse attributes.
	 */
	private void createSelectInverseContainment(String prefix) {
		for(String selContainmentEntry : SchemaGen.selContainment){
			String entityName = selContainmentEntry.substring(0, selContainmentEntry.indexOf('.'));
			String attrName = selContainmentEntry.substring(selContainmentEntry.indexOf('.') + 1, selContainmentEntry.length());

			ExpEntity expEntity = esr.getEntities(prefix).get(entityName);
			if(expEntity != null){
				ExpAttribute expAttribute = expEntity.getAttributesMap().get(attrName);
				if(expAttribute != null && expAttribute.isInverseType()){	
					ExpEntity invEntity = esr.getEntities(prefix).get(expAttribute.getInverseEntityName());
					String invAttrName = expAttribute.getInverseEntityAttrName();
					ExpAttribute invAttribute = invEntity.getAttributesMap().get(invAttrName);
					
					// The inverse attribute becomes a forward one that points at the inverse
					// entity by name. The matching attribute on that entity is dropped from both
					// its list and its map, so the link is held on one side only.
					expAttribute.setInverseType(false);
					expAttribute.setTypeRef(expAttribute.getInverseEntityName());
					expEntity.getAttributes().add(expAttribute);
					
					invEntity.getAttributes().remove(invAttribute);
					invEntity.getAttributesMap().remove(invAttrName);
				}	
			}
		}
	}
	
	/**
	 * An attribute becomes referenced when its target entity or any supertype of that entity is in
	 * SchemaGen.rootTypes. That set includes the association entities added earlier in this run.
	 */
	private void setReferencedTypeForRootAttr(String prefix) {
		for (Iterator<ExpEntity> iterator = esr.getEntities(prefix).values().iterator(); iterator.hasNext();) {
			ExpEntity expEntity = iterator.next();
			for (Iterator<ExpAttribute> iterator1 = 
					new ArrayList<ExpAttribute>(expEntity.getAttributes()).iterator(); iterator1.hasNext();) {
				ExpAttribute expAttribute = iterator1.next();
				
				ExpEntity targetEntity = esr.getEntities(prefix).get(expAttribute.getTypeRef());
				if(targetEntity != null){
					List<ExpEntity> superTypes = new ArrayList<ExpEntity>();
					superTypes.add(targetEntity);
					EntityUtil.getAllEntitySuperTypes(esr, superTypes, prefix, targetEntity);
					for (Iterator<ExpEntity> iterator2 = superTypes.iterator(); iterator2.hasNext();) {
						ExpEntity expEntity2 = iterator2.next();
						if(SchemaGen.rootTypes.contains(expEntity2.getName())){
							expAttribute.setReferencedType(true);
						}
					}
				}
			}
		}
	}
}
