/*
 * Command-line driver that turns an EXPRESS schema into XSD output. The constructor fills the
 * public static settings from arguments or a properties file, checks them, loads four list files
 * into the static lists, parses the schema with ExpressSchemaReader, runs the AP242 pre-processing
 * on the parsed model and then XsdGen. Other classes, such as TypeUtil, read the static lists
 * directly, so those lists hold data only after the constructor has run. When the config setting
 * is "true", a second parse feeds ConfigDump as the last step.
 */
package de.weltenia.schemagen.core;

import de.weltenia.schemagen.ap242.AP242PreProcessing;
import de.weltenia.schemagen.p28.config.ConfigDump;
import de.weltenia.schemagen.p28.config.PropertyUtil;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SchemaGen
{   
	/**
	 * Set by -config or the "config" property; checksParameters rejects null and the literal
	 * "config", and only the value "true" enables the ConfigDump step.
	 */
	public static String p28Configuration;
	public static String expressSchemaFileName;
	public static String relationship_entities_file_name;
	public static String rootElementsFileName;
	public static String attrByRef;
	public static String selectContainment;
	public static String nillable = "false";
	public static String refInfo;
	public static String nameSpace;
	/**
	 * checksParameters appends a colon to a non-empty prefix that has none, so "xsd" becomes
	 * "xsd:".
	 */
	public static String nameSpacePrefix = "xsd";
	public static String nameSpaceUri;
	public static String logFileName;
	public static String outputDir;
	public static String refType = null;
	public static String addDocumentation = "false";
	public static String addSelectDocumentation = "false";
	public static String nillableElements = "";
	public static String addNewImplementsInfo = null;
	public static boolean keepRootObjectsOrder = false;
	/**
	 * Filled from the root elements file: plain lines go to rootTypes, and lines starting with "-"
	 * go to notRootTypes without the dash.
	 */
	public static List<String> rootTypes = new ArrayList<String>();
	public static List<String> notRootTypes = new ArrayList<String>();
	/**
	 * TypeUtil reads entries here as "SelectName.EntityName" or "SelectName.*" when deciding which
	 * SELECT members are referenced.
	 */
	public static List<String> refAttr = new ArrayList<String>();
	public static List<String> notRefAttr = new ArrayList<String>();
	public static List<String> selContainment = new ArrayList<String>();
	public static List<String> notSelContainment = new ArrayList<String>();
	/**
	 * Hold the text before "=" of relationship file lines ending in "relating" or "related"
	 * respectively.
	 */
	public static List<String> relatingAttributes = new ArrayList<String>();
	public static List<String> relatedAttributes = new ArrayList<String>();
	/**
	 * Maps each key listed in add_new_implements_info to that key's own property value.
	 */
	public static HashMap<String, String> newImplementsInfo = new HashMap<String, String>();
	public static String baseObjectName = "";
	public static String baseRootObjectName = "";
	public static String containerObjectName = "";
	public static String rootContainer = "";
	public static String version = "";
	public static String attrFormDefault = "";
	public static String elementFormDefault = "";
	public static String targetNamespace = "";
	public static String xmlns = "";
	public static List<String> imports = new ArrayList<String>();
	
	public ExpressSchemaReader expressSchemaReader;
	
	/**
	 * The whole generation runs inside the constructor; the elapsed wall time is printed in
	 * milliseconds, and any exception ends with its stack trace.
	 */
	public static void main(String[] args)
	{
		try
		{
			Calendar t1 = Calendar.getInstance();
	      	new SchemaGen(args);
	      	Calendar t2 = Calendar.getInstance();
	      	System.out.print("Time: "+ (t2.getTimeInMillis()-t1.getTimeInMillis()) + " [ms]");
		}
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
	
    public SchemaGen(String[] params) throws Exception
    { 
    	try
    	{
    		// With no arguments no settings are loaded, so checksParameters finds the config
    		// setting null and the usage text ends the process.
    		if(params.length != 0)
    		{
    			getArguments(params);
    		}
    		    		
    		if( !checksParameters() ) 
    		{
    			howToUseIt();
    		}  		
    	}
    	 catch (Exception e)
		{
		  // An option given as the last argument without its value throws an index exception in
		  // getArguments, which lands here and exits with the usage text.
		  howToUseIt();
		}
   	
    	// The four list file names below are set only in getProperties, so they are null unless
    	// -properties was given.
    	String fn = rootElementsFileName;
    	FileReader fr = new FileReader(fn);
		BufferedReader br = new BufferedReader(fr);
		// Each line is one type name; a leading "-" marks an exclusion, e.g. "-Foo" adds "Foo" to
		// notRootTypes.
		while ((fn = br.readLine()) != null)
		{
			if (fn.startsWith("-"))
				notRootTypes.add(fn.substring(1));
			else
				rootTypes.add(fn);
		}
		br.close();
		
		fn = attrByRef;
    	fr = new FileReader(fn);
		br = new BufferedReader(fr);
		while ((fn = br.readLine()) != null)
		{
			if (fn.startsWith("-"))
				notRefAttr.add(fn.substring(1));
			else
				refAttr.add(fn);
		}
		br.close();
		
		fn = selectContainment;
    	fr = new FileReader(fn);
		br = new BufferedReader(fr);
		while ((fn = br.readLine()) != null)
		{
			if (fn.startsWith("-"))
				notSelContainment.add(fn.substring(1));
			else
				selContainment.add(fn);
		}
		br.close();
      
		fn = relationship_entities_file_name;
    	fr = new FileReader(fn);
		br = new BufferedReader(fr);
		// Only lines ending in "relating" or "related" are kept, e.g. "Foo.bar=relating" stores
		// "Foo.bar"; a kept line must contain "=", since indexOf would otherwise give -1 and
		// substring would throw.
		while ((fn = br.readLine()) != null)
		{
			if (fn.endsWith("relating"))
				relatingAttributes.add(fn.substring(0, fn.indexOf("=")));
			else if (fn.endsWith("related"))
				relatedAttributes.add(fn.substring(0, fn.indexOf("=")));
		}
		br.close();
		
	  //Parsing EXPRESS	
	     FileReader expFileReader = new FileReader(expressSchemaFileName); // new reader
		 BufferedReader expBufferedReader = new BufferedReader(expFileReader); // buffer to file
		 expressSchemaReader = new ExpressSchemaReader(expressSchemaFileName, expBufferedReader); // new EXPRESS parser
		 // Parsing must finish before the pre-processing and generation below, both of which are
		 // built on this reader.
		 expressSchemaReader.parse();
		 
		 //Pre Processing
		 new AP242PreProcessing(expressSchemaReader).doAp242PreProcessing(expressSchemaReader.getSchemaName());
		 
	 //Generate XSDs			
		 new XsdGen(expressSchemaReader).generate();
		 
		 expFileReader.close();
		 expBufferedReader.close();
		 
		 // checksParameters exits the process when this setting is null, so equals has a value to
		 // test here.
		 if(p28Configuration.equals("true"))
	      {
			    String schemaName = expressSchemaReader.getSchemaName();
			    FileReader expFileReader2 = new FileReader(expressSchemaFileName); // new reader
				BufferedReader expBufferedReader2 = new BufferedReader(expFileReader2); // buffer to file
				// A separate reader parses the same file again, giving ConfigDump a second model
				// beside the first reader's types and entities.
				ExpressSchemaReader expressSchemaReader2 = new ExpressSchemaReader(expressSchemaFileName, expBufferedReader2); // new EXPRESS parser
				expressSchemaReader2.parse();
				expBufferedReader2.close();
			    
			    // removing extra declarations
			    String idType="<xsd:complexType name=\"Id\"><xsd:sequence><xsd:element name=\"Identifier\" type=\"Identifier\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></xsd:sequence><xsd:attribute name=\"id\" use=\"optional\" type=\"xsd:string\"/></xsd:complexType>";
			    String descriptorSelect="<xsd:group name=\"DescriptorSelect\"><xsd:choice><xsd:group ref=\"MultiLingualStringSelect\"><xsd:element name=\"Descriptor\" type=\"Descriptor\" maxOccurs=\"unbounded\"/></xsd:group></xsd:choice></xsd:group>";
			    String multiLingualStringSelect="<xsd:group name=\"MultiLingualStringSelect\"><xsd:choice><xsd:element name=\"CharacterString\" type=\"xsd:string\"/><xsd:element name=\"LocalizedString\" type=\"LocalizedString\" maxOccurs=\"unbounded\"/></xsd:choice></xsd:group>";
			    // Removals go through the maps this reader returns for the schema; ConfigDump
			    // receives getTypes and getEntities of the same reader again below.
			    Map<String, ExpType> types=expressSchemaReader.getTypes(schemaName);
			    types.remove("DescriptorSelect");
			    types.remove("MultiLingualStringSelect");
			    Map<String, ExpEntity> entities=expressSchemaReader.getEntities(schemaName);
			    entities.remove("Id");
			     
			    List<String> ignoreList = new ArrayList<String>();
			    ignoreList.add(idType);
			    ignoreList.add(descriptorSelect);
			    ignoreList.add(multiLingualStringSelect);
			    ConfigDump configDump = new ConfigDump(expressSchemaReader.getTypes(schemaName), expressSchemaReader.getEntities(schemaName), expressSchemaReader2, schemaName, ignoreList);
			    configDump.setGenerateKeys(true);
			    configDump.setNamingConvention("camel-case");
			    configDump.setContent("value");
			    configDump.generate();		    
	      }
    }
    
    /**
     * Prints the usage text to standard error and ends the process with status 2, so callers never
     * continue after it.
     */
    private void howToUseIt()
    { System.err.println("XmlSchemaGen v4.0  Example Software");
      System.err.println("Usage: cmd params");
      System.err.println("");
      System.err.println("Where params:");
      System.err.println("  -properties properites_file_name");
      System.err.println("  -config configuration_file_name");
      System.err.println("  -exp xml_express_file_name");

      System.exit(2);
    }
    
    /**
     * Returns false only for a missing or placeholder config or EXPRESS file name; otherwise it
     * fills in the prefix and nillable defaults and returns true.
     */
    private boolean checksParameters()
    {
   	    if (p28Configuration == null || p28Configuration.equals("config"))
   	    {
   	          return false;
   	    }   	    
   	    if (expressSchemaFileName == null || expressSchemaFileName.equals("exp"))
   	    {
   	          return false;
   	    }   	    
   	    if (nameSpacePrefix == null) 
   	    {
       	     nameSpacePrefix = "xsd";
        }
       	if (nameSpacePrefix.length() > 0 && nameSpacePrefix.indexOf(":") == -1) 
       	{
      	    nameSpacePrefix += ":";
       	}   		
   		if (nillable == null) 
   		{
      	    nillable = "false";
   		}
       	return true;
    }
    
    /**
     * Each recognised option consumes the next argument as its value; unknown tokens are skipped
     * one at a time.
     */
    private void getArguments(String[] params)
    {
    	int cursor = 0;    	
    	while (cursor < params.length)
        {
    		// -properties loads the file and stops parsing, so options after it are ignored and
    		// options before it are overwritten by the file's lookups.
    		if (params[cursor].equalsIgnoreCase("-properties"))
    	    {
    	        cursor += 1;
    	        getProperties(params[cursor]);
    			break;
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-nillable"))
    	    {
    	        cursor += 1;
    	        nillable = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-namspace"))
    	    {
    	        cursor += 1;
    	        nameSpace = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-prefix"))
    	    {
    	        cursor += 1;
    	        nameSpacePrefix = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-uri"))
    	    {
    	        cursor += 1;
    	        nameSpaceUri = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-config"))
    	    {
    	        cursor += 1;
    	        p28Configuration = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-exp"))
    	    {
    	        cursor += 1;
    	        expressSchemaFileName = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-log"))
    	    {
    	        cursor += 1;
    	        logFileName = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-outputdir"))
    	    {
    	        cursor += 1;
    	        outputDir = params[cursor];
    	    }
    	    else if (params[cursor].equalsIgnoreCase("-reference_type"))
    	    {
    	        cursor += 1;
    	        refType = params[cursor];
    	    }
    	    cursor += 1;
        }
    }
    
    /**
     * Reads every setting from the named properties file through PropertyUtil, replacing values
     * set by earlier options.
     */
    private void getProperties(String propertyFile)
    {
    	// PropertyUtil keeps the file name in a static field, set here before the lookups below.
    	PropertyUtil.propertyFile = propertyFile;
		nillable = PropertyUtil.getProperty("nillable");
		nameSpace = PropertyUtil.getProperty("namspace");
		nameSpacePrefix = PropertyUtil.getProperty("prefix");
		nameSpaceUri = PropertyUtil.getProperty("uri");
		p28Configuration = PropertyUtil.getProperty("config");
		expressSchemaFileName = PropertyUtil.getProperty("exp");
		logFileName = PropertyUtil.getProperty("log");
		outputDir = PropertyUtil.getProperty("outputdir");
		refType = PropertyUtil.getProperty("reference_type");
		addDocumentation = PropertyUtil.getProperty("add_documentation");
		addSelectDocumentation = PropertyUtil.getProperty("add_select_documentation");
		nillableElements = PropertyUtil.getProperty("nillable_elements");
		addNewImplementsInfo = PropertyUtil.getProperty("add_new_implements_info");
		// The value is a comma-separated key list, each key looked up as its own property; "a,b"
		// yields entries a and b with their property values.
		if (addNewImplementsInfo != null)
		{
			StringTokenizer strTok = new StringTokenizer(addNewImplementsInfo, ",");
			while (strTok.hasMoreTokens())
			{
				String key = strTok.nextToken();
				String val = PropertyUtil.getProperty(key);
				newImplementsInfo.put(key, val);
			}
		}
		keepRootObjectsOrder = PropertyUtil.getBooleanProperty("keep_root_objects_order", true);
		relationship_entities_file_name = PropertyUtil.getProperty("relationship_entities");
		// A null result is replaced by an empty string for the code that reads this setting later.
		if(nillableElements == null)
		{
			nillableElements = "";
		}
		rootElementsFileName = PropertyUtil.getProperty("root_elements");
		attrByRef = PropertyUtil.getProperty("attr_by_ref");
		selectContainment = PropertyUtil.getProperty("select_containment");
		containerObjectName = PropertyUtil.getProperty("container_object");
		rootContainer = PropertyUtil.getProperty("root_container");
		baseObjectName = PropertyUtil.getProperty("base_object");
		baseRootObjectName = PropertyUtil.getProperty("base_root_object");
		version = PropertyUtil.getProperty("schema-version");
		attrFormDefault = PropertyUtil.getProperty("attributeFormDefault");
		elementFormDefault = PropertyUtil.getProperty("elementFormDefault");
		targetNamespace = PropertyUtil.getProperty("targetNamespace");
		xmlns = PropertyUtil.getProperty("xmlns");
    }
}
