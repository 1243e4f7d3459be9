/*
 * Answers questions about defined types and SELECT types of a parsed schema. One group follows a
 * type's underlying type name through the schema's type map to find simple types; the other walks
 * SELECT members, nested SELECTs included, collecting entities and deciding which count as
 * referenced from SchemaGen.rootTypes and SchemaGen.refAttr, which must be loaded first. The
 * SELECT walkers resolve names in the reader's own schema, not in a passed schema name.
 */
package de.weltenia.schemagen.core.util;

import de.weltenia.schemagen.core.SchemaGen;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.util.ArrayList;
import java.util.List;

public class TypeUtil
{
	/**
	 * Follows getType() as a type name while it resolves in the map, nearest first; the start type
	 * itself is not added.
	 */
	public static List<ExpType> getAllTypeSuperTypes(ExpressSchemaReader expressSchemaReader, List<ExpType> allSuperTypes, String schemaName, ExpType type)
	{
		
		if (type.getType() != null)
		{
			ExpType st = expressSchemaReader.getTypes(schemaName).get(type.getType());
			if (st != null)
			{
				allSuperTypes.add(st);
				allSuperTypes = getAllTypeSuperTypes(expressSchemaReader, allSuperTypes, schemaName, st);
			}
		}
		
		return allSuperTypes;
	}
	
	/**
	 * Only the supertypes are tested, so a type that is itself simple but has no defined supertype
	 * gives false.
	 */
	public static boolean isTypeSimpleType(ExpressSchemaReader expressSchemaReader, String schemaName, ExpType type)
	{
		List<ExpType> simpleTypes = new ArrayList<ExpType>();
		simpleTypes = getAllTypeSuperTypes(expressSchemaReader, simpleTypes, schemaName, type);
		
		for(ExpType superType : simpleTypes)
		{
			if (superType.isSimpleType())
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns the getType() value of the nearest simple supertype, or null when the chain has
	 * none.
	 */
	public static String getTypeSimpleType(ExpressSchemaReader expressSchemaReader, String schemaName, ExpType type)
	{
		List<ExpType> simpleTypes = new ArrayList<ExpType>();
		simpleTypes = getAllTypeSuperTypes(expressSchemaReader, simpleTypes, schemaName, type);
		
		for(ExpType superType : simpleTypes)
		{
			if (superType.isSimpleType())
			{
				return superType.getType();
			}
		}

		return null;
	}

	/*
	 * A SELECT is referenceable if:
	 *  - all of its entity references, those of nested SELECTs included, are referenced entities
	 *  - it does not contain any simple type
	 */
	public static boolean isSelectReferenceable(ExpressSchemaReader expressSchemaReader, String schemaName, ExpType type)
	{
		List<ExpEntity> entities = new ArrayList<ExpEntity>();
		TypeUtil.getTypeReferencedEntities(expressSchemaReader, type, entities);
		
		List<ExpEntity> allEntities = new ArrayList<ExpEntity>();
		TypeUtil.getTypesEntities(expressSchemaReader, type, allEntities);
		
		List<ExpType> simpleType = new ArrayList<ExpType>();
		TypeUtil.getTypesSimpleTypes(expressSchemaReader, type, simpleType);
		
		// Both lists count duplicates alike, e.g. members A (a root type) and B, listed in refAttr
		// as "S.B", give 2 and 2, so true; without the "S.B" entry 1 against 2 gives false. A null
		// type leaves all lists empty and ends here with false.
		if (type != null)
		{
			if (entities.size() == allEntities.size() && simpleType.size() == 0)
			{
				return true;
			}
		}
		return false;
	}

	public static void getTypesEntities(ExpressSchemaReader expressSchemaReader, ExpType type, List<ExpEntity> entities)
	{
		// Acts only on SELECT types; unknown member names are skipped, and a nested name that does
		// not resolve simply ends that branch of the recursion.
		if (type != null && type.getType() != null &&
			type.getType().equalsIgnoreCase("select"))
		{
			for (String er : type.getEntityRefs())
			{
				ExpEntity ee = expressSchemaReader.getEntities(expressSchemaReader.getSchemaName()).get(er);
				if (ee != null)
				{
					entities.add(ee);
				}
			}
			
			for (String tr : type.getTypeRefs())
			{
				ExpType tt = expressSchemaReader.getTypes(expressSchemaReader.getSchemaName()).get(tr);
				getTypesEntities(expressSchemaReader, tt, entities);
			}
		}
	}
	
	public static void getTypesSimpleTypes(ExpressSchemaReader expressSchemaReader, ExpType type, List<ExpType> simpleTypes)
	{
		if (type != null && type.getType() != null &&
			type.getType().equalsIgnoreCase("select"))
		{
			for (String tr : type.getTypeRefs())
			{
				ExpType tt = expressSchemaReader.getTypes(expressSchemaReader.getSchemaName()).get(tr);
				if (tt != null && tt.isSimpleType())
				{
					simpleTypes.add(tt);
				}
				// Recursion reaches simple types nested at any depth inside inner SELECTs.
				getTypesSimpleTypes(expressSchemaReader, tt, simpleTypes);
			}
		}
	}
	
	public static void getTypeNotReferencedEntities(ExpressSchemaReader expressSchemaReader, ExpType type, List<ExpEntity> entities)
	{
		if (type != null)
		{
			// A "TypeName.*" entry marks every member as referenced, so nothing is collected.
			if (SchemaGen.refAttr.contains(type.getName() + ".*"))
			{
				return;
			}
			
			String typeName = type.getName();
			if (type != null && type.getType() != null &&
				type.getType().equalsIgnoreCase("select"))
			{
				for (String er : type.getEntityRefs())
				{
					// An entity counts as not referenced when it is neither a root type nor listed
					// as "TypeName.EntityName"; nested SELECTs are judged by their own names.
					if (!SchemaGen.rootTypes.contains(er))
					{
						if (!SchemaGen.refAttr.contains(typeName + "." + er))
						{
							ExpEntity ee = expressSchemaReader.getEntities(expressSchemaReader.getSchemaName()).get(er);
							if (ee != null)
							{
								entities.add(ee);
							}
						}
					}
				}
				
				for (String tr : type.getTypeRefs())
				{
					ExpType tt = expressSchemaReader.getTypes(expressSchemaReader.getSchemaName()).get(tr);
					TypeUtil.getTypeNotReferencedEntities(expressSchemaReader, tt, entities);
				}
			}
		}
	}
	
	// collects the entities of a SELECT that are root types or listed as referenced attributes
	public static void getTypeReferencedEntities(ExpressSchemaReader expressSchemaReader, ExpType type, List<ExpEntity> entities)
	{
		if (type != null)
		{
			String typeName = type.getName();
			if (type != null && type.getType() != null &&
				type.getType().equalsIgnoreCase("select"))
			{
				// With a "TypeName.*" entry every entity of the SELECT and of its nested SELECTs
				// is taken, without checking the nested types' own entries.
				if (SchemaGen.refAttr.contains(type.getName() + ".*"))
				{
					getTypesEntities(expressSchemaReader, type, entities);
					return;
				}
				
				for (String er : type.getEntityRefs())
				{
					if (SchemaGen.rootTypes.contains(er) || SchemaGen.refAttr.contains(typeName + "." + er))
					{
						ExpEntity ee = expressSchemaReader.getEntities(expressSchemaReader.getSchemaName()).get(er);
						if (ee != null)
						{
							entities.add(ee);
						}
					}
				}
			
				for (String tr : type.getTypeRefs())
				{
					ExpType tt = expressSchemaReader.getTypes(expressSchemaReader.getSchemaName()).get(tr);
					TypeUtil.getTypeReferencedEntities(expressSchemaReader, tt, entities);
				}
			}
		}
	}
}
