/*
 * Reads an EXPRESS schema file given as the first argument with the capability reader and takes
 * the first schema name it reports. It then writes that schema's capabilities as a
 * semicolon-separated CSV next to the schema file, or in the working directory when the path has
 * no parent. The parse must finish before the schema list and capabilities are read.
 */
package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.core.ParseError;
import de.weltenia.schemagen.tools.csv.CSVCapabilityTableModel;
import de.weltenia.schemagen.tools.csv.CSVWriter;
import de.weltenia.schemagen.tools.express.ExpCapability;
import de.weltenia.schemagen.tools.express.ExpSchemaCapabilityReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CapabilityTableGen {

	public static void main(String[] args) throws IOException, ParseError {
		VersionUtil.showApplicationInfo();

		// check program arguments
		if(args.length < 1){
			System.out.println("Usage: <express schema file>");
			System.exit(-1);
		}

		String schemaFilePath = args[0];
		File schemaFile = new File(schemaFilePath);

		// The rebuilt file only decides the output directory; the reader below still opens the
		// argument path as given.
		if(!schemaFile.exists()){
			schemaFile = new File(System.getProperty("user.dir") + File.separator + schemaFile);
		}

		FileReader fr = new FileReader(schemaFilePath);
		BufferedReader br = new BufferedReader(fr);

		ExpSchemaCapabilityReader schemaReader = new ExpSchemaCapabilityReader(br);
		schemaReader.parse();
		br.close();

		// With no schema found the name stays empty, so capabilities are looked up for "" and the
		// file is named capability_tables_.csv.
		String schemaName = "";
		if(schemaReader.getSchemas().size() > 0){
			schemaName = schemaReader.getSchemas().get(0);
		}

		List<ExpCapability> capabilities = schemaReader.getCapabilities(schemaName);
		String outputPath = "";
		if (schemaFile.getParent() == null) {
			outputPath = System.getProperty("user.dir");
		} else
			outputPath = schemaFile.getParent();

		// Path parts are joined with the platform separator, as XsdGen and ConfigDump do.
		File outFile = new File(outputPath + File.separator + "capability_tables_" + schemaName + ".csv");
		CSVCapabilityTableModel csvModel = new CSVCapabilityTableModel(capabilities, schemaName);
		CSVWriter csvWriter = new CSVWriter();

		csvWriter.write(outFile, csvModel, CSVWriter.SEMICOLON_SEPARATOR);


		System.out.println("csv file: " + outFile + " created!");
	}
}
