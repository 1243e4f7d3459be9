/*
 * Reads EXPRESS schema text from a BufferedReader and turns its SCHEMA name and its TYPE, ENTITY
 * and CONSTANT declarations into ExpType, ExpEntity and ExpAttribute objects and constant strings,
 * held in maps keyed by schema name. A StreamTokenizer is configured by setDefaultSyntax.
 * nextToken maps its words to TOK_ codes while keeping the raw text in the shared fields word and
 * ordinaryChar. Each parse method advances the shared field tok and leaves it on a known token,
 * usually ';' or a section keyword, for its caller to test. Constant, WHERE and UNIQUE text is
 * captured by temporarily turning spaces, quotes and line ends into tokens, then restoring
 * setDefaultSyntax. parse() must run before the getters return data; it reads the file once, then
 * resolves SELECT member names against the same schema, and an unclosed (* comment raises a
 * ParseError with file name and line.
 */
package de.weltenia.schemagen.p28.representation;

import de.weltenia.schemagen.core.ParseError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This ExpressSchemaReader parses a given EXPRESS schema and builds a POJO representation.
 * 
 * A {@link ParseError} is thrown if an error in the EXPRESS file occurs. An IOException
 * can be thrown if there is an IO-problem while reading the EXPRESS-file.
 * 
 */
public class ExpressSchemaReader
{ 

    // The following constants (TOK_xxx) represent language keywords
    // or syntactic tokens for scanner and parser.
    public static final int    OFFSET             = 256;
    public static final int    MAX_TITLES         = 32;
    /**
     * Keyword codes are OFFSET plus a small number, so they lie above every character value 0 to
     * 255 and above StreamTokenizer's negative TT_ codes; one int can therefore carry a keyword, a
     * single character or a raw tokenizer code without clashing.
     */
    public static final int    TOK_SCHEMA         = OFFSET + 1;
    public static final int    TOK_END_SCHEMA     = OFFSET + 2;
    public static final int    TOK_ENTITY         = OFFSET + 3;
    public static final int    TOK_END_ENTITY     = OFFSET + 4;
    public static final int    TOK_TYPE           = OFFSET + 5;
    public static final int    TOK_END_TYPE       = OFFSET + 6;
    public static final int    TOK_SUBTYPE        = OFFSET + 7;
    public static final int    TOK_ENUMERATION    = OFFSET + 8;
    public static final int    TOK_OF             = OFFSET + 9;
    public static final int    TOK_ABSTRACT       = OFFSET + 10;
    public static final int    TOK_SELECT         = OFFSET + 11;
    public static final int    TOK_EOF            = OFFSET + 12;
    public static final int    TOK_DERIVE         = OFFSET + 17;
    public static final int    TOK_WHERE          = OFFSET + 18;
    public static final int    TOK_INVERSE        = OFFSET + 19;
    public static final int    TOK_UNIQUE         = OFFSET + 22;
    public static final int    TOK_SUPERTYPE      = OFFSET + 28;
    public static final int    TOK_OPTIONAL       = OFFSET + 29;
    public static final int    TOK_ARRAY          = OFFSET + 30;
    public static final int    TOK_SET            = OFFSET + 31;
    public static final int    TOK_BAG            = OFFSET + 32;
    public static final int    TOK_LIST           = OFFSET + 33;

    /**
     * Single-character tokens use the character code itself, which is exactly what StreamTokenizer
     * returns for an ordinary character, so nextToken can pass those values through unchanged.
     */
    public static final int    TOK_SEMICOLON      = ';';
    public static final int    TOK_COLON          = ':';
    public static final int    TOK_LEFT_PARENTHESIS = '(' ;
    public static final int    TOK_RIGHT_PARENTHESIS = ')';
    public static final int    TOK_ASTERISK       = '*';
    public static final int    TOK_COMMA          = ',';
    public static final int    TOK_DOT            = '.';
    public static final int    TOK_EQUAL          = '=';
    public static final int    TOK_PIPE           = '|';

    /**
     * Base type keywords; besides steering parseType, getAttribute looks an attribute's type name
     * up in Keywords and passes the code to setBaseType.
     */
    public static final int    TOK_STRING         = OFFSET + 20;
    public static final int    TOK_REAL           = OFFSET + 23;
    public static final int    TOK_BOOLEAN        = OFFSET + 24;
    public static final int    TOK_NUMBER         = OFFSET + 25;
    public static final int    TOK_INTEGER        = OFFSET + 26;
    public static final int    TOK_SELF           = OFFSET + 34;
    public static final int    TOK_ONEOF          = OFFSET + 35;
    public static final int    TOK_LEFT_SQUARE_BRACKET = '[';
    public static final int    TOK_RIGHT_SQUARE_BRACKET = ']';
    public static final int    TOK_LOGICAL        = OFFSET + 36;
    public static final int    TOK_CONSTANT       = OFFSET + 37;
    public static final int    TOK_END_CONSTANT   = OFFSET + 38;
    
    // Mapping from keyword strings to TOK_xxx token constants.
    private static Hashtable<String, Integer> Keywords           = new Hashtable<String, Integer>();
    static
    {
        // Both spellings map to TOK_SUBTYPE; because '_' is a word character, "SUBTYPE_OF" arrives
        // as a single word.
        Keywords.put("SUBTYPE_OF", new Integer(TOK_SUBTYPE));
        Keywords.put("TYPE", new Integer(TOK_TYPE));
        Keywords.put("SCHEMA", new Integer(TOK_SCHEMA));
        Keywords.put("END_SCHEMA", new Integer(TOK_END_SCHEMA));
        Keywords.put("ENTITY", new Integer(TOK_ENTITY));
        Keywords.put("END_ENTITY", new Integer(TOK_END_ENTITY));
        Keywords.put("TYPE", new Integer(TOK_TYPE));
        Keywords.put("END_TYPE", new Integer(TOK_END_TYPE));
        Keywords.put("SUBTYPE", new Integer(TOK_SUBTYPE));
        Keywords.put("OF", new Integer(TOK_OF));
        Keywords.put("ABSTRACT", new Integer(TOK_ABSTRACT));
        Keywords.put("SELECT", new Integer(TOK_SELECT));
        Keywords.put("EOF", new Integer(TOK_EOF));

        Keywords.put("STRING", new Integer(TOK_STRING));
        Keywords.put("DERIVE", new Integer(TOK_DERIVE));
        Keywords.put("WHERE", new Integer(TOK_WHERE));
        Keywords.put("INVERSE", new Integer(TOK_INVERSE));
        Keywords.put("STRING", new Integer(TOK_STRING));
        Keywords.put("UNIQUE", new Integer(TOK_UNIQUE));
        Keywords.put("REAL", new Integer(TOK_REAL));
        Keywords.put("BOOLEAN", new Integer(TOK_BOOLEAN));
        Keywords.put("NUMBER", new Integer(TOK_NUMBER));
        Keywords.put("INTEGER", new Integer(TOK_INTEGER));
        Keywords.put("SET", new Integer(TOK_SET));
        Keywords.put("ARRAY", new Integer(TOK_ARRAY));
        Keywords.put("BAG", new Integer(TOK_BAG));
        Keywords.put("LIST", new Integer(TOK_LIST));
        Keywords.put("SELF", new Integer(TOK_SELF));
        Keywords.put("ONEOF", new Integer(TOK_ONEOF));
        Keywords.put("SUPERTYPE", new Integer(TOK_SUPERTYPE));
        Keywords.put("OPTIONAL", new Integer(TOK_OPTIONAL));
        Keywords.put("ENUMERATION", new Integer(TOK_ENUMERATION));
        Keywords.put("LOGICAL", new Integer(TOK_LOGICAL));
        Keywords.put("CONSTANT", new Integer(TOK_CONSTANT));
        Keywords.put("END_CONSTANT", new Integer(TOK_END_CONSTANT));

        // single characters
        Keywords.put(";", new Integer(TOK_SEMICOLON));
        Keywords.put(":", new Integer(TOK_COLON));
        Keywords.put("(", new Integer(TOK_LEFT_PARENTHESIS));
        Keywords.put(")", new Integer(TOK_RIGHT_PARENTHESIS));
        Keywords.put(",", new Integer(TOK_COMMA));
        Keywords.put("*", new Integer(TOK_ASTERISK));
        Keywords.put("[", new Integer(TOK_LEFT_SQUARE_BRACKET));
        Keywords.put("]", new Integer(TOK_RIGHT_SQUARE_BRACKET));
        Keywords.put(".", new Integer(TOK_DOT));
        Keywords.put("=", new Integer(TOK_EQUAL));
        Keywords.put("|", new Integer(TOK_PIPE));
    }
    private BufferedReader buffReader; 
    /**
     * Text of the last word token, including keywords, since it is set before the keyword lookup;
     * null after any other token, which callers use to tell names from punctuation.
     */
    private String word;
    /**
     * The last single-character token as a string, or null after a word or end of file; rule and
     * constant capture appends this or word.
     */
    private String ordinaryChar;
    private String expressSchemaFile;
    private StreamTokenizer tokenizer;
    /**
     * Holds either a mapped TOK_ value assigned by a caller or, right after nextToken runs, the
     * raw tokenizer code it stored; for single characters both are equal.
     */
    int tok; // Holds the last token
    // Maps of the schema currently being parsed.  They are registered
    // in the schema maps under the schema name once it has been read.
    private Map<String, ExpEntity> entities = null;
    /**
     * The values are the same map objects as entities and types, registered when SCHEMA is read,
     * so entities and types parsed afterwards show up here without copying.
     */
    public Map<String, Map<String, ExpEntity>> schemaEntities = new HashMap<String, Map<String, ExpEntity>>(); // schemas with their entities
    public Map<String, Map<String, ExpType>> schemaTypes = new HashMap<String, Map<String, ExpType>>(); // schemas with their types
    private String schemaName;
    /**
     * Same sharing as the maps above: the constants list is registered by reference under the
     * schema name.
     */
    public Map<String, List<String>> schemaConstants = new HashMap<String, List<String>>();
    private List<String> constants = null;
    private Map<String, ExpType> types = null;
    private Map<String, List<String>> imports = new HashMap<String, List<String>>();

    /**
     * The tokenizer wraps the given reader directly; reading starts only when parse() is called.
     */
    public ExpressSchemaReader(String expressSchemaFile, BufferedReader buffReader) 
          throws IOException
    {
        this.expressSchemaFile = expressSchemaFile;
        this.buffReader = buffReader;
        tokenizer       = new StreamTokenizer(buffReader);
        setDefaultSyntax(tokenizer);
    }
    
    /**
     * resetSyntax also switches off number parsing, so digits are word characters and numbers such
     * as bounds arrive as word strings like "0" or "?".
     */
    public void setDefaultSyntax(StreamTokenizer tokenizer) {
        tokenizer.resetSyntax();
        // Things that can be part of a word:
        tokenizer.wordChars('a', 'z');
        tokenizer.wordChars('A', 'Z');
        tokenizer.wordChars('0', '9');
        tokenizer.wordChars(160, 255);    // For words with diacritic symbols
        tokenizer.wordChars('_', '_');
        tokenizer.wordChars('-', '-');
        tokenizer.wordChars('+', '+');
        tokenizer.wordChars('?', '?');   // Used for bounds like [0:?] 
        tokenizer.wordChars('#', '#');
        tokenizer.wordChars('%', '%');
        tokenizer.wordChars('<', '>');
        // Things that separate words
        tokenizer.whitespaceChars(0, ' ');
        // commentChar is applied after wordChars, so it replaces the word class: any '-' or '/'
        // now starts a comment running to end of line, which skips EXPRESS "--" remarks; '-' is
        // made ordinary again only while WHERE and UNIQUE text is captured.
        tokenizer.commentChar('/');
        tokenizer.commentChar('-');
        // Quote characters
        tokenizer.quoteChar('"');
        // Quoted text comes back as a token whose type is the quote character, with the contents
        // in tokenizer.sval; getAttribute depends on this to rebuild quoted literals.
        tokenizer.quoteChar('\'');
        // EXPRESS "(* ... *)" comments are not covered by these switches; nextToken detects them
        // itself.
        tokenizer.slashSlashComments(true);
        tokenizer.slashStarComments(true);
        // Don't turn end-of-line into a token
        tokenizer.eolIsSignificant(false);
        // Individual chars
        tokenizer.ordinaryChar(';');
        // resetSyntax already left every unclassified character ordinary, including '(', ')', '*'
        // and '\\', so those need no call here.
        tokenizer.ordinaryChar(':');
        tokenizer.ordinaryChar(',');
        tokenizer.ordinaryChar('[');
        tokenizer.ordinaryChar(']');
        tokenizer.ordinaryChar('.');
        // '=' lies inside the '<'..'>' range made a word character above; this call turns it back
        // into its own token, which getAttribute relies on to find the ':=' of a derived value.
        tokenizer.ordinaryChar('=');
        tokenizer.ordinaryChar('|');
    }
    
    /**
     * Get the next token.  Skip comments and turn keywords into their "TOK_" constant
     * and set instance variables as appropriate.
     *
     * @return TOK_xxx token corrsponding to the lexical element found.
     * @throws IOException if there was a file-system problem
     * @throws ParseError  if the parse failed
     */
    private int nextToken()
        throws IOException, ParseError
    {
        // Cleared first so that, after the call, exactly one of word or ordinaryChar describes a
        // word or character token, and both are null at end of file.
        word = null;
        ordinaryChar = null;        
        tok = tokenizer.nextToken();
        switch (tok) {
        case StreamTokenizer.TT_WORD:
            word = tokenizer.sval;
            // An identifier that is not a keyword is returned as StreamTokenizer.TT_WORD, and the
            // caller reads its text from word.
            if (tokenizer.sval.length() > 0) { // Empty String can't be a possible Keyword
                // A word could also be an identifier name so we
                // have to check if we match keywords.
                Integer integer = Keywords.get(word);
                if (integer != null) // Found in keywords
                    return integer.intValue();
            }
            return tok;
        // Callers test for TOK_EOF instead of StreamTokenizer.TT_EOF.
        case StreamTokenizer.TT_EOF:
            word = null;
            // End of input becomes TOK_EOF so that parse() can test one constant for both a real
            // end and a literal "EOF" word.
            return TOK_EOF;
        default:
            char c = (char)tok;
            // ordinaryChar is also set for '(' before the comment check, so a skipped comment
            // leaves it describing the token returned after the comment.
            if (Character.isDefined(c)) {        // All defined characters
                ordinaryChar = Character.toString(c);
            }
            // "(*" opens an EXPRESS comment; one raw token is read ahead to tell it apart from a
            // plain parenthesis.
            if (tok == TOK_LEFT_PARENTHESIS) {
                if (tokenizer.nextToken() == TOK_ASTERISK) {
                    // We got a comment, skip the rest of it and return the next token
                    return skipCommentBlock();
                } else {
                    // undo the nextToken in the comment check
                    tokenizer.pushBack();
                    // After pushBack the next call returns the peeked token again, so nothing is
                    // lost when '(' is not followed by '*'.
                    return tok;
                }
            } 
            else {
                return tok;
            }
        }
    }

    /**
     * Skip characters until "*)" is found.
     *
     * @return the token found after the comment.
     * @throws IOException if there was a file-system problem
     * @throws ParseError  if the comment is not closed
     */
    private int skipCommentBlock()
        throws ParseError, IOException
    {
        // Reads raw tokenizer codes, so words inside the comment are never mapped to keywords and
        // never change word or tok.
        int token = tokenizer.nextToken();
        while (true) {
            // emitParseError always throws, so this check is what ends the loop when the file ends
            // inside a comment.
            if (token == StreamTokenizer.TT_EOF)
                emitParseError("Comment is not closed. *) - is missing");

            if (token == TOK_ASTERISK) {
                // On "*)" the comment is over; nextToken is called recursively, so a comment
                // directly following another is skipped too.
                if (tokenizer.nextToken() == TOK_RIGHT_PARENTHESIS)
                    return nextToken();
            }
            token = tokenizer.nextToken();
        }
    }
        
    /**
     * This is the entry point for parsing the express schema file.
     *
     * @throws IOException if there was a file-system problem
     * @throws ParseError  if the parse failed
     */
    public void parse() 
        throws ParseError, IOException 
    {
    		// Fresh maps on each call; they are attached to schemaName only when the SCHEMA
    		// keyword is seen.
    		types      = new HashMap<String, ExpType>();
        entities   = new HashMap<String, ExpEntity>();
        constants = new ArrayList<String>();
        int token;
        token = nextToken();
        // Only text up to the first END_SCHEMA is read; any later schema in the same stream is not
        // parsed.
        while (token != TOK_EOF && token != TOK_END_SCHEMA) {
            if (token == TOK_ENTITY) {     
                token = parseEntity();
            } else if (token == TOK_TYPE) { 
                token = parseType();
            } else if (token == TOK_SCHEMA) {
                // Get Schema name and set current schema
                token = nextToken();
                // word is the schema name that follows SCHEMA; the maps are stored by reference
                // and keep filling as the loop goes on.
                schemaName = word;
                schemaTypes.put(schemaName, types);
                schemaEntities.put(schemaName, entities);
                schemaConstants.put(schemaName, constants);
            } else if (token == TOK_CONSTANT) {
            		token = parseConstants();
            } else {
                // Any token with no handler of its own, such as the ';' after a schema name or
                // END_CONSTANT, is skipped one at a time.
                token =  nextToken();
            }
        }
        // Complete reference information for select types.
        Map<String, ExpEntity> currentSchemaEntities = schemaEntities.get(schemaName);
        Map<String, ExpType> currentSchemaTypes = schemaTypes.get(schemaName);
        for (ExpType type : currentSchemaTypes.values()) {
            for (String obj : type.getAllObjects()) {
            	// Entities are checked before types; a name found in neither, such as one from
            	// another schema, is not recorded. For SELECT (IfcWall, IfcLabel), with IfcWall an
            	// entity and IfcLabel a type, IfcWall goes to entityRefs and IfcLabel to typeRefs.
            	if (currentSchemaEntities.get(obj) != null) {
                    type.getEntityRefs().add(currentSchemaEntities.get(obj).getName());
	            } else if (currentSchemaTypes.get(obj) != null) {
	                type.getTypeRefs().add(currentSchemaTypes.get(obj).getName());
	            }
            }
        }
    }

    /**
     * Called with tok at CONSTANT; collects each "name : type := value;" statement as one string,
     * without its ';', and returns the token after END_CONSTANT. The local tok hides the field,
     * but nextToken still updates the field.
     */
    private int parseConstants() throws IOException, ParseError {
    		int tok = nextToken();
        while (tok != TOK_END_CONSTANT) {
        		// Keep spaces and quotes as part of the constant text
			   	tokenizer.ordinaryChar(' ');
			   	tokenizer.ordinaryChar('\'');
			   	// With line ends significant, a constant spread over several lines keeps its "\n"
			   	// characters in the collected text.
			   	tokenizer.eolIsSignificant(true);
			   	StringBuilder constant = new StringBuilder();
				while (tok != TOK_SEMICOLON) {
					if (ordinaryChar != null) {
						constant.append(ordinaryChar);
				   	} else {
						  constant.append(word); 
				   	}
					tok = nextToken();
			   }
			   constants.add(constant.toString());
			   // Spaces become separators again, but line ends stay significant, so the newlines
			   // after the ';' still arrive as '\n' tokens and are skipped just below.
			   tokenizer.whitespaceChars(0, ' ');
			   tok = nextToken();
			   if (tok == '\n') {
				   while (tok == '\n') {
					   tok = nextToken();
				   }
			   }
        }
        // Restores the full syntax, including the apostrophe as a quote character, which stays
        // ordinary until this point.
        setDefaultSyntax(tokenizer);
		return tok;
	}

	/**
	 * Always throws; the line number is taken from the tokenizer when called, and the last word is
	 * added when there is one.
	 */
	private void emitParseError(String error) throws ParseError {
        int lineno = tokenizer.lineno();
        StringBuffer buf = new StringBuffer(error.length() + 10);
        buf.append(error);
        if (word != null)
            buf.append("\nGot (" + word + ")");
        throw new ParseError(expressSchemaFile, lineno, buf.toString());
    }
    
    /**
     * Called with tok at SELECT. Every word up to END_TYPE is stored, keywords included since word
     * is set for them too; the pass at the end of parse() later keeps only names that are entities
     * or types. tok is left at END_TYPE.
     */
    private void parseSelect(ExpType type) throws IOException, ParseError {
        tok = nextToken();       
        while (tok != TOK_END_TYPE) {
            if (word != null) {
            	type.getAllObjects().add(word);
                tok = nextToken();
            } else
                tok = nextToken();
        }
    }
    
    /**
     * Called with tok at TYPE; handles "TYPE name = underlying ; ... END_TYPE ;", registers the
     * ExpType before its body is read, and returns the token after the closing ';'.
     */
    private int parseType() throws IOException, ParseError {
        tok = nextToken();         // Name of the type
        ExpType type = new ExpType();
        type.setName(word);
        types.put(word, type);
        // Skips the '=' after the name; the next read yields the first token of the underlying
        // type.
        tok = nextToken();
        tok = nextToken();
        while (tok != TOK_END_TYPE) {
            switch (tok) {
            case TOK_INTEGER:
            case TOK_NUMBER :
            case TOK_REAL : 
            case TOK_STRING :
            case TOK_BOOLEAN:  
            case TOK_LOGICAL:
        		type.setSimpleType(true);
            	type.setType(word);
            	// The result is not kept; nextToken stores the raw code in tok, which for the ';'
            	// that normally follows equals its token, and the default branch then moves on
            	// from there.
            	nextToken();
                break;
            case TOK_SET :
            case TOK_LIST:
            case TOK_BAG:
            case TOK_ARRAY :
            		// parseBounds leaves tok at ']' or, without bounds, at the token after the
            		// aggregate keyword; the loop below then takes the word just before ';' as the
            		// element type, e.g. "LIST [1:?] OF IfcCartesianPoint;" gives
            		// "IfcCartesianPoint".
            		ExpAggregateObject obj = parseAggregate();
            		type.setAggregateType(true);
            		type.setExpAggregateObject(obj);
            		String dataType = "";
                while (tok != TOK_SEMICOLON) {
                		String token = word;
                    tok = nextToken();
                    if (dataType.equals("") && tok == TOK_SEMICOLON) {
                    		dataType = token;
                    }
                }
                type.setType(dataType);
                tok = nextToken();
                break;
            case TOK_ENUMERATION :
                // word is the keyword text, so the type is recorded as "ENUMERATION" or "SELECT";
                // parseEnum and parseSelect leave tok at END_TYPE, which ends the loop.
                type.setType(word);
                parseEnum(type);
                break;
            case TOK_SELECT :
                type.setType(word);
                parseSelect(type);
                break;
            default :
                // Covers a reference to another named type: "TYPE IfcLabel = IfcText;" records
                // "IfcText", and every later token, such as WHERE rules, is skipped because a type
                // is already set.
                if (type.getType() == null) {
            	    type.setType(word);
                }
                if (tok != TOK_END_TYPE) 
                   tok = nextToken();
                break;
            }
        }
        // read the last TOK_SEMICOLON
        return nextToken();
    }

    /**
     * Collects each word between ENUMERATION and END_TYPE; punctuation, where word is null, and
     * the OF keyword are skipped, so "ENUMERATION OF (A, B)" yields A and B.
     */
    private void parseEnum(ExpType type) 
        throws IOException, ParseError 
    {
        tok = nextToken();
        while (tok != TOK_END_TYPE) {
            if (word == null 
            		|| tok == TOK_OF) 
            {
                tok = nextToken();
            } else {
            		type.getEnumerations().add(word);
                tok = nextToken();
            }
        }
    }

    /**
     * Expects tok at the attribute's first token with word holding its name. Returns after reading
     * through the closing ';', or right after the name when no ':' follows.
     */
    private ExpAttribute getAttribute() 
        throws IOException, ParseError 
    {
		ExpAttribute attr = new ExpAttribute();
        // With the default syntax '\\' and '.' are separate tokens, so "SELF\\IfcX.Attr" arrives
        // as SELF, '\\', IfcX, '.', Attr and four reads reach the name.
        if (tok == TOK_SELF) {
        		// SELF\DEFINING_ENTITY.ATTRIBUTE_NAME : DATA_TYPE ;
        	tok = nextToken(); // Backslash
        	tok = nextToken(); // Defining entity
        	tok = nextToken(); // Dot
        	tok = nextToken(); // Get ATTRIBUTE_NAME
        		attr.setName(word);
        } else {
        	attr.setName(word);  // Save name of attribute
        }
        tok = nextToken();
        if (tok == TOK_COLON) {
            tok = nextToken(); // Get the next token after the ":"
            String optionalAggregate = "";
            String type = "";
            while (tok != TOK_SEMICOLON) {
                // OPTIONAL only sets the flag; the aggregate branch adds one ExpAggregateObject
                // per keyword, so "LIST OF LIST OF x" records two.
                if (tok == TOK_OPTIONAL) {
                    attr.setOptional(true);
                } else if (tok == TOK_LIST 
                		|| tok == TOK_SET 
                		|| tok == TOK_BAG 
                		|| tok == TOK_ARRAY) {
            		ExpAggregateObject obj = parseAggregate();
                		attr.getExpAggregateObjects().add(obj);
            		attr.setAggregateType(true);
                }
                String token = word;
                tok = nextToken();
                // The type is the first word that directly precedes ';' or ':'. For "Name :
                // OPTIONAL IfcLabel;" it is "IfcLabel"; for "Dim : IfcDimensionCount := 3;" the
                // ':' of ':=' marks "IfcDimensionCount".
                if (type.equals("") && (tok == TOK_SEMICOLON || tok == TOK_COLON)) {
                    type = token;
                }
                // Reached after ':' has been followed by '='. Tokens are joined without spaces,
                // since spaces are separators here, so "SELF.a + 1" is stored as "SELF.a+1".
                if (tok == TOK_EQUAL) { // Value expression of a derived attribute
        			tok = nextToken(); // Skip to value
        			StringBuilder defaultValue = new StringBuilder();
                    while (tok != TOK_SEMICOLON) {
                    		if (ordinaryChar != null) {
                    			if (ordinaryChar.equals("'")) {
                    				// A quoted literal comes back as a quote token with its
                    				// contents in sval; the quotes are put back around them.
                    				defaultValue.append("'" + tokenizer.sval + "'");
                    			} else {
                       			   	defaultValue.append(ordinaryChar);
                    			}
                       	} else {
                    			  defaultValue.append(word);
                       	}
                    	   tok = nextToken();
                    }
                    attr.setDerivedAttributeValue(defaultValue.toString());
            		}
              }
            attr.setTypeRef(type);
            // Only a type name that is one of the base type keywords, such as "REAL", gets a base
            // type; named types look up as null and are left alone.
            Integer basicType = Keywords.get(type);
            if (basicType != null) {
            		setBaseType(attr, basicType);
            }
        }
        return attr;
    }

	/**
	 * Called with tok at an aggregate keyword. "[0:?]" is read as '[', "0", ':', "?", ']' and ends
	 * with tok at ']'; "?" in either position is stored as "unbounded". Without '[' the bounds
	 * stay unset and tok holds the token that was read.
	 */
	private void parseBounds(ExpAggregateObject obj) throws IOException, ParseError {
		tok = nextToken();
		if (tok == TOK_LEFT_SQUARE_BRACKET) {
			tok = nextToken();
			String lowerBound = word;
			tok = nextToken();
			tok = nextToken();
			String upperBound = word;
			if (lowerBound.equals("?")) {
				lowerBound = "unbounded";
			}
			if (upperBound.equals("?")) {
				upperBound = "unbounded";
			}
			tok = nextToken();
			obj.setLowerBound(lowerBound);
			obj.setUpperBound(upperBound);
		}
	}

	private ExpAggregateObject parseAggregate() throws IOException, ParseError {
		ExpAggregateObject obj = new ExpAggregateObject();
		// word is still the aggregate keyword text ("ARRAY", "LIST", "SET" or "BAG") when this
		// runs, so it must happen before parseBounds reads on.
		obj.setAggregateName(word); // ARRAY [0:8] OF BOOLEAN
        parseBounds(obj);
		return obj;
	}

    /**
     * Maps a base type token code to its name; any other code, such as TT_WORD for a named type,
     * leaves the base type unset. LOGICAL is stored in lower case.
     */
    private void setBaseType(ExpAttribute attr, int type) {
    		switch (type) {
        case TOK_INTEGER :
        		attr.setBaseType("INTEGER");
            break;
        case TOK_NUMBER :
        		attr.setBaseType("NUMBER");
            break;
        case TOK_REAL :
        		attr.setBaseType("REAL");
            break;
        case TOK_STRING :
        		attr.setBaseType("STRING");
            break;
        case TOK_BOOLEAN:  
        		attr.setBaseType("BOOLEAN");
            break;
        case TOK_LOGICAL:
        		attr.setBaseType("logical");
            break;
        default:
            break;
        }
    }

    public void parseInverse(ExpEntity entity)
        throws IOException, ParseError 
    {
        // Add INVERSE attributes to the current entity until
        // END_ENTITY, WHERE or UNIQUE is reached.
        if (tok == TOK_INVERSE)
            tok = nextToken();
        // parseInverseAttribute leaves tok at ';', so the read at the loop end yields the next
        // attribute name or the section keyword that stops the loop and is left for parseEntity.
        while (tok != TOK_END_ENTITY && tok != TOK_WHERE && tok != TOK_UNIQUE) {
        		ExpAttribute attr = new ExpAttribute();
        		attr.setInverseType(true);
        		parseInverseAttribute(attr);
        		addEntityAttribute(entity, attr);
            tok = nextToken();
        }
    }

    /**
     * Expects word to hold the attribute name. For "Walls : SET [0:?] OF IfcWall FOR Storey;" it
     * sets the aggregate, inverse entity "IfcWall" and attribute "Storey", and returns with tok at
     * ';'.
     */
    private ExpAttribute parseInverseAttribute(ExpAttribute attr) throws IOException, ParseError {
    	    // Strip a leading SELF\ENTITY. qualifier from the attribute name
    	    if (word.startsWith("SELF\\")) {
    	    		word = word.substring(word.indexOf('.') + 1, word.length());
    	    	} 
		attr.setName(word);
        tok = nextToken();
        while (tok != TOK_SEMICOLON) {
        		if (tok == TOK_COLON) {
            tok = nextToken();
            if (tok == TOK_SET || tok == TOK_LIST || tok == TOK_BAG 
            		|| tok == TOK_ARRAY) {
        			ExpAggregateObject obj = parseAggregate();
        			attr.getExpAggregateObjects().add(obj);
        			attr.setAggregateType(true);
            		// If the aggregate had no bounds, parseBounds already consumed OF, so this
            		// read yields the entity name and the OF test fails; in both cases word holds
            		// the entity name at the next step.
            		tok = nextToken(); // Get next token!
            		if (tok == TOK_OF) {
            			tok = nextToken();
            			setBaseType(attr, tok);
            		}
        		}
        		// Reached for aggregate and single-valued forms alike; for "x : IfcWall FOR y;"
        		// word is already "IfcWall".
        		attr.setInverseEntityName(word);
        		tok = nextToken();
        		// The token after the entity name is FOR; the one after it is the attribute it
        		// inverts.
        		tok = nextToken(); // Skip FOR
        		attr.setInverseEntityAttrName(word);
        	} else {
        		tok = nextToken(); // Skip all until : or end of token reached
        	}
        }
        return attr;
    }

    /**
     * Called with tok at ENTITY; registers the entity under its name before reading the body and
     * returns the token after END_ENTITY. Each branch leaves tok on the next token to dispatch.
     */
    private int parseEntity() 
        throws ParseError, IOException 
    {
        tok = nextToken();      // Name of the entity
        ExpEntity entity = new ExpEntity();
        String entityName = word;
        entity.setName(entityName);
        entities.put(entityName, entity);
        while (tok != TOK_END_ENTITY) {
            // An explicit attribute can only start right after a ';', which ends the header or the
            // previous attribute; a word that is not a section keyword is taken as its name.
            if (tok == TOK_SEMICOLON) {
                tok = nextToken(); // Check what is coming next
                if (tok == TOK_INVERSE) {
                    // Add all inverse information
                    parseInverse(entity);
                } else if (word != null && tok != TOK_END_ENTITY
                		&& tok != TOK_DERIVE
                		&& tok != TOK_WHERE
                		&& tok != TOK_UNIQUE) {

                    ExpAttribute attr = getAttribute();
                    addEntityAttribute(entity, attr);
                }
            } else if (tok == TOK_SUBTYPE) {
                // OF and punctuation are skipped, and each other word overwrites the previous one,
                // so for several supertypes only the last name is kept; tok ends at ';'.
                while (tok != TOK_SEMICOLON) {
                    tok = nextToken();
                    if (word != null 
                    		&& tok != TOK_OF) {
                        entity.setSubtypeOf(word);
                    }
                }
            } else if (tok == TOK_SUPERTYPE) {
        			// Collects the names in "SUPERTYPE OF (ONEOF (A, B))" as A and B; the loop
        			// also stops at SUBTYPE so the next pass handles a following SUBTYPE OF
        			// clause.
        			List<String> superTypeList = new ArrayList<String>();
                entity.setSupertypeOf(superTypeList);
                while (tok != TOK_SEMICOLON && tok != TOK_SUBTYPE) {
                    tok = nextToken();
                    if (word != null) {
                        if (tok != TOK_SUBTYPE
                            && tok != TOK_ONEOF
                            && tok != TOK_OF) {
                            superTypeList.add(word);
                        }
                    }
                }
            } else if (tok == TOK_ABSTRACT) {
                entity.setAbstract(true);
                tok = nextToken();
            } else if (tok == TOK_DERIVE) { // Derived part
                tok = nextToken();
                // Derived attributes go only to the derived list, not to the attribute list or
                // name map; each getAttribute call leaves tok at ';'.
                while (tok != TOK_END_ENTITY
                       && tok != TOK_INVERSE
                       && tok != TOK_WHERE
                       && tok != TOK_UNIQUE) {
                    ExpAttribute attr = getAttribute();
                    attr.setExpEntity(entity);
                    entity.getDerivedAttributes().add(attr);
                    tok = nextToken();
                }
            } else if (tok == TOK_INVERSE) { // Inverse part
                // Add all inverse information
                parseInverse(entity);
            } else if (tok == TOK_WHERE) {
                tok = nextToken();
                // parseWhere itself runs until END_ENTITY, so this loop completes in one pass.
                while (tok != TOK_END_ENTITY) {
                    parseWhere(entity);
                }
            } else if (tok == TOK_UNIQUE) {
                tok = nextToken();
                // parseUnique stops at WHERE as well, leaving it for the WHERE branch of this
                // loop.
                while (tok != TOK_END_ENTITY && tok != TOK_WHERE) {
                    parseUnique(entity);
                }            
            } else {
                tok =  nextToken();
            }
            
        }
        // We have reached the end of the entity
        return nextToken();
    }
    
	/**
	 * Replaces any earlier list with a new one, then stores each rule's text without its ';'. The
	 * first token of each rule is read under the default syntax, so leading spaces and line breaks
	 * are dropped.
	 */
	private void parseUnique(ExpEntity entity) throws IOException, ParseError {
		List<String> uniqueList = new ArrayList<String>();
		entity.setUniqueDefinitions(uniqueList);
        while (tok != TOK_END_ENTITY && tok != TOK_WHERE) {
	       	   StringBuilder unique = new StringBuilder();
			   // Spaces, '-' and apostrophes become tokens so that the rule text keeps them; '-'
			   // would otherwise start a comment and cut off the rest of the line.
			   tokenizer.ordinaryChar(' ');
			   tokenizer.ordinaryChar('-');
			   tokenizer.ordinaryChar('\'');
			   tokenizer.eolIsSignificant(true);
			   while (tok != TOK_SEMICOLON) {
				   if (ordinaryChar != null) {
					   unique.append(ordinaryChar);
			   	   } else {
					   unique.append(word); 
			   	   }
			   	   tok = nextToken();
			   }
		       setDefaultSyntax(tokenizer);
		       uniqueList.add(unique.toString());
		       tok = nextToken();
        }
  	}

	/**
	 * Same capture as parseUnique but stops only at END_ENTITY. "WR1 : SELF > 0;" is stored as
	 * "WR1 : SELF > 0", since '>' arrives as a word and each space as a " " token.
	 */
	private void parseWhere(ExpEntity entity) throws IOException, ParseError {
			List<String> whereList = new ArrayList<String>();
		    entity.setWhereDefinitions(whereList);
        while (tok != TOK_END_ENTITY) {
	       	   StringBuilder where = new StringBuilder();
			   tokenizer.ordinaryChar(' ');
			   tokenizer.ordinaryChar('-');
			   tokenizer.ordinaryChar('\'');
			   tokenizer.eolIsSignificant(true);
			   while (tok != TOK_SEMICOLON) {
				   if (ordinaryChar != null) {
					   where.append(ordinaryChar);
			   	   } else {
					   where.append(word); 
			   	   }
			   	   tok = nextToken();
			   }
		       // Restored after each rule so that END_ENTITY or the next label is read with the
		       // default syntax.
		       setDefaultSyntax(tokenizer);
		       whereList.add(where.toString());
		       tok = nextToken();
        }
 	}

    /**
     * The list keeps declaration order and every entry, while the map is keyed by name, so a
     * second attribute with the same name replaces the first only in the map. Null arguments are
     * ignored.
     */
    private void addEntityAttribute(ExpEntity ent, ExpAttribute attr)   
    {
        if (ent == null || attr == null)
            return;

        attr.setExpEntity(ent);
        ent.getAttributes().add(attr);
        ent.getAttributesMap().put(attr.getName(), attr);
    }
 
     /**
      * These getters return null for a schema name that parse() did not register.
      */
     public Map<String, ExpEntity> getEntities(String schemaName) {
         return schemaEntities.get(schemaName);
     }

     public List<String> getConstants(String schemaName) {
         return schemaConstants.get(schemaName);
     }
     public Map<String, ExpType> getTypes(String schemaName) {
         return schemaTypes.get(schemaName);
      }

	 public String getSchemaName() {
	         return schemaName;
	 }
	 
	 public List<String> getImports(String schemaName) {
		return imports.get(schemaName);
	 }

    public String getExpressSchemaFilePath() {
        return expressSchemaFile;
    }

    /**
     * The path is used only as the file name reported by later ParseErrors.
     */
    public void setExpressSchemaFilePath(String expressSchemaFile) {
        this.expressSchemaFile = expressSchemaFile;
    }

}
