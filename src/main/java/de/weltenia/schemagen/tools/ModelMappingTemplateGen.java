/*
 * Parses an EXPRESS schema file twice, once for its entities and schema name and once for its
 * capabilities. It then writes one semicolon-separated mapping-template CSV per capability of that
 * schema. Each CSV combines the parsed schema with a single capability. It is named <capability
 * short name>_mapping_template.csv and placed in the schema file's directory, or in the working
 * directory when the path has no parent.
 */
package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.core.ParseError;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.csv.CSVMappingTemplateModel;
import de.weltenia.schemagen.tools.csv.CSVWriter;
import de.weltenia.schemagen.tools.express.ExpCapability;
import de.weltenia.schemagen.tools.express.ExpSchemaCapabilityReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class ModelMappingTemplateGen {
	public static void main(String[] args) throws IOException, ParseError {
		VersionUtil.showApplicationInfo();

		// check program arguments
		if(args.length < 1){
			System.out.println("Usage: <express schema file>");
			System.exit(-1);
		}

		String schemaFilePath = args[0];
		File schemaFile = new File(schemaFilePath);

		// The rebuilt file sets only the output directory; both readers open the argument path
		// unchanged.
		if(!schemaFile.exists()){
			schemaFile = new File(System.getProperty("user.dir") + File.separator + schemaFile);
		}

		FileReader fr = new FileReader(schemaFilePath);
		BufferedReader br = new BufferedReader(fr);

		ExpressSchemaReader schemaReader = new ExpressSchemaReader(schemaFilePath, br);
		schemaReader.parse();

		fr.close();
		br.close();

		// get capabilities
		FileReader fr2 = new FileReader(schemaFilePath);
		BufferedReader br2 = new BufferedReader(fr2);

		ExpSchemaCapabilityReader schemaReader2 = new ExpSchemaCapabilityReader(br2);
		schemaReader2.parse();
		br2.close();

		String schemaName = schemaReader.getSchemaName();
		List<ExpCapability> capabilities = schemaReader2.getCapabilities(schemaName);

		// No capabilities means no files are written, and two capabilities with the same short
		// name target the same output path.
		for (ExpCapability capability : capabilities) {
			CSVMappingTemplateModel csvModel = new CSVMappingTemplateModel(schemaReader, schemaName, capability);

			String outputPath = "";
			if (schemaFile.getParent() == null) {
				outputPath = System.getProperty("user.dir");
			} else
				outputPath = schemaFile.getParent();

			File outFile = new File(outputPath + File.separator + capability.getCapabilityShortName() + "_mapping_template.csv");
			CSVWriter csvWriter = new CSVWriter();
			csvWriter.write(outFile, csvModel, CSVWriter.SEMICOLON_SEPARATOR);

			System.out.println("csv file: " + outFile + " created!");
		}

	}
}
