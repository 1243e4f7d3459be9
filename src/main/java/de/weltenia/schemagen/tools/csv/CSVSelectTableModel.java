/*
 * Builds a grid that shows, for each select type of one schema, which types and entities it can
 * reach and by which route, so CSVWriter can export it. The constructor fixes the layout once.
 * Column 0 holds row names, the other columns are the schema's select types sorted by name, and
 * the rows are all typed types and all entities sorted by name. getValueAt works out each cell on
 * demand by walking type references recursively from the column's select type. The helper gives
 * the entities a type lists directly, and the reader's type map resolves each referenced name.
 */
package de.weltenia.schemagen.tools.csv;

import de.weltenia.schemagen.core.util.EntityUtil;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaHelper;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CSVSelectTableModel implements CSVTableModel
{
   /**
    * Marker for direct membership; it is both a whole cell value and the first element of every
    * bracketed path, as in "[x, A]".
    */
   private String containedDirectly = "x";
   /**
    * Cell value when no route exists; getValueAt compares containment results against it with
    * equals, so it must stay distinct from "x" and from any "(x, ...)" text.
    */
   private String notContained = "";
   
   
   /**
    * Index 0 holds a nameless placeholder, so column i greater than 0 is the select type shown in
    * that column.
    */
   private List<ExpType> columns = new ArrayList<ExpType>();
   /**
    * Holds both ExpType and ExpEntity objects; getValueAt tells them apart with instanceof.
    */
   private List<Object> rows = new ArrayList<Object>();
   
   ExpressSchemaHelper esh = null;
   
   ExpressSchemaReader esr = null;
   String schemaName = null;
   
   public CSVSelectTableModel(ExpressSchemaReader esr, String schemaName)
   {
      this.esr = esr;
      this.schemaName = schemaName;
      esh = new ExpressSchemaHelper(esr, schemaName);
      
      // First column is for rows (e.g. entities or types)
      ExpType col1 = new ExpType(); 
      // The empty name becomes the header cell above the row-name column.
      col1.setName("");
      columns.add(col1);
      
      // Add all select types into columns
      List<String> selectTypeNames = new ArrayList<String>(); 
      for (ExpType expType : esr.getTypes(schemaName).values())
      {
         // The kind is matched case-insensitively, so "SELECT" and "select" both count.
         if (expType.getType() != null && expType.getType().equalsIgnoreCase("select")) selectTypeNames.add(expType.getName());
      }
      Collections.sort(selectTypeNames);
      for (String colName : selectTypeNames)
      {
         columns.add(esr.getTypes(schemaName).get(colName));
      }
      
      // Add types and entities to rows
      List<String> allTypeAndEntityNames = new ArrayList<String>();
      for (ExpType expType : esr.getTypes(schemaName).values())
      {
         // Types whose kind is null are left out of the rows.
         if (expType.getType() != null) allTypeAndEntityNames.add(expType.getName());
      }
      for (ExpEntity expEntity : esr.getEntities(schemaName).values())
      {
         allTypeAndEntityNames.add(expEntity.getName());
      }
      // Types and entities are sorted together into one alphabetical list, so entity B, type A and
      // entity C give rows A, B, C.
      Collections.sort(allTypeAndEntityNames);
      for (String rowName : allTypeAndEntityNames)
      {
         // The type map is checked first, so a name held by both a type and an entity yields the
         // type.
         ExpType expType = esr.getTypes(schemaName).get(rowName);
         ExpEntity expEntity = esr.getEntities(schemaName).get(rowName);
         if (expType != null) rows.add(expType);
         else
         if (expEntity != null)rows.add(expEntity);
      }
   }
   
   @Override
   public boolean areColumnsVisible()
   {
      return true;
   }


   @Override
   public int getColumnCount()
   {
      return columns.size();
   }


   @Override
   public String getColumnName(int columnIndex)
   {
      ExpType expType = columns.get(columnIndex);
      if (expType != null) return expType.getName();
      return null;
   }


   @Override
   public int getRowCount()
   {
      return rows.size();
   }


   @Override
   public String getValueAt(int rowIndex, int columnIndex)
   {
      ExpType columnType = columns.get(columnIndex);
      Object row = rows.get(rowIndex);
      
      if(row instanceof ExpEntity)
      {
         ExpEntity rowEntity = (ExpEntity)row;
         if (columnIndex == 0) 
         {
            return rowEntity.getName(); // returns the entity name
         }
         else
         if (!getEntityContainment(rowEntity, columnType).equals(notContained)) 
         {
            // Entity is directly reachable by the select type
            StringBuilder sb = new StringBuilder();
            // "x", or "(x, Super)" when one of its supertypes is a direct member too
            sb.append(getEntityContainment(rowEntity, columnType));
            
            // Collects other routes that reach the same entity through the select's members; each
            // path starts with a backslash, which is stripped below. For example, select S with
            // member select A whose direct entities include E gives path "\A" and the cell "x
            // {A}".
            List<String> pathsToDuplicatedEntities = getPathsToDuplicatedEntities(esh, columnType, rowEntity);
            if (pathsToDuplicatedEntities.size() > 0)
            {
               // Entity is contained in this select type but also at another place
               String firstPath = pathsToDuplicatedEntities.get(0);
               // Removing the first entry lets the loop print it once, ahead of the
               // comma-separated rest; if equal paths repeat, remove drops the first equal one,
               // which is this entry.
               pathsToDuplicatedEntities.remove(firstPath);
               sb.append(" {");
               sb.append(firstPath.substring(1));
               for (String path : pathsToDuplicatedEntities)
               {
                  sb.append(", " + path.substring(1));
               }
               sb.append("}");
               
               return sb.toString();
            }
            else
            {
               return sb.toString();
            }
            
         }
         else
         {
            // Entity is possible contained somewhere else inside the select type
            StringBuilder sb = new StringBuilder();
            // Each path runs from the select ("x") through referenced types to one whose direct
            // entities hold the entity, so routes S to A and S to B to C that both reach E give
            // "[x, A][x, B, C]".
            List<String> paths = getPathsToEntity(esh, columnType, rowEntity);
            if (paths.size() > 0) // Found a path 
            {
               for (String path : paths)
               {
                  sb.append("[" + path + "]");
               }
               return sb.toString();
            }
            else  // Entity is not reachable from the select type
            {
               return notContained;
            }
         }
      }
      else
      if(row instanceof ExpType)
      {
         ExpType rowType = (ExpType)row;
         if (columnIndex == 0) 
         {
            return rowType.getName(); // returns the type name
         }
         else
         {
            List<String> typeRefs = columnType.getTypeRefs();
            // Direct membership is decided by exact name in the select's type references; a null
            // list counts as not direct.
            if (typeRefs != null && typeRefs.contains(rowType.getName()))
            {
               // Type is directly reachable by the select type
               return containedDirectly;
            }
            else
            {
               // Type is possible contained somewhere else inside the select type
               StringBuilder sb = new StringBuilder();
               // Only select types along the route are named, so S, then select A, then non-select
               // T yields "[x, A]" for row T.
               List<String> paths = getPathsToSimpleType(esh, columnType, rowType);
               if (paths.size() > 0) // Found a path 
               {
                  for (String path : paths)
                  {
                     sb.append("[" + path + "]");
                  }
                  return sb.toString();
               }
               else // Type is not reachable from the select type
               {
                  return notContained;
               }
            }
            
         }
      }
      
      // Reached only for a row that is neither an entity nor a type.
      return notContained;
   }
   
   /**
    * Starts one walk per type the select references, each with an empty path, and collects all
    * results into one shared list.
    */
   private List<String> getPathsToDuplicatedEntities(ExpressSchemaHelper esh, ExpType type, ExpEntity entity)
   {
      List<String> paths = new ArrayList<String>();
      for (String typeRefName : type.getTypeRefs())
      {
         ExpType typeRef = esr.getTypes(schemaName).get(typeRefName);
         StringBuilder pathSB = new StringBuilder();
         getPathsToDuplicatedEntities(typeRef, entity, pathSB, paths);
      }
      return paths;
   }
   
   /**
    * Appends a backslash and this type's name to a copy of the path, so sibling branches never see
    * each other's additions. A path is recorded whenever this type lists the entity directly, and
    * the walk still descends into this type's own references, so one entity can yield several
    * paths.
    */
   private void getPathsToDuplicatedEntities(ExpType type, ExpEntity entity, StringBuilder path, List<String> paths)
   {
      StringBuilder newpathSB = new StringBuilder(path.toString());
      newpathSB.append("\\" + type.getName());
      
      List<ExpEntity> expEntities = esh.getTypeDirectEntities(type);
      if (expEntities != null)
      {
         if (expEntities.contains(entity))
         {
            paths.add(newpathSB.toString());
         }
      }
      for (String typeRefName :  type.getTypeRefs())
      {
         ExpType typeRef = esr.getTypes(schemaName).get(typeRefName);  
         getPathsToDuplicatedEntities(typeRef, entity, newpathSB, paths); // Recursion
      }
   }
   
   /**
    * Works like getPathsToDuplicatedEntities, but each path is seeded with "x" and its elements
    * are joined with ", " for the bracketed form.
    */
   private List<String> getPathsToEntity(ExpressSchemaHelper esh, ExpType type, ExpEntity entity)
   {
      List<String> paths = new ArrayList<String>();
      
      for (String typeRefName : type.getTypeRefs())
      {
         ExpType typeRef = esr.getTypes(schemaName).get(typeRefName);
         StringBuilder path = new StringBuilder();
         path.append(containedDirectly); // Select-Type
         getPathsToEntityInternal(typeRef, entity, path, paths);
      }
      return paths;
   }
   
   /**
    * Copies the path before appending, so each branch keeps its own prefix; after a match is
    * recorded, the walk continues below that type.
    */
   private void getPathsToEntityInternal(ExpType type, ExpEntity entity, StringBuilder path, List<String> paths)
   {
      StringBuilder newpathSB = new StringBuilder(path.toString());
      newpathSB.append(", " + type.getName());
      
      List<ExpEntity> expEntities = esh.getTypeDirectEntities(type);
      if (expEntities != null)
      {
         if (expEntities.contains(entity))
         {
            paths.add(newpathSB.toString());
         }
      }
      for (String typeRefName :  type.getTypeRefs())
      {
         ExpType typeRef = esr.getTypes(schemaName).get(typeRefName);  
         getPathsToEntityInternal(typeRef, entity, newpathSB, paths); // Recursion
      }
   }
   
   /**
    * Seeds every route with "x" and walks each type that the select references.
    */
   private List<String> getPathsToSimpleType(ExpressSchemaHelper esh, ExpType type, ExpType endtype)
   {
      List<String> paths = new ArrayList<String>();
      
      for (String typeRefName : type.getTypeRefs())
      {
         ExpType typeRef = esr.getTypes(schemaName).get(typeRefName);
         StringBuilder path = new StringBuilder();
         path.append(containedDirectly); // Select-Type
         getPathsToSimpleTypeInternal(typeRef, endtype, path, paths);
      }
      return paths;
   }
   
   /**
    * Only select types add their name, and the match is a case-insensitive name comparison with
    * the target, so the target itself appears in the path only when it is a select.
    */
   private void getPathsToSimpleTypeInternal(ExpType type, ExpType endtype, StringBuilder path, List<String> paths)
   {
      StringBuilder newpathSB = new StringBuilder(path.toString());
      if (type.getType().equalsIgnoreCase("select"))
      {
         newpathSB.append(", " + type.getName());
      }
      
      if (type.getName().equalsIgnoreCase(endtype.getName()))
      {
         paths.add(newpathSB.toString());
      }
      for (String typeRefName :  type.getTypeRefs())
      {
         ExpType typeRef = esr.getTypes(schemaName).get(typeRefName);  
         getPathsToSimpleTypeInternal(typeRef, endtype, newpathSB, paths); // Recursion
      }
   }
   
   /**
    * Returns "(x, Super)" when the entity and one of its supertypes are both direct members of the
    * type, naming the first such supertype in list order. Otherwise it returns "x" when only the
    * entity is a direct member, and "" when it is not one, even if a supertype is a member.
    */
   private String getEntityContainment(ExpEntity entity, ExpType type)
   {
      List<ExpEntity> allSuperEntities = new ArrayList<>();
      // allSuperEntities is read after this call as the entity's supertypes.
      EntityUtil.getAllEntitySuperTypes(esr, allSuperEntities, schemaName, entity);

      List<ExpEntity> typeEntities = esh.getTypeDirectEntities(type);
      
      // Look for "x, ParentEntity"
      for (ExpEntity superEntity : allSuperEntities)
      {
         if (typeEntities.contains(superEntity))
         {
            if (typeEntities.contains(entity))
            {
               return "(x, " + superEntity.getName() + ")";
            }
         }
      }
      
      // Look for "x"
      if (typeEntities.contains(entity))
      {
         return containedDirectly;
      }
      
      return notContained;
     
   }
}
