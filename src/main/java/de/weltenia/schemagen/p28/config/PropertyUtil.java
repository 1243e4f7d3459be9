package de.weltenia.schemagen.p28.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Util for handling of properties
 */
public class PropertyUtil {
    /**
     * The name of the property file. Must be set by client before standard
     * methods are used.
     */
    public static String propertyFile;

    /**
     * Contains all the properties of the specified propertyFileName
     */
    private static Properties props = null;

    /**
     * @param propertyName -
     *            the name of the property to be fetched.
     * @return property - returns the property requested. Null if requested
     *         property name was not found.
     */
    public static String getProperty(String propertyName) {

	// Load properties from file if not loaded already...
	if (props == null) {
	    // props is assigned before loading. If loading fails, later calls see an empty, non-null
	    // table and return null instead of retrying.
	    try {
		props = new Properties();

		// The classpath root is tried first and the file-system path second, relative to the
		// working directory. propertyFile must be set before the first call; changing it
		// afterwards has no effect.
		InputStream in = PropertyUtil.class
			.getResourceAsStream("/" + propertyFile);
		if (in == null) {
		    in = new FileInputStream(propertyFile);
		}
		try {
		    props.load(in);
		} finally {
		    in.close();
		}
	    } catch (IOException e) {
		System.err.println("Error reading property file: "
			+ propertyFile);
		// A missing file surfaces as FileNotFoundException, which is an IOException, and is
		// rethrown unchecked.
		throw new RuntimeException(e);
	    }
	}

	// fetch the property
	String property = (String) props.get(propertyName);

	return property;
    }

    /**
     * @param propertyName -
     *            the name of the property to be fetched.
     * @param defaultValue
     *            boolean default value if the property is not available
     * @return property - returns true if requested property was TRUE, ON, YES
     *         or 1 (independent of case). If the property was not found,
     *         returns the given default; any other value returns false.
     */
    public static boolean getBooleanProperty(String propertyName,
	    boolean defaultValue) {
	String bool = getProperty(propertyName);
	if (null != bool) {
	    // The value is trimmed and compared ignoring case. " yes " gives true, "0" gives false,
	    // and a missing key gives defaultValue.
	    bool = bool.trim();
	    return (bool.equalsIgnoreCase("TRUE")
		    || bool.equalsIgnoreCase("ON")
		    || bool.equalsIgnoreCase("YES") || bool.equals("1"));
	}
	return defaultValue;
    }
}
