/*
 * Builds a six-column mapping template for the entities a capability lists. Each entity row is
 * followed by one text row per attribute. getValueAt shows the entity name in column 0 and the
 * attribute text in column 1, and leaves all other columns empty. Object names that are not
 * entities of the schema are skipped. An attribute of a select type expands into one row per
 * member, and an inverse attribute outside that case gets no row.
 */
package de.weltenia.schemagen.tools.csv;

import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaHelper;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.express.ExpCapability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class CSVMappingTemplateModel implements CSVTableModel {
  private int columnCount = 6;
  private ExpressSchemaHelper esh;
  private ExpressSchemaReader esr;
  private String schemaName;
  private List<String> columns = new ArrayList<String>();
  private List<Object> rows = new ArrayList<Object>();
  private String bo = "BO";
  private String attribute = "Attribute";
  private String armElement = "ARM Element";
  private String source = "Source";
  private String rules = "Rules";
  private String referencePath = "Reference path";

  public CSVMappingTemplateModel(ExpressSchemaReader esr, String schemaName, ExpCapability capability) {
    this.esr = esr;
    this.schemaName = schemaName;
    this.esh = new ExpressSchemaHelper(esr, schemaName);

    List<String> expObjects = capability.getExpObjects();

    // The set compares names ignoring case, so "pipe" and "Pipe" count as one and the first
    // spelling added is kept; the entity lookup below then uses that spelling exactly.
    Set<String> sortedExpObjects = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    sortedExpObjects.addAll(expObjects);

    for (String expObject : sortedExpObjects) {
      ExpEntity entity = esr.getEntities(schemaName).get(expObject);
      if (entity != null) {
        createRows(entity);
      }
    }

    createColumns();

  }

  private void createColumns() {
    columns.add(bo);
    columns.add(attribute);
    columns.add(armElement);
    columns.add(source);
    columns.add(rules);
    columns.add(referencePath);
  }

  private void createRows(ExpEntity expEntity) {
    rows.add(expEntity);

    List<ExpAttribute> allAttributes = new ArrayList<ExpAttribute>();

    for (ExpAttribute expAttribute : expEntity.getAttributes()) {
      allAttributes.add(expAttribute);
    }

    // Same case-insensitive removal of the helper's inherited attributes as in CSVEntityTableModel.
    if (expEntity.getDerivedAttributes().size() > 0) {
      for (ExpAttribute derivedAttribute : expEntity.getDerivedAttributes()) {
        String currentAttributeName = derivedAttribute.getName();
        List<ExpAttribute> currentHelperList = new ArrayList<ExpAttribute>();
        currentHelperList.addAll(esh.getEntityInheritedAttributes(expEntity));

        for (ExpAttribute currentAttribute : currentHelperList) {
          if (currentAttribute.getName().equalsIgnoreCase(currentAttributeName)) {
            esh.getEntityInheritedAttributes(expEntity).remove(currentAttribute);
          }
        }
      }
    }

    // Unlike CSVEntityTableModel, every derived attribute is added here, not only those sharing a
    // name with an explicit one.
    for (ExpAttribute expAttribute : expEntity.getDerivedAttributes()) {
      allAttributes.add(expAttribute);
    }

    String entityName = expEntity.getName();

    Collections.sort(allAttributes);
    for (ExpAttribute expAttr : allAttributes) {
      String typeRef = expAttr.getTypeRef();
      ExpType expType = esr.getTypes(schemaName).get(typeRef);

      // The select check runs first, so inverse attributes of a select type still expand into
      // member rows.
      if (expType != null && expType.getType() != null && expType.getType().equalsIgnoreCase("select")) {
        List<ExpType> containedTypes = esh.getSelectContainedTypes(expType);

        // Members are keyed by name in a TreeMap, so rows come out in case-sensitive name order
        // and a name appears once. Non-select members go in as types, while nested select members
        // are replaced by their direct entities, and the select's own direct entities are added
        // too.
        SortedMap<String, Object> sortedContainedTypes = new TreeMap<String, Object>();

        for (ExpType type : containedTypes) {
          boolean isSelectType = type.getType().equalsIgnoreCase("select");

          if (!isSelectType) {
            sortedContainedTypes.put(type.getName(), type);
          } else if (isSelectType) {
            for (ExpEntity expEntity2 : esh.getTypeDirectEntities(type)) {
              sortedContainedTypes.put(expEntity2.getName(), expEntity2);
            }
          }
        }

        for (ExpEntity expEntity2 : esh.getTypeDirectEntities(expType)) {
          sortedContainedTypes.put(expEntity2.getName(), expEntity2);
        }

        Set<String> expSelectElementNames = sortedContainedTypes.keySet();

        for (String name : expSelectElementNames) {
          Object selectElement = sortedContainedTypes.get(name);
          String typeName = "";

          if (selectElement instanceof ExpType) {
            typeName = ((ExpType) selectElement).getName();
          } else if (selectElement instanceof ExpEntity) {
            typeName = ((ExpEntity) selectElement).getName();
          }

          // For example, entity Pipe with attribute shape, whose select type holds Circle and
          // Square, gives "Pipe to Circle (as shape)" and "Pipe to Square (as shape)".
          rows.add(entityName + " to " + typeName + " (as " + expAttr.getName() + ")");
        }

      } else if (!expAttr.isInverseType()) {
        // Reached only for non-select, non-inverse attributes: one with a base type shows just its
        // name, and any other reads "entity to type (as name)".
        if (expAttr.getBaseType() != null) {
          rows.add(expAttr.getName());
        } else {
          rows.add(entityName + " to " + expAttr.getTypeRef() + " (as " + expAttr.getName() + ")");
        }
      }
    }

  }

  @Override
  public boolean areColumnsVisible() {
    return true;
  }

  @Override
  public int getColumnCount() {
    return columnCount;
  }

  @Override
  public String getColumnName(int columnIndex) {
    switch (columnIndex) {
    case 0:
      return bo;
    case 1:
      return attribute;
    case 2:
      return armElement;
    case 3:
      return source;
    case 4:
      return rules;
    case 5:
      return referencePath;
    default:
      return "";
    }
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public String getValueAt(int row, int column) {
    // Entity rows fill column 0 and attribute text rows fill column 1; every other cell is empty.
    Object rootObject = rows.get(row);

    if (rootObject instanceof ExpEntity && column == 0)
      return ((ExpEntity) rootObject).getName();

    if (column == 1)
      if (rootObject instanceof ExpEntity)
        return "";
      else
        return rootObject.toString();

    return "";
  }
}
