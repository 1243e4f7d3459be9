package de.weltenia.schemagen.core;

/**
 * Parse failure that remembers the configuration file and line it came from.
 */
public class ParseError extends Exception {

	private static final long serialVersionUID = 1L;
	private String mConfigFile;
	private int mLineNo;

	public ParseError(String configFile, int lineNo, String message) {
		super(message);
		mConfigFile = configFile;
		mLineNo = lineNo;
	}

	@Override
	public String getMessage() {
		// Produces messages like "a.cfg : line 3 : text".
		return mConfigFile + " : line " + String.valueOf(mLineNo) + " : "
				+ super.getMessage();
	}
}
