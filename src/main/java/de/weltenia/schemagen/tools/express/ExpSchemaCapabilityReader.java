/*
 * Scans EXPRESS schema text for capability markers of the form "(*:NAME description *)" and
 * records, for each marker, the entity names declared after it until the next marker or the end of
 * the schema. The constructor only configures a StreamTokenizer, so parse must run before
 * getCapabilities or getSchemas return anything useful. nextToken is the only source of tokens: it
 * updates the shared word field, skips ordinary "(* ... *)" comments and maps keywords to codes.
 * parse, parseCapability and parseFurtherObjects hand control to one another while all reading
 * that same word.
 */
package de.weltenia.schemagen.tools.express;

import de.weltenia.schemagen.core.ParseError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ExpSchemaCapabilityReader
{
   
   /**
    * Maps exact, case-sensitive keyword text to token codes; "END_SCHEMA;" includes its semicolon
    * because ';' is a word character.
    */
   private static Hashtable<String, Integer> Keywords = new Hashtable<String, Integer>();

   /**
    * Text of the latest token, or null at end of input or after a non-word character; every parse
    * method reads it after calling nextToken.
    */
   private String word;
   
   private StreamTokenizer tokenizer;
   
   private Map<String, List<ExpCapability>> schemaCapabilities = new HashMap<String, List<ExpCapability>>();

   /**
    * Created fresh by each parse call and shared by every schema name found during that call.
    */
   private List<ExpCapability> capabilities = null;
   
   private List<String> schemas = new ArrayList<String>();
   
   /**
    * Token codes start above 256, beyond any single Latin-1 character value; nextToken returns 0
    * for a plain word.
    */
   public static final int OFFSET = 256;
   public static final int TOK_SCHEMA           = OFFSET + 1;  //257
   public static final int TOK_END_SCHEMA       = OFFSET + 2;  //258

   public static final int TOK_TYPE       = OFFSET + 5;   // 261
   
   public static final int TOK_EOF              = OFFSET + 12; // 268

   public static final int TOK_COMMENTS_START   = OFFSET + 13; // 269
   public static final int TOK_COMMENTS_END     = OFFSET + 14; // 270
   
   public static final int TOK_ENTITY      = OFFSET + 15; // 271
   
   
   
   static
   {
      Keywords.put("SCHEMA", new Integer(TOK_SCHEMA));
      Keywords.put("END_SCHEMA;", new Integer(TOK_END_SCHEMA));
      Keywords.put("EOF", new Integer(TOK_EOF));
      Keywords.put("(*", new Integer(TOK_COMMENTS_START));
      Keywords.put("*)", new Integer(TOK_COMMENTS_END));
      Keywords.put("ENTITY", new Integer(TOK_ENTITY));
      
      Keywords.put("TYPE", new Integer(TOK_TYPE));
      Keywords.put("END_SCHEMA;", new Integer(TOK_END_SCHEMA));
   }

   
   public ExpSchemaCapabilityReader(BufferedReader br) throws IOException
   {
      tokenizer = new StreamTokenizer(br);
      // resetSyntax makes every character ordinary, so only the characters declared below form
      // words. Punctuation such as '(', '*', ':' and ';' is included, so a marker like "(*:CAP1"
      // or a name ending in ';' arrives as one token.
      tokenizer.resetSyntax();

      tokenizer.wordChars('a', 'z');
      tokenizer.wordChars('A', 'Z');
      tokenizer.wordChars('0', '9');
                                                  // other acceptable chars
      tokenizer.wordChars(160, 255);      // accept latin-1
      tokenizer.wordChars('_', '_');
      tokenizer.wordChars('.', '.');
      tokenizer.wordChars('-', '-');
      tokenizer.wordChars('+', '+');
      tokenizer.wordChars('?', '?');

      tokenizer.wordChars(':', ':');
      tokenizer.wordChars('#', '#');
      tokenizer.wordChars('%', '%');
      tokenizer.wordChars(';', ';');      //end statements
      tokenizer.wordChars('=', '=');
      tokenizer.wordChars('(', ')');
      tokenizer.wordChars('[', ']');
      tokenizer.wordChars('*', '*');
      tokenizer.wordChars('<', '>');
      tokenizer.wordChars('|', '|');
      tokenizer.wordChars('$', '$');
      
      // Control characters and space separate tokens.
      tokenizer.whitespaceChars(0, ' ');
      
      tokenizer.commentChar('/');
      tokenizer.quoteChar('"');           
      tokenizer.quoteChar('\'');           
      // '-' was made a word character above, but this later call overrides that; a '-' now ends
      // the current word and drops the rest of the line, which also removes EXPRESS "--" comments.
      tokenizer.commentChar('-');
      
      tokenizer.slashSlashComments(true);
      tokenizer.slashStarComments(true);
      tokenizer.eolIsSignificant(false);
   }
   
   /**
    * Returns a keyword code, 0 for any other word, or TOK_EOF at end of input, and leaves the
    * token text in word. For an ordinary character token with no text, it prints a warning and
    * reads on.
    */
   private int nextToken() throws IOException, ParseError
   {
      int ret = TOK_EOF;

      int tokenType = tokenizer.nextToken();
      if (tokenType == StreamTokenizer.TT_EOF)
      {
         ret = TOK_EOF;
         word = null;
      }
      else
      {
         if (tokenizer.sval == null)
         {
            if (tokenizer.ttype > 0)
            {
               System.out.println("Unknown word token: " + String.valueOf(Character.toChars(tokenizer.ttype)) + ". " +
                  "Check tokenizer syntax. ");
            }
            else
            {
               System.out.println("Unknown word token. Check tokenizer syntax.");
            }
            // get next token
            nextToken();
         }

         word =  tokenizer.sval;

         // If this token is a comment start then we go on until a comment 
         // end is found
         if (word != null && word.startsWith("(*") && !word.startsWith("(*:"))
         {
            // Moves to the first token inside the comment; the loop then reads raw tokens until
            // one contains "*)" and leaves word on that closing token, while a "(*:" marker passes
            // through as a word for parse.
            nextToken();
            // A non-word character such as ',' has no string value, so word can be null here.
            while(word == null || !word.contains("*)")) {
                int t2 = tokenizer.nextToken();
                word =  tokenizer.sval;
                // An unclosed comment ends the scan with TOK_EOF and a null word.
                if(t2 == StreamTokenizer.TT_EOF)
                {
                   ret = TOK_EOF;
                   word = null;
                   return ret;
                }
            };
         }

         if (tokenizer.sval != null && tokenizer.sval.length() > 0)
         {
            Integer tok = Keywords.get(word);
            if (tok != null)
            {
               ret = tok.intValue();
               return ret;
            }
         }
         
         // plain word, no keyword
         ret = 0;
      }
      
      return ret;
   }
   
   
   
   /**
    * Reads until tok is TOK_EOF or TOK_END_SCHEMA, handing each capability marker to
    * parseCapability and recording each schema name; only the fallback branch assigns tok.
    */
   public void parse() throws ParseError, IOException
   {
      int tok;
      capabilities = new ArrayList<ExpCapability>();
      
      tok = nextToken();   // tok is the current token
      while ((tok != TOK_EOF) && (tok != TOK_END_SCHEMA))
      {
         // the capability and schema branches leave the current word to be checked again
         if(word != null && word.startsWith("(*"))
         {  
            parseCapability(tok);
         }
         else
         if (word != null && word.equals("SCHEMA"))
         {
            nextToken();
            // The token after SCHEMA carries its ';', so "MY_SCHEMA;" is stored as "MY_SCHEMA";
            // the last character is dropped whatever it is.
            String schemaName =  word.substring(0, word.length()-1);
            schemas.add(schemaName);
            // Every schema name maps to the same capabilities list of this parse call.
            schemaCapabilities.put(schemaName,capabilities);
         }
         else
         {
            tok = nextToken();
         }
      }
   }
   
   /**
    * Collects the marker's short and long name, stops at the token containing "*)", then registers
    * the capability and reads the entities that follow.
    */
   private void parseCapability(int tok) throws IOException, ParseError
   {
      ExpCapability capability = new ExpCapability();
      String longName = "";
      String shortName = "";

      // "(*:CAP1 Some long name *)" gives short name "CAP1" and long name "Some long name"; words
      // before the marker are ignored.
      // word is null at the end of the file when the marker is never closed.
      while (tok != TOK_COMMENTS_END && word != null && !word.contains("*)")) {
          if(isCapabilityStart(word))
          {
             shortName = word.substring(3);
             nextToken(); 
          }
          else
          if(shortName != "" &&  !word.endsWith("*)"))
          {
             // Each word is added with a trailing space, and the trim after the loop removes the
             // last one.
             longName += word + " " ;
             tok = nextToken();
          }
          else
          {
             nextToken();
          }
      }
      longName = longName.trim();
     
      capability.setCapabilityShortName(shortName);
      capability.setCapabilityLongName(longName);
      capabilities.add(capability);
      
      // word now rests on the closing token, so parseFurtherObjects starts reading from the token
      // after it.
      parseFurtherObjects(capability);
   }
   
   /**
    * Adds the name after each ENTITY keyword to the capability until the next capability marker,
    * TOK_END_SCHEMA or TOK_EOF, and leaves word on that stopping token for parse. A trailing ';'
    * is removed, so "ENTITY Foo;" records "Foo".
    */
   public void parseFurtherObjects(ExpCapability capability) throws IOException, ParseError
   {
      int tok = nextToken();
      
      while(!isCapabilityStart(word) && tok != TOK_END_SCHEMA && tok != TOK_EOF)
      {
         String entityName = "";
         // Look for "ENTITY"
         if(tok == TOK_ENTITY)
         {
           tok = nextToken(); // entityName
           entityName = word;
           if(entityName.endsWith(";")) entityName = entityName.substring(0, entityName.length()-1);
           capability.getExpObjects().add(entityName);
         }
         tok = nextToken();
      } 

   }
   
   /**
    * True for "(*:CAP1", but false for a bare "(*:" or for "(*:A_B", since '_' is neither a letter
    * nor a digit.
    */
   public boolean isCapabilityStart(String word)
   {
      if(word != null && word.startsWith("(*:") && word.length() > 3 && isAlphaNumeric(word.substring(3))) return true;
      return false;
   }
   
   /**
    * Scans from the last character to the first; an empty string returns true, a case
    * isCapabilityStart avoids with its length check.
    */
   public static boolean isAlphaNumeric(String s)
   {
      int len = s.length();
      while (len-- > 0) {
         char ch = s.charAt(len);
         if(!( Character.isLetterOrDigit(ch) )) return false;
      }
      return true;
   }
   
   /**
    * Returns null for a schema name that parse has not recorded.
    */
   public List<ExpCapability> getCapabilities(String schema)
   {
      return schemaCapabilities.get(schema);
   }
   
   /**
    * Returns the reader's own list, in the order the SCHEMA keywords were met.
    */
   public List<String> getSchemas()
   {
      return schemas;
   }
}
