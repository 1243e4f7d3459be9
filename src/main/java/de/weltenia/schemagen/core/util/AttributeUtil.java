/*
 * Compares an attribute with same-named attributes on its entity's supertypes and builds attribute
 * copies for EntityUtil.moveAttributeToEntity. The three lookups share one walk:
 * EntityUtil.getAllEntitySuperTypes lists the ancestors nearest first, and each ancestor's
 * attribute map is searched by the attribute's name.
 */
package de.weltenia.schemagen.core.util;

import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.util.ArrayList;
import java.util.List;

public class AttributeUtil
{
	/**
	 * True as soon as one ancestor holds an attribute of the same name whose type reference
	 * differs; a null type reference on either side counts as no difference.
	 */
	public static boolean attributeContainsDifferentTypes(ExpressSchemaReader expressSchemaReader, String schemaName, ExpAttribute expAttribute)
	{
   //HINT: does not consider itself
		List<ExpEntity> allEntityTypes = new ArrayList<ExpEntity>();
		allEntityTypes = EntityUtil.getAllEntitySuperTypes(expressSchemaReader, allEntityTypes, schemaName, expAttribute.getExpEntity());
		for (ExpEntity entity : allEntityTypes)
		{
			ExpAttribute superEntityAttribute = entity.getAttributesMap().get(expAttribute.getName());
			if (superEntityAttribute != null && superEntityAttribute.getTypeRef() != null && expAttribute.getTypeRef() != null && !superEntityAttribute.getTypeRef().equals(expAttribute.getTypeRef()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Because the ancestor list is nearest first, for C below B below A this returns B's attribute
	 * when both B and A declare the name, and null when none does.
	 */
	public static ExpAttribute getParentAttribute(ExpressSchemaReader expressSchemaReader, String schemaName, ExpAttribute expAttribute)
	{
   //HINT: does not consider itself
		List<ExpEntity> allEntityTypes = new ArrayList<ExpEntity>();
		allEntityTypes = EntityUtil.getAllEntitySuperTypes(expressSchemaReader, allEntityTypes, schemaName, expAttribute.getExpEntity());
		for (ExpEntity entity : allEntityTypes)
		{
			ExpAttribute superEntityAttribute = entity.getAttributesMap().get(expAttribute.getName());
			if (superEntityAttribute  != null)
			{
				return superEntityAttribute;
			}
		}
		return null;
	}
	
	/**
	 * Same walk as getParentAttribute, reduced to a yes or no answer.
	 */
	public static boolean parentContainsAttribute(ExpressSchemaReader expressSchemaReader, String schemaName, ExpAttribute expAttribute)
	{
   //HINT: does not consider itself
		List<ExpEntity> allEntityTypes = new ArrayList<ExpEntity>();
		allEntityTypes = EntityUtil.getAllEntitySuperTypes(expressSchemaReader, allEntityTypes, schemaName, expAttribute.getExpEntity());
		for (ExpEntity entity : allEntityTypes)
		{
			ExpAttribute superEntityAttribute = entity.getAttributesMap().get(expAttribute.getName());
			if (superEntityAttribute != null)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The copy takes its name and type reference from the entity, not from the attribute. Only the
	 * optional flag, the referenced and contained flags, the bounds and the aggregate objects come
	 * from the attribute.
	 */
	public static ExpAttribute copyAttribute(ExpEntity entity, ExpAttribute attribute)
	{
		ExpAttribute copy = new ExpAttribute();
		copy.setName(entity.getName());
		copy.setTypeRef(entity.getName());
		copy.setExpEntity(entity);
		
		copy.setOptional(attribute.getOptional());
		copy.setReferencedType(attribute.isReferencedType());
		copy.setContainedType(attribute.isContainedType());
		copy.setLowerBound(attribute.getLowerBound());
		copy.setUpperBound(attribute.getUpperBound());
		
		copy.setExpAggregateObjects(attribute.getExpAggregateObjects());
		
		return copy;
	}
}
