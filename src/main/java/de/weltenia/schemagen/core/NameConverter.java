package de.weltenia.schemagen.core;

/**
 * This class is used to convert XML names from input names. Supported
 * conversions are CAMEL_CASE, INITIAL_UPPER and CAMEL_CASE_INITIAL_LOW; any
 * other mode preserves the case.
 * 
 * 
 */
public class NameConverter {

	/** conversion mode */
	private static String mode = "initial-upper";

	/**
	 * @return Returns the mode.
	 */
	public static String getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            The mode to set.
	 */
	public static void setMode(String mode) {
		// The mode is static, so changing it affects every later call to convert(String).
		NameConverter.mode = mode;
	}

	/*
	 * Converts name to CamelCase, i.e. ex_ent_id is converted to ExEntId
	 */
	private static String camelCase(String inString) throws Exception {
		String outString = "";
		int from = 0;
		int upto = 0;
		int len = 0;
		String alfa = "";
		String alfaUpper = "";

		if (inString == null) {
			throw new Exception("Null argument in camelCase method!");
		}
		try {
			// upper-case the first letter of each '_' separated part
			while (inString.indexOf("_") != -1) {
				upto = inString.indexOf("_");
				alfa = inString.substring(0, 1);
				alfaUpper = alfa.toUpperCase();
				outString += alfaUpper + inString.substring(1, upto);
				from = upto;
				inString = inString.substring(from + 1);
			}

			// handle the last part without _
			len = inString.length();
			alfa = inString.substring(0, 1);
			alfaUpper = alfa.toUpperCase();
			outString += alfaUpper + inString.substring(1, len);
		} catch (Exception ex) {
			// The message shows the part still left to convert, not the whole input.
			throw new Exception("'" + inString
					+ "' is not in Delimiter-separated words convention!");
		}

		return outString;
	}

	/*
	 * Make first character upper of the input name
	 */
	private static String initialUpper(String inString) throws Exception {
		String outString = "";

		if (inString == null) {
			throw new Exception("Null argument in initialUpper method!");
		}
		try {
			// Only the first character changes, e.g. "version" becomes "Version". An empty string
			// fails on charAt and is reported as a convention error.
			outString = inString.toUpperCase().charAt(0)
					+ inString.substring(1);
		} catch (Exception ex) {
			throw new Exception("'" + inString
					+ "' is not in Delimiter-separated words convention!");
		}

		return outString;
	}

	/**
	 * Converts a name according to the current mode. A prefix up to and
	 * including the first ':' is kept unchanged.
	 * 
	 * @param inName
	 *            convert this name
	 * @return converted name
	 * @throws Exception
	 *             conversion throws exception in some cases
	 */
	public static String convert(String inName) throws Exception {
		// A null name fails at indexOf, before the null checks in the helpers are reached.
		String result = inName;
		String prefix = "";

		// A prefix is kept only when ':' is not the first character. For example, "xs:name"
		// becomes "xs:Name" in initial-upper mode.
		if (inName.indexOf(":") > 0) {
			prefix = inName.substring(0, inName.indexOf(":") + 1);
			inName = inName.substring(inName.indexOf(":") + 1);
		}
		if (mode.equals(NameConstants.CAMEL_CASE_MODE)) {
			result = camelCase(inName);
		} else if (mode.equals(NameConstants.INITIAL_UPPER_MODE)) {
			result = initialUpper(inName);
		}
		
		return prefix + result;
	}
	
	/**
	 * The mode argument is used instead of the static mode. An unknown mode returns the name
	 * unchanged.
	 */
	public static String convert(String inName, String mode) throws Exception {
		String result = inName;
		String prefix = "";

		if (inName.indexOf(":") > 0) {
			prefix = inName.substring(0, inName.indexOf(":") + 1);
			inName = inName.substring(inName.indexOf(":") + 1);
		}
		
		if (mode.equals(NameConstants.CAMEL_CASE_MODE)) {
			result = camelCase(inName);
		} else if (mode.equals(NameConstants.INITIAL_UPPER_MODE)) {
			result = initialUpper(inName);
		} else if (mode.equals(NameConstants.CAMEL_CASE_INITIAL_LOW)) {
			// Example: "ex_ent_id" becomes "exEntId". A single character is just lowercased, and
			// an empty name is returned unchanged.
			if(inName.length() == 1){
				result = inName.toLowerCase();
			}else if(inName.length() > 1){
				result = inName.toLowerCase().charAt(0) + camelCase(inName).substring(1);
			}
		}
		return prefix + result;
	}
}
