package de.weltenia.schemagen;

import de.weltenia.schemagen.core.SchemaGen;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Copies the input files of examples/ into a test's folder and reads what the programs write.
 */
public class Examples {

	private static final String[] INPUTS = { "demo.exp", "demo.properties", "root_elements.txt",
			"attr_by_ref.txt", "select_containment.txt", "relationship_entities.txt",
			"common_template.csv", "mapping_cap1.csv", "mapping_cap2.csv" };

	public static File copyTo(File dir) throws IOException {
		for (String name : INPUTS) {
			Files.copy(new File("examples", name).toPath(), new File(dir, name).toPath());
		}
		return dir;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Runs SchemaGen as "-properties FILE" starts it, with the example properties and the given
	 * keys and values replacing theirs. The files they name are taken from dir, output goes to
	 * dir/out. SchemaGen's settings are static, so one run a test class (and JVM).
	 */
	public static void runSchemaGen(File dir, String... keysAndValues) throws Exception {
		Properties props = new Properties();
		try (Reader reader = new FileReader("examples/demo.properties")) {
			props.load(reader);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		for (String key : new String[] { "exp", "outputdir", "root_elements", "attr_by_ref",
				"select_containment", "relationship_entities" }) {
			props.setProperty(key, new File(dir, props.getProperty(key)).getPath());
		}
		new File(dir, "out").mkdir();
		File propertyFile = new File(dir, "test.properties");
		try (Writer writer = new FileWriter(propertyFile)) {
			props.store(writer, null);
		}
		new SchemaGen(new String[] { "-properties", propertyFile.getPath() });
	}
}
