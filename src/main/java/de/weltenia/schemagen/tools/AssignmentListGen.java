package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.core.ParseError;
import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaHelper;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes one text block per entity of the parsed schema, listing what can be assigned to it
 * through the schema's "...AssignmentSelect" types. The file is written into the schema's
 * directory.
 */
public class AssignmentListGen {
	public static void main(String[] args) throws IOException, ParseError {
		VersionUtil.showApplicationInfo();

		// check program arguments
		if(args.length < 1){
			printUsage();
			System.exit(-1);
		}

		String schemaFilePath = args[0];
		File schemaFile = new File(schemaFilePath);

		if(!schemaFile.exists()){
			// This File only decides the output directory; the schema itself is always read from
			// the argument path below.
			schemaFile = new File(System.getProperty("user.dir") + File.separator + schemaFile);
		}

		FileReader fr = new FileReader(schemaFilePath);
		BufferedReader br = new BufferedReader(fr);

		ExpressSchemaReader schemaReader = new ExpressSchemaReader(schemaFilePath, br);
		schemaReader.parse();
		br.close();

		String outputPath = "";
		// A bare file name has no parent, so output goes to the working directory.
		if (schemaFile.getParent() == null) {
			outputPath = System.getProperty("user.dir");
		} else
			outputPath = schemaFile.getParent();

		generateTXT(outputPath, schemaReader, schemaReader.getSchemaName());
	}


	private static void generateTXT(String outputPath, ExpressSchemaReader schemaReader, String schemaName) throws IOException {
		File outFile = new File(outputPath + File.separator + "assignment_tables_" + schemaName + ".txt");

		FileWriter fw = new FileWriter(outFile);
		BufferedWriter bw = new BufferedWriter(fw);

		ExpressSchemaHelper helper = new ExpressSchemaHelper(schemaReader, schemaName);
		List<ExpEntity> entities = new ArrayList<ExpEntity>(schemaReader.getEntities(schemaReader.getSchemaName()).values());
		Collections.sort(entities);
		for (ExpEntity entity : entities) {
			bw.write("Entity: " + entity.getName());
			bw.newLine();

			String article = "a";
			// Article for the note: "an" before a name starting with an upper- or lower-case
			// vowel, otherwise "a".
			if(entity.getName().matches("[aeiouAEIOU].*")){
				article = "an";
			}
			String note = "NOTE The following additional data can be assigned to " + article + " " + entity.getName() + ": ";

			// iterate over all TYPES and check, if it is a assignmentselect XXXSELECT
			List<ExpType> assignmentSelectCandidates = new ArrayList<ExpType>();
			for (ExpType type : schemaReader.getTypes(schemaName).values()) {
				String typeName = type.getName();
				// The match is case-insensitive and may occur anywhere in the type name.
				if(typeName != null && typeName.toLowerCase().contains("assignmentselect")){ // lets extract select which are type of assignments
					// check if transforming entity belongs to this select (type definition ref) or
					// if belong to SUB-Selection (contained in type defined in definition ref)
					List<ExpEntity> potentialEntities = new ArrayList<>();

					// direct entities contained in this select
					potentialEntities.addAll(helper.getTypeDirectEntities(type));
					// get sub selects
					List<ExpType> subExpTypes = helper.getSelectContainedTypes(type);
					// Entities of contained selects count too, so an entity reached through a sub
					// select still makes this type a candidate.
					for (ExpType subType : subExpTypes) {
						if(helper.getTypeDirectEntities(subType) != null)
							potentialEntities.addAll(helper.getTypeDirectEntities(subType));
					}
					if(potentialEntities.contains(entity))
						assignmentSelectCandidates.add(type);
				}
			}

			String addNote = "";
			String assigned = "";
			if(assignmentSelectCandidates.size() > 0){
				StringBuilder assignedSb = new StringBuilder();  // assigned entities of every candidate
				// Sorting by ExpType's natural order decides the order of the listed names.
				Collections.sort(assignmentSelectCandidates);
				for (int i = 0; i < assignmentSelectCandidates.size(); i++) {
					ExpType assignerType = assignmentSelectCandidates.get(i);

					String assignSelect = assignerType.getName();
					// find assignment entity (without "select")
					ExpEntity assignEntity = getAssignmentEntity(schemaReader, assignSelect, schemaName);
					// When no entity is named after the select, only PropertyAssignmentSelect has
					// a fallback; any other select adds a NOTE line instead.
					if(assignEntity != null){
						assignedSb.append(getAssignedTypes(schemaReader, schemaName, helper, assignEntity));
					}
					else{
						// The property case is covered by two selects whose entities are listed
						// one after the other.
						if(assignSelect.equalsIgnoreCase("PropertyAssignmentSelect")){
							String[] propertySelects = { "PropertyValueAssignmentSelect", "PropertyDefinitionAssignmentSelect" };
							assignedSb.append(getAssignedTypes(schemaReader, schemaName, helper, getAssignmentEntity(schemaReader, propertySelects[0], schemaName)));
							assignedSb.append(getAssignedTypes(schemaReader, schemaName, helper, getAssignmentEntity(schemaReader, propertySelects[1], schemaName)));
						}
						else{
								// The entity name is the select name cut before "Select", e.g.
								// "PropertyValueAssignmentSelect" gives "PropertyValueAssignment".
								addNote += "NOTE Cannot find assignment for:  " + assignSelect + ". " +
									assignSelect.substring(0, assignSelect.toLowerCase().indexOf("select")) +
									" entity which should contain assignedXXX attribute does not exist.";
						}
					}
				}
				assigned = assignedSb.toString();
				// Every name was appended as ", name", so the first two characters are the leading
				// separator: ", A, B" becomes "A, B".
				if(!assigned.equals(""))
					assigned = assigned.substring(2, assigned.length());
			}

			// The last ", " becomes ", and ": "A, B, C" turns into "A, B, and C.". A single name
			// has no comma and gets no period.
			if(!assigned.equals("") && assigned.contains(",")){
				assigned = assigned.substring(0, assigned.lastIndexOf(',') + 1) + " and " +
						assigned.substring(assigned.lastIndexOf(',') + 2, assigned.length());
				assigned += ".";
			}

			bw.write(note + assigned);
			bw.newLine();
			if(!addNote.equals("")){
				bw.write(addNote);
				bw.newLine();
			}
			bw.newLine();
		}

		// The message is printed before the writer is flushed and closed.
		System.out.println("txt file: " + outFile + " created!");
		bw.flush();
		bw.close();

	}

	/**
	 * Returns ", name" pieces for what the assignment entity's assigned attribute can hold, or ""
	 * when the entity is missing or has no such attribute.
	 */
	private static String getAssignedTypes(ExpressSchemaReader schemaReader, String schemaName,
	                                       ExpressSchemaHelper helper, ExpEntity assignEntity) {
		String assignedEntities = "";
		// check in entity attributes assignedXXX attribute, which defines data-type for assignment
		String assignTypeName = assignEntity == null ? null : getAssignedAttributeType(assignEntity);
		ExpType checkType = schemaReader.getTypes(schemaName).get(assignTypeName);
		// A select is expanded to its entities, including those of contained selects; any other
		// type reference is listed by its own name.
		if(checkType != null && checkType.getType().equalsIgnoreCase("select")){ // either it is a select itself or select is assigned to attribute
			List<ExpEntity> checkingEntities = new ArrayList<>();
			// direct entities contained in this select
			checkingEntities.addAll(helper.getTypeDirectEntities(checkType));
			// get sub selects
			List<ExpType> subExpTypes = helper.getSelectContainedTypes(checkType);
			for (ExpType subType : subExpTypes) {
				if(helper.getTypeDirectEntities(subType) != null)
					checkingEntities.addAll(helper.getTypeDirectEntities(subType));
			}

			for (ExpEntity assignedEntity : checkingEntities) {
				assignedEntities += ", " + assignedEntity.getName();
			}
		}
		else{
			if(assignTypeName != null){
				assignedEntities += ", " + assignTypeName;
			}
		}

		return assignedEntities;
	}

	private static ExpEntity getAssignmentEntity(ExpressSchemaReader schemaReader, String assignSelect, String schemaName) {
		// Everything from the first "Select" (in any case) on is dropped, and the rest is looked up
		// as an entity name.
		String assignEntityName = assignSelect.substring(0, assignSelect.toLowerCase().indexOf("select"));
		return schemaReader.getEntities(schemaName).get(assignEntityName);
	}

	private static String getAssignedAttributeType(ExpEntity entity) {
		for (ExpAttribute attribute : entity.getAttributes()) {
			String attrName = attribute.getName();
			// The first attribute whose name contains "assigned" wins, except "assignedTo"; null
			// when none matches.
			if(attrName.contains("assigned") && ! attrName.equals("assignedTo")){
				return attribute.getTypeRef();
			}
		}
		return null;
	}

	private static void printUsage() {
		System.out.println("Usage: <express schema file>");
	}
}
