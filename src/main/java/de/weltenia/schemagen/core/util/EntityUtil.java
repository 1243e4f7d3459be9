/*
 * Walks and rewrites the entity hierarchy of a parsed schema. Supertype chains come from following
 * each entity's single subtypeOf name, and subtypes are found by computing that chain for every
 * entity. moveEntity combines the other helpers: for one entity, or each entity of a SELECT, it
 * strips an attribute named after a source entity from all subtypes and adds it to the target
 * unless an ancestor already has it, so within one hierarchy the attribute ends on the highest
 * target rather than on both a type and its subtype. getAssignments is a separate name-based
 * lookup.
 */
package de.weltenia.schemagen.core.util;

import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.util.ArrayList;
import java.util.List;

public class EntityUtil
{
	/**
	 * Appends the direct supertype and then recurses, so for C subtype of B subtype of A the list
	 * gains [B, A]; the walk stops at a null subtypeOf or a name missing from the schema. The
	 * passed list is filled and returned.
	 */
	public static List<ExpEntity> getAllEntitySuperTypes(ExpressSchemaReader expressSchemaReader, List<ExpEntity> listSuperTypes, String schemaName, ExpEntity expEntity)
	{
		if (expEntity.getSubtypeOf() != null)
		{
			ExpEntity superTypeEntity = expressSchemaReader.getEntities(schemaName).get(expEntity.getSubtypeOf());
			if (superTypeEntity != null)
			{
				listSuperTypes.add(superTypeEntity);
				listSuperTypes = getAllEntitySuperTypes(expressSchemaReader, listSuperTypes, schemaName, superTypeEntity);
			}
		}
		return listSuperTypes;
	}
	
	/**
	 * Finds direct and indirect subtypes, never the entity itself, by rebuilding every entity's
	 * supertype chain; the cost grows with entity count times chain depth.
	 */
	public static List<ExpEntity> getAllEntitySubTypes(ExpressSchemaReader expressSchemaReader, List<ExpEntity> listSubTypes, String schemaName, ExpEntity expEntity)
	{
		for (ExpEntity ee : expressSchemaReader.getEntities(schemaName).values())
		{
			List<ExpEntity> superTypes = new ArrayList<ExpEntity>();
			if (getAllEntitySuperTypes(expressSchemaReader, superTypes, schemaName, ee).contains(expEntity))
			{
				listSubTypes.add(ee);
			}
		}
		return listSubTypes;
	}

	/**
	 * The copy is named and typed after copyFromEntity, given bounds 0 to unbounded, marked not
	 * referenced, then registered in both the attribute list and the map under that name.
	 */
	public static void moveAttributeToEntity(ExpEntity copyFromEntity, ExpEntity targetEntity, ExpAttribute noteThatCopyFromAndTargetEventuallyMightBeTheSame)
	{
		ExpAttribute copy = AttributeUtil.copyAttribute(copyFromEntity, noteThatCopyFromAndTargetEventuallyMightBeTheSame);
		copy.setLowerBound("0");
		copy.setUpperBound("unbounded");
		copy.setReferencedType(false);
		// HINT: refresh the expEntity to correctly identify the entity. It is possible
		// that the attribute copied from will reference a different entity.
		copy.setExpEntity(targetEntity);
		targetEntity.getAttributes().add(copy);
		targetEntity.getAttributesMap().put(copy.getName(), copy);
	}

	/**
	 * Looks up by attributeEntity's name, because moved attributes are named after their entity.
	 */
	public static boolean superEntityContainsEntityAttribute(ExpressSchemaReader expressSchemaReader, String schemaName, ExpEntity entity, ExpEntity attributeEntity)
	{
		List<ExpEntity> superTypes = new ArrayList<ExpEntity>();
		superTypes = getAllEntitySuperTypes(expressSchemaReader, superTypes, schemaName, entity);
		for (ExpEntity t : superTypes)
		{
			if (t.getAttributesMap().containsKey(attributeEntity.getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Same ancestor search as superEntityContainsEntityAttribute, keyed by the attribute's own
	 * name.
	 */
	public static boolean superEntityContainsAttribute(ExpressSchemaReader expressSchemaReader, String schemaName, ExpEntity entity, ExpAttribute attribute)
	{
		List<ExpEntity> superTypeEntities = new ArrayList<ExpEntity>();
		superTypeEntities = getAllEntitySuperTypes(expressSchemaReader, superTypeEntities, schemaName, entity);
		for (ExpEntity e : superTypeEntities)
		{
			if (e.getAttributesMap().containsKey(attribute.getName()))
			{
				return true;
			}
		}
		return false;
	}

	// remove from all subtypes the attribute that references entity (expEntityToRemove)
	public static void removeEntityAttributeFromEntitySubtypes(ExpressSchemaReader expressSchemaReader, String schemaName, ExpEntity entity, ExpEntity expEntityToRemove)
	{
		List<ExpEntity> subTypes = new ArrayList<ExpEntity>();
		// Only subtypes are touched; the entity itself keeps its attribute.
		subTypes = getAllEntitySubTypes(expressSchemaReader, subTypes, schemaName, entity);
		for (ExpEntity subEntity : subTypes)
		{
			if (subEntity.getAttributesMap().containsKey(expEntityToRemove.getName()))
			{
				// Iterating over a copy lets the live list shrink inside the loop without a
				// ConcurrentModificationException.
				List<ExpAttribute> attributesToRemove = new ArrayList<ExpAttribute>(subEntity.getAttributes());
				for (ExpAttribute attr : attributesToRemove)
				{
					if (attr.getName().equals(expEntityToRemove.getName()))
					{
						subEntity.getAttributes().remove(attr);
						subEntity.getAttributesMap().remove(attr.getName());	
					}
				}
			}
		}
	}

	public static void moveEntity(ExpressSchemaReader expressSchemaReader, String schemaName, ExpEntity copyFromEntity, ExpAttribute noteThatCopyFromAndTargetEventuallyMightBeTheSame, String typeRef)
	{
		// typeRef is looked up both as a type and as an entity, with the SELECT case checked
		// first; a name that is neither changes nothing.
		ExpType expType = expressSchemaReader.getTypes(schemaName).get(typeRef);
		ExpEntity expEntity = expressSchemaReader.getEntities(schemaName).get(typeRef);
		if (expType != null && expType.getType() != null &&
			expType.getType().equalsIgnoreCase("SELECT"))
		{
			// select type: entity references and type references
			
			for (String entityRef : expType.getEntityRefs())
			{
				ExpEntity r = expressSchemaReader.getEntities(schemaName).get(entityRef);
	
				// Stripping subtypes before the ancestor check means that for members A and its
				// subtype B, in either order, the attribute finishes on A only.
				removeEntityAttributeFromEntitySubtypes(expressSchemaReader, schemaName, r, copyFromEntity);
				
				if (!superEntityContainsEntityAttribute(expressSchemaReader, schemaName, r, copyFromEntity))
				{
					// add copy attribute of entity attribute
					moveAttributeToEntity(copyFromEntity, r, noteThatCopyFromAndTargetEventuallyMightBeTheSame);
				}
			}
			for(String typeRefS: expType.getTypeRefs()) 
			{
				if (!expType.isSimpleType())
				{
					// Nested type references are followed recursively, so entities of inner
					// SELECTs receive the attribute too.
					moveEntity(expressSchemaReader, schemaName, copyFromEntity, noteThatCopyFromAndTargetEventuallyMightBeTheSame, typeRefS);
				}
			}
			
		}
		else if (expEntity != null)
		{
			// simple entity reference
			removeEntityAttributeFromEntitySubtypes(expressSchemaReader, schemaName, expEntity, copyFromEntity);
			if (!superEntityContainsEntityAttribute(expressSchemaReader, schemaName, expEntity, copyFromEntity))
			{
				// add copy attribute of entity attribute
				moveAttributeToEntity(copyFromEntity, expEntity, noteThatCopyFromAndTargetEventuallyMightBeTheSame);
			}
		}
	}

	// returns the assignment select types that reference an entity
	public static List<ExpType> getAssignments(ExpressSchemaReader expressSchemaReader, String schemaName, ExpEntity expEntity)
	{
		// A type is picked when its name contains "assignmentselect" in any case and it lists the
		// entity name, also compared ignoring case; a type listing the entity twice is added
		// twice.
		List<ExpType> result = new ArrayList<ExpType>();
		
		String expEntityName = expEntity.getName();
		
		for (ExpType t : expressSchemaReader.getTypes(schemaName).values())
		{
			String typeName = t.getName();
			if (typeName != null && typeName.toLowerCase().contains("assignmentselect"))
			{
				for (String entityRef : t.getEntityRefs())
				{
					if (expEntityName.equalsIgnoreCase(entityRef))
					{
						result.add(t);
					}
				}
			}
		}
		return result;
	}
}
