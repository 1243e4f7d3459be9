/*
 * Command-line entry point that parses an EXPRESS schema file and writes the table that
 * CSVSelectTableModel builds from it as a semicolon-separated file. Parsing, closing the reader
 * and choosing the output directory follow the same steps as PrettyPrintGen.
 */
package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.core.ParseError;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.csv.CSVSelectTableModel;
import de.weltenia.schemagen.tools.csv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SelectTableGen {

	public static void main(String[] args) throws IOException, ParseError {
	    VersionUtil.showApplicationInfo();
		if (args.length < 1) {
			System.out.println("Usage: <express schema file>");
			System.exit(-1);
		}
		String fname = args[0];

		File f = new File(fname);

		if (!f.exists()) {
			f = new File(System.getProperty("user.dir") + File.separator + f);
		}

		FileReader inputStream = new FileReader(fname);

		BufferedReader br = new BufferedReader(inputStream);
		ExpressSchemaReader esr = new ExpressSchemaReader(fname, br);
		try {
			esr.parse();
		} finally {
			br.close();
		}
		
		// A bare file name has no parent, so the output goes to the working directory.
		String dir ="";
		
		if(f.getParent() == null) {
		  dir = System.getProperty("user.dir");
		} else {
		  dir = f.getParent();
		}
		
		// Read after parse has run; for example, a schema named X gives select_tables_X.csv in the
		// input's directory.
		String schemaName = esr.getSchemaName();
		
        File csvSelectTableModelFile = new File(dir+File.separator+"select_tables_"+schemaName+".csv");
        CSVSelectTableModel selectTableModel = new CSVSelectTableModel(esr, schemaName);
        CSVWriter csvWriter = new CSVWriter();
        csvWriter.write(csvSelectTableModelFile, selectTableModel, CSVWriter.SEMICOLON_SEPARATOR);
        System.out.println("csv file: " + csvSelectTableModelFile + " created!");
	}
}
