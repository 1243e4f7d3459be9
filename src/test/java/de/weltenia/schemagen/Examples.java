package de.weltenia.schemagen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
}
