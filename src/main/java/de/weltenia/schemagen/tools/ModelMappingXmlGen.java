package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.tools.csv.CSVCommonTemplateReader;
import de.weltenia.schemagen.tools.csv.CSVFileReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Program generates transformation xml files from input filled "model mapping template".
 */
public class ModelMappingXmlGen {
	/**
	 * Option state is static and is filled by getArguments before main reads it.
	 */
	private static boolean mergeFiles = false;
	private static List<String> filesToProcess = new ArrayList<>();
	public static String mappingTemplate = null;
	public static boolean useCommonTemplate = false;
	private static final Logger logger = Logger.getLogger(ModelMappingXmlGen.class.getName());


	public static void main(String[] args) throws XMLStreamException, IOException {
		// The bundled logging.properties is loaded only when no logging config file was given as a
		// system property.
		if(System.getProperty("java.util.logging.config.file") == null){
			InputStream propStream = ModelMappingXmlGen.class.getClassLoader().getResourceAsStream("logging.properties");
			LogManager logManager = LogManager.getLogManager();
			logManager.readConfiguration(propStream);
		}

		VersionUtil.showApplicationInfo();

		getArguments(args);
		// Arguments that are neither options nor end in "csv" are dropped, so filesToProcess can
		// still be empty here; only a merge needs a file, and "-t" needs the path after it.
		if(args.length < 1 || (mergeFiles && filesToProcess.isEmpty()) || (useCommonTemplate && mappingTemplate == null)){
			System.out.println("Usage: <path(s) to filled model mapping template (csv files)> -m -t <path to common template csv>");
			System.out.println("-m - is optional. If defined then 1 output file will be created.");
			System.out.println("-t - is optional. If defined then common mapping template will be used.");
			System.exit(-1);
		}

		CSVCommonTemplateReader commonTemplateReader = null;
		// If the common template fails to parse, commonTemplateReader stays null and refpath cells
		// are written without expansion.
		if (useCommonTemplate) {
			CSVCommonTemplateReader commonMappingTemplate = new CSVCommonTemplateReader(mappingTemplate);
			boolean parsed = commonMappingTemplate.parseCSV();
			if(parsed){
				commonTemplateReader = commonMappingTemplate;
			}
		}

		List<String[]> contents = new ArrayList<>();
		ModelMappingXmlWritter xmlWriter = new ModelMappingXmlWritter();
		CSVFileReader reader = new CSVFileReader();
		// read all supplied CSV files and merge them
		if(mergeFiles){
			contents = reader.getCSVRows(filesToProcess);
			// The merged output's header is the first row read, taken from the first file.
			String[] header = contents.get(0); // first header row
			List<List<String[]>> entities = extractEntities(contents);

			// order entities by name
			Collections.sort(entities, new Comparator<List<String[]>>() {
				@Override
				public int compare(List<String[]> entity1, List<String[]> entity2) {
					// Entities are ordered by the name in the first cell, case-sensitively. The
					// sort is stable, so entities with the same name keep their input order and
					// are not merged.
					return entity1.get(0)[0].compareTo(entity2.get(0)[0]);
				}
			});

			List<String[]> entityRows = new ArrayList<>();
			entityRows.add(header);
			for (List<String[]> entity : entities) {
				// and include rows sorted by entity name to new list
 				for (String[] entityRow : entity) {
					entityRows.add(entityRow);
				}
			}
			// Merged output goes to the working directory, not beside the inputs.
			xmlWriter.writeModelMappingFile(System.getProperty("user.dir")+ File.separator + "merged_mapping.xml", entityRows, commonTemplateReader);
		}
		else{
			for(String inputMappingFile: filesToProcess){
				contents = reader.getCSVRows(inputMappingFile);
				xmlWriter.writeModelMappingFile(getOutputFilePath(inputMappingFile), contents, commonTemplateReader);
			}
		}
	}

	private static void getArguments(String[] args) {
		logger.log(Level.FINE, "Extracting program arguments.");
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-m") || args[i].equalsIgnoreCase("-merge")){
				mergeFiles = true;
			}else if (args[i].equalsIgnoreCase("-t") || args[i].equalsIgnoreCase("-template")) {
				useCommonTemplate = true;
				// "-t" consumes the next argument as the template path, if there is one.
				mappingTemplate = i + 1 < args.length ? args[++i] : null;
			}
			else{
				if(args[i].endsWith("csv")){
					filesToProcess.add(args[i]);
				}
			}
		}

		// If common template provided, then exclude it from processed files
		if(mappingTemplate != null){
			String excluded = null;
			for (String file : filesToProcess) {
				// The template is matched by suffix, and only the first matching path is removed.
				if(file.endsWith(mappingTemplate)){
					excluded = file;
					break;
				}
			}
			if(excluded != null)
				filesToProcess.remove(excluded);
		}

		logger.log(Level.INFO, "Program arguments: -m=" + mergeFiles + " -t=" +
				useCommonTemplate + " CSV files count to process: " + filesToProcess.size());
	}

	/**
	 * Groups rows into entities, each an entity row followed by its attribute rows. Other rows,
	 * such as those whose first cell is "bo", are dropped. Attribute rows before the first entity
	 * row form a group of their own.
	 */
	private static List<List<String[]>> extractEntities(List<String[]> readRows) {
		List<List<String[]>> entities = new ArrayList<>();
		List<String[]> entityRows = new ArrayList<>(); // entity row and a list of entity attributes

		for(String[] row: readRows){
			if(isEntityStart(row)){
				if(entityRows.size() > 0){
					entities.add(entityRows);
				}
				// create new empty list and add first row(entity row)
				entityRows = new ArrayList<>();
				entityRows.add(row);
			}
			else if(isEntityAttributeRow(row)) { // attribute row
				 entityRows.add(row);
			}
		}
		// add the last collected entity
		if(entityRows.size() > 0){
			entities.add(entityRows);
		}

		return entities;
	}

	private static boolean isEntityAttributeRow(String[] row) {
		return row.length > 0 && (row[0] == null || row[0].isEmpty());
	}

	private static boolean isEntityStart(String[] row) {
		return row.length > 0 && row[0]!= null && !row[0].isEmpty() && !row[0].equalsIgnoreCase("bo");
	}


	private static String getOutputFilePath(String csvFileName) {
		String outPath = "";
		if (csvFileName.contains(".")) {
			// Replaces the text after the last dot: "map.csv" gives "map.xml".
			outPath = csvFileName.substring(0, csvFileName.lastIndexOf(".")) + ".xml";
		} else {
			outPath = csvFileName + ".xml";
		}
		return outPath;
	}
}
