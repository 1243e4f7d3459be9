/*
 * Builds a semicolon-separated entity table CSV from one EXPRESS schema file by parsing it twice.
 * The representation reader supplies the schema name and its entity definitions, and the
 * capability reader supplies that schema's capabilities. Both results feed CSVEntityTableModel,
 * and the CSV is written beside the schema file as entity_tables_<schema>.csv.
 */
package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.core.ParseError;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.csv.CSVEntityTableModel;
import de.weltenia.schemagen.tools.csv.CSVWriter;
import de.weltenia.schemagen.tools.express.ExpCapability;
import de.weltenia.schemagen.tools.express.ExpSchemaCapabilityReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class EntityTableGen {


	public static void main(String[] args) throws IOException, ParseError {
		VersionUtil.showApplicationInfo();

		// check program arguments
		if(args.length < 1){
			System.out.println("Usage: <express schema file>");
			System.exit(-1);
		}

		String schemaFilePath = args[0];
		File schemaFile = new File(schemaFilePath);

		// Only the output directory comes from this rebuilt file; both parses open the argument
		// path as given.
		if(!schemaFile.exists()){
			schemaFile = new File(System.getProperty("user.dir") + File.separator + schemaFile);
		}

		FileReader fr = new FileReader(schemaFilePath);
		BufferedReader br = new BufferedReader(fr);

		ExpressSchemaReader reader = new ExpressSchemaReader(schemaFilePath, br);
		reader.parse();

		br.close();
		fr.close();

		String schemaName = reader.getSchemaName();

		// get CAPABILITIES
		FileReader fr2 = new FileReader(schemaFilePath);
		BufferedReader br2 = new BufferedReader(fr2);

		// The second parse needs a fresh stream because the first was closed. The capability
		// lookup below uses the schema name from the first parse, so that parse must come first.
		ExpSchemaCapabilityReader schemaReader = new ExpSchemaCapabilityReader(br2);
		schemaReader.parse();

		br2.close();
		fr2.close();


		List<ExpCapability> capabilities = schemaReader.getCapabilities(schemaName);

		CSVEntityTableModel csvModel = new CSVEntityTableModel(reader, schemaName, capabilities);

		String outputPath = "";
		if (schemaFile.getParent() == null) {
			outputPath = System.getProperty("user.dir");
		} else
			outputPath = schemaFile.getParent();

		File outFile = new File(outputPath + File.separator + "entity_tables_" + schemaName + ".csv");
		CSVWriter csvWriter = new CSVWriter();
		csvWriter.write(outFile, csvModel, CSVWriter.SEMICOLON_SEPARATOR);

		System.out.println("csv file: " + outFile + " created!");
	}
}
