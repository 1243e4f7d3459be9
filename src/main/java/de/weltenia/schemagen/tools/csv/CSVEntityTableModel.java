/*
 * Lays out a schema's entities as a nine-column table: one row per entity, followed by rows for
 * its sorted attributes. The constructor builds the rows from the entity's explicit attributes. It
 * also adds inherited and derived attributes that share an explicit attribute's name and for which
 * the helper reports differing types. getValueAt keeps the last entity row it read in
 * currentEntity and isEntityRow, and an attribute row takes its entity from there. So rows must be
 * read from the top, each entity row before its attributes.
 */
package de.weltenia.schemagen.tools.csv;

import de.weltenia.schemagen.p28.representation.ExpAggregateObject;
import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpressSchemaHelper;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.express.ExpCapability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CSVEntityTableModel implements CSVTableModel {

	// number of columns in the table
	private int columnCount = 9;
	List<ExpCapability> capabilities;

	private List<Object> rows = new ArrayList<Object>();

	private boolean isEntityRow = true;

	/**
	 * The last entity row read by getValueAt; attribute columns 2, 6 and 7 look up their codes for
	 * this entity, so it stays null until an entity row has been read.
	 */
	private ExpEntity currentEntity = null;

	// define common values
	private String optional = "o";
	private String mandatory = "m";
	private String explicit = "e";
	private String derived = "d";
	private String inverse = "in";
	private String retyped = "rt";
	private String inherited = "i";

	ExpressSchemaHelper esh = null;

	/**
	 * Entities appear in the iteration order of the map returned by getEntities.
	 */
	public CSVEntityTableModel(ExpressSchemaReader esr, String schemaName, List<ExpCapability> capabilities) {
		esh = new ExpressSchemaHelper(esr, schemaName);

		this.capabilities = capabilities;

		Collection<ExpEntity> entities = esr.getEntities(schemaName).values();
		for (ExpEntity expEntity : entities) {
			rows.add(expEntity);

			// Starts with the entity's explicit attributes, so an inherited or derived attribute
			// added below always sits next to a same-named explicit one in the list.
			List<ExpAttribute> allAttributes = new ArrayList<ExpAttribute>();		
			for (ExpAttribute expAttribute : expEntity.getAttributes()) {
				allAttributes.add(expAttribute);
			}
			
			// Removes from the helper's inherited list every attribute whose name matches one of the
			// entity's own derived attributes, ignoring case. The loop walks a copy so that the
			// removals do not disturb it.
			if(expEntity.getDerivedAttributes().size() > 0) {
				for (ExpAttribute derivedAttribute : expEntity.getDerivedAttributes()) {					
					String currentAttributeName = derivedAttribute.getName();
					List<ExpAttribute> currentHelperList = new ArrayList<ExpAttribute>();
					currentHelperList.addAll(esh.getEntityInheritedAttributes(expEntity));
					
					for (ExpAttribute currentAttribute : currentHelperList) {
						if(currentAttribute.getName().equalsIgnoreCase(currentAttributeName)) {
							esh.getEntityInheritedAttributes(expEntity).remove(currentAttribute);
						}						
					}					
				}
			}		
			// add inherited attributes which have different type as attribute
			for (ExpAttribute inheritedAttribute : esh.getEntityInheritedAttributes(expEntity)) { 
				// An inherited attribute is added only if its name equals an explicit attribute's
				// name, in exact case, and once for each such match.
				if(esh.attributeContainsDifferentTypes(inheritedAttribute)) {
					// we have same name but different type	
					for (ExpAttribute expAttribute : expEntity.getAttributes()) {
						if(expAttribute.getName().equals(inheritedAttribute.getName())) {
							allAttributes.add(inheritedAttribute);
						}	
					}						
				}
			}	
			
			// add derived attributes which have different type as attribute
			for (ExpAttribute derivedAttribute : expEntity.getDerivedAttributes()) { 
				// As with inherited attributes, a derived attribute is added once for each
				// explicit attribute of exactly the same name.
				if(esh.attributeContainsDifferentTypes(derivedAttribute)){
					// we have same name but different type
					for (ExpAttribute expAttribute : expEntity.getAttributes()) {
						if(expAttribute.getName().equals(derivedAttribute.getName())) {
							allAttributes.add(derivedAttribute);
						}	
					}						
				}
			}			
			// Sorted with ExpAttribute's natural ordering before the attributes are appended after
			// their entity row.
			Collections.sort(allAttributes);
			for (ExpAttribute expAttribute : allAttributes) {
				rows.add(expAttribute);
			}
		}
	}

	@Override
	public boolean areColumnsVisible() {
		return false;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return "";
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public String getValueAt(int row, int column) {
		Object rootObject = rows.get(row);

		if (rootObject instanceof ExpEntity) {
			isEntityRow = true;
			currentEntity = (ExpEntity) rootObject;
		} else if (rootObject instanceof ExpAttribute) {
			isEntityRow = false;
		}

		// Column 0 of an entity row holds the name plus the supertype; for example, Pipe with
		// supertype Part gives "Pipe (<= Part)".
		if (isEntityRow && column == 0) {
			ExpEntity expEntity = (ExpEntity) rootObject;
			String entityName = expEntity.getName();

			String supertype = expEntity.getSubtypeOf(); 
				
			if (supertype != null) {
				entityName += " (<= " + supertype + ")";
			}

			return entityName;
		}
		
		// Column 8 of an entity row holds the short name of the first capability, in list order,
		// whose object list contains the entity name in exact case, or "" if there is none.
		if(isEntityRow && column == 8) {
			for (ExpCapability expCapability : capabilities) {
				List<String> expObjects = expCapability.getExpObjects();
				if(expObjects != null) {
					if(expObjects.contains(currentEntity.getName())){
						return expCapability.getCapabilityShortName();
					}
				}
			}
			return "";
		}
		
		// All other entity columns stay empty, so only attribute rows reach the switch.
		if(isEntityRow) {
			return "";
		}
		
		ExpAttribute expAttr = (ExpAttribute) rootObject;

		switch (column) {
		case 1:
			return expAttr.getName();
		case 2:
			List<ExpAttribute> explicitEntityAttributes = esh.getEntityExplicitAttributes(currentEntity);			
			// The tests run in the order retyped, inverse, inherited, explicit, so an attribute in
			// several lists gets the first matching code.
			if(esh.getEntityRetypedAttributes(currentEntity).contains(expAttr)) {
				return retyped;
			} else if (esh.getEntityInverseAttributes(currentEntity).contains(expAttr)) {
				return inverse;
			} else if (esh.getEntityInheritedAttributes(currentEntity).contains(expAttr) ) {
				// Attributes found in the helper's inherited list get the code held in derived,
				// "d".
				return derived;
			} else if(explicitEntityAttributes != null && explicitEntityAttributes.contains(expAttr)) {
				return explicit;
			} else {
				return "";
			}

		case 3:
			// "o" for optional, "m" otherwise.
			return expAttr.getOptional() ? optional : mandatory;
		case 4:
			String val = "";			
			// Each aggregate level becomes its first letter followed by [lower:upper], with levels
			// joined by spaces. LIST [0:unbounded] followed by SET [1:3] gives "L[0:?] S[1:3]". An
			// aggregate with no name gets no letter. An upper bound that is neither "unbounded"
			// nor an integer makes parseInt throw NumberFormatException.
			List<ExpAggregateObject> expAggregateObjects = expAttr.getExpAggregateObjects();
			for (ExpAggregateObject expAggrObject : expAggregateObjects) {
				if (expAggrObject != null) {
					
					String upperBoundStr = "";
					
					if (expAggrObject.getUpperBound().equalsIgnoreCase("unbounded")) {
						upperBoundStr = "?";
					} else {
						upperBoundStr = expAggrObject.getUpperBound();
						// Re-parsing normalises bounds above 1, so "03" becomes "3", while bounds
						// of 1 or less keep their text.
						int i = Integer.parseInt(upperBoundStr);
						if (i > 1) {
							upperBoundStr = i + "";
						}
					}

					// Only an empty upper bound text leaves a level out.
					if (!upperBoundStr.equals("")) {
						String aggregateName = expAggrObject.getAggregateName();
						String aggregateShortName = aggregateName != null ? aggregateName.substring(0, 1) : "";

						if (!val.equals("")) {
							val += " ";
						}
						val += aggregateShortName + "[" + expAggrObject.getLowerBound() + ":" + upperBoundStr + "]";
					}

				}
			}
		
			return val;
		case 5:
			// A referenced type name takes precedence over the base type.
			if (expAttr.getTypeRef() != null) {
				return expAttr.getTypeRef();
			} else if (expAttr.getBaseType() != null) {
				return expAttr.getBaseType();
			} else {
				return "";
			}
		case 6:
			// mark retyped attributes as inherited
			boolean isAttributeRetyped = esh.getEntityRetypedAttributes(currentEntity).contains(expAttr);
			if (isAttributeRetyped) {
				return inherited;
			} else {
				return "";
			}
		case 7:
			// add inheritSuperSourceEntity name
			boolean isRetypedAttribute = esh.getEntityRetypedAttributes(currentEntity).contains(expAttr);
			if(isRetypedAttribute) {
				ExpAttribute retypedSuperAttribute = esh.getRetypedAttributeSuperAttribute(expAttr);
				if(retypedSuperAttribute != null) {
					return retypedSuperAttribute.getExpEntity().getName();
				} 
			}
			return "";
			
		case 8: 
			// Column 8 of an attribute row repeats the name only for inverse attributes.
			if(expAttr.isInverseType()) {
				return expAttr.getName();
			}
			return "";		
		default:
			return "";
		}
	}
}
