/*
 * Command-line entry point that parses the EXPRESS schema file named by the first argument and
 * writes a pretty-printed copy called bo_model.exp next to it. The reader is closed after parsing
 * even if parse throws, and the writer then works from the parsed reader.
 */
package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.core.ParseError;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;
import de.weltenia.schemagen.tools.express.ExpressPrettyPrintWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PrettyPrintGen {

	public static void main(String[] args) throws IOException, ParseError {
	    VersionUtil.showApplicationInfo();
		if (args.length < 1) {
			System.out.println("Usage: <express schema file>");
			System.exit(-1);
		}
		String fname = args[0];

		File f = new File(fname);

		// The fallback path only decides the output directory; the input is still opened with the
		// path exactly as given.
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
		String dir ="";
		
		// A bare file name has no parent, so the output goes to the working directory.
		if(f.getParent() == null) {
		  dir = System.getProperty("user.dir");
		} else {
		  dir = f.getParent();
		}
		File prettyPrintFile = new File(dir+File.separator+"bo_model.exp");
		ExpressPrettyPrintWriter expressPrettyPrintWriter = new ExpressPrettyPrintWriter(esr, prettyPrintFile);
		expressPrettyPrintWriter.write();
		System.out.println(prettyPrintFile.getPath()+ " created!.");
	}
}
