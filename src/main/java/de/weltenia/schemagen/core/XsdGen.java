/*
 * Generates one XML Schema file for the EXPRESS schema held by the reader, writing through a StAX
 * XMLStreamWriter onto a FileOutputStream. generate() fixes the output order: XML declaration, a
 * header comment, the schema start tag with namespace declarations, imports from properties and
 * from the reader, a root container type with its key/keyref constraints, then entity
 * complexTypes, type groups and simple types, and finally a fixed Id type. The writer and the
 * stream are fields set inside generate(), so the private write methods only work while it runs.
 * The container and its identity constraints are built as plain text in a StringBuffer and copied
 * straight into the stream after the writer is flushed, so that text never passes through the
 * writer. Layout choices come from static SchemaGen settings and from PropertyUtil properties.
 */
package de.weltenia.schemagen.core;

import de.weltenia.schemagen.core.util.AttributeUtil;
import de.weltenia.schemagen.core.util.EntityUtil;
import de.weltenia.schemagen.core.util.TypeUtil;
import de.weltenia.schemagen.p28.config.PropertyUtil;
import de.weltenia.schemagen.p28.representation.ExpAggregateObject;
import de.weltenia.schemagen.p28.representation.ExpAttribute;
import de.weltenia.schemagen.p28.representation.ExpEntity;
import de.weltenia.schemagen.p28.representation.ExpType;
import de.weltenia.schemagen.p28.representation.ExpressSchemaReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class initializes XML elements( XSD objects).
 */

public class XsdGen 
{

  /**
   * Source of schema name, entities, types and imports; assigned only by the constructor.
   */
  private ExpressSchemaReader exp;
  
  /**
   * Created in generate() on top of out; null before generate() runs, so the write methods cannot
   * be used on their own.
   */
  private XMLStreamWriter writer;

  /**
   * Shared by the writer and by the raw text writes; the writer must be flushed before any direct
   * write so the bytes land in document order.
   */
  private OutputStream out;
  
  /**
   * Set by generate() to outputDir + separator + schemaName + ".xsd", e.g. "out" and "Core" give
   * "out/Core.xsd" on Unix; with no outputDir the path starts with the separator.
   */
  private String filePath = null; 
  
  public XsdGen( ExpressSchemaReader exp ){
    this.exp = exp; 
  }
  
  /**
   * Any non-null name yields an empty string, so container element types are written without a
   * prefix; a null name throws.
   */
  private String getPrefix( String typeName ) throws Exception {
    if ( typeName == null ) {
      throw new Exception( "getPrefix(String name) - name can not be null" );
    }
    
    return "";
  }
  
/**
 * This function initiate OutputStream, creates head of XSD file and lead documents writing.
 */  
  public void generate() throws Exception{
    
    String schemaName = this.exp.getSchemaName();
    String outPut = "" ;
    // SchemaGen.outputDir is static, so it must be set before generate() is called to affect the
    // path.
    if( SchemaGen.outputDir != null ){
      outPut = SchemaGen.outputDir;
    }
    
    filePath = outPut + File.separator + schemaName + ".xsd";
    File f = new File( filePath );
    // The file is created only when missing; the FileOutputStream opened next creates or truncates
    // it either way.
    if(!f.exists() ){
      f.createNewFile();
    }
    // Opened before the try, so a failure here leaves nothing to close; once it is open, the
    // finally block closes it.
    out = new FileOutputStream( filePath );

    try {
      writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
      // The flush runs before the declaration is written straight to the stream, so nothing the
      // writer holds can land ahead of it; getBytes() uses the platform default charset.
      writer.flush();
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
  
      writer.writeCharacters("\n");
      Date now = new Date();
      // Day.month.year hour:minute, e.g. 05.03.2024 14:07; the time is local.
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
 
      writer.writeCharacters("\n"); 
      File expressFile = new File( exp.getExpressSchemaFilePath() );
      // Only the file name of the EXPRESS source is recorded, not its directory.
      writer.writeComment("Generated on " + sdf.format(now) + " by XmlSchemaGen v4.0, Acme 2012\n\tfrom: "+expressFile.getName() );
      writer.writeCharacters("\n");
      // The schema start tag stays open until the writeEndElement near the end of the try block;
      // everything written in between nests inside it.
      writeSchemaTag( schemaName );
      // import.count must hold an integer; if the property is missing, Integer.parseInt throws
      // NumberFormatException and no file content past the schema tag is written. Indices run from
      // 1 to the count inclusive.
      int import_count = Integer.parseInt( PropertyUtil.getProperty("import.count") );
      for ( int i = 1; i <=  import_count; i++ ){
        writeImport( i );
      }
      // Imports that the reader reports for this schema get only a schemaLocation of name + ".xsd"
      // and no namespace; a null list writes nothing.
      List<String> imports = exp.getImports( schemaName );
      if ( imports != null){
        for( Iterator<String> it = imports.iterator(); it.hasNext(); ){
          String importName = it.next();
          writer.writeStartElement( SchemaGen.nameSpacePrefix + "import" );
          writer.writeAttribute( "schemaLocation", importName + ".xsd" );
          writer.writeEndElement();
        }
      }
      writer.writeCharacters("\n");
      // The container goes first inside the schema because its key and keyref text is written raw
      // and needs the writer flushed at a known point.
      writeContainer( schemaName, out );
      writer.writeCharacters("\n");
      writeEntities( schemaName );

      // Types are visited in sorted key order so the file contents stay stable from run to run.
      Map<String, ExpType> types = exp.getTypes( schemaName );
      List<String> sortedTypes = new ArrayList<String>( types.keySet() );
      Collections.sort( sortedTypes );
    
      for ( String typeName : sortedTypes ){
        ExpType et = types.get( typeName );
        String name = et.getName();
        // Two fixed names get hard-coded groups; enumerations become simpleTypes; other non-simple
        // types become groups unless they are DescriptorSet, IdentifierSet or resolve to a simple
        // type. Types that match no branch, including those whose getType() is null, produce no
        // output.
        if ( name.equalsIgnoreCase( "DescriptorSelect" ) ){
          writeDescriptorSelect();
        } else if ( name.equalsIgnoreCase( "MultiLingualStringSelect" ) ){
          writeMultiLingualStringSelect();
        } else if ( et.getType() != null && et.getType().equalsIgnoreCase( "enumeration" ) ){
          writeEnum( schemaName, et );
        } else if ( et.getType() != null && !et.isSimpleType() && !name.equalsIgnoreCase( "DescriptorSet" ) 
                    && !name.equalsIgnoreCase("IdentifierSet") 
                    && !TypeUtil.isTypeSimpleType( exp, schemaName, et ) ){
          writeType( schemaName, et );
        } 
      }
     
      // The Id type is written after every generated type and just before the schema element is
      // closed.
      writeId();

      // Closes the schema element opened by writeSchemaTag.
      writer.writeEndElement();
      writer.close();
    } finally {
      // Per the StAX contract, XMLStreamWriter.close() does not close the underlying stream, so
      // the file handle is released here even when writing fails.
      out.close();
    }
    
  }

  /**
   * This function writes XML namespace imports into the XSD file from the properties.
   * @param index Number of import which is written.
   */
  
  private void writeImport( int index ) throws XMLStreamException{
    // An entry that lacks either value is skipped without notice.
    String namespace      = PropertyUtil.getProperty("import." + index + "." + "namespace");
    // For index 2 the keys read are "import.2.namespace" and "import.2.schemaLocation".
    String schemaLocation = PropertyUtil.getProperty("import." + index + "." + "schemaLocation");
    
    if ( namespace != null && schemaLocation != null ){
      writer.writeStartElement( SchemaGen.nameSpacePrefix + "import" );
      writer.writeAttribute( "namespace", namespace );
      writer.writeAttribute( "schemaLocation", schemaLocation );
      writer.writeEndElement();
    }
    
  }

  /**
   * This function writes Id object into XML file.
   */
  
  private void writeId() throws XMLStreamException {
    
    // Builds type Id as a sequence of zero or more Identifier elements plus an optional string
    // attribute "id".
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexType" );
    writer.writeAttribute( "name", "Id" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "sequence" );
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix +"element" );
    writer.writeAttribute( "name", "Identifier" );
    writer.writeAttribute( "type", "Identifier" );
    writer.writeAttribute( "minOccurs", "0" );
    writer.writeAttribute( "maxOccurs", "unbounded" );
    writer.writeEndElement();

    // The sequence is closed before the attribute is written because XSD requires attributes to
    // come after the content model.
    writer.writeEndElement();
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "attribute" );
    writer.writeAttribute( "name", "id" );
    writer.writeAttribute( "use", "optional" );
    writer.writeAttribute( "type", "xsd:string" );
    writer.writeEndElement();
   
    writer.writeEndElement();
    writer.writeCharacters("\n");
    writer.writeCharacters("\n");
  }

  /**
   * This function writes the container object into the XSD file which contains all root elements.
   * @param schemaName Name of schema;
   * @param out OutputStream, base object of XMLStreamWriter
   */
  
  private void writeContainer( String schemaName, OutputStream out ) throws Exception {
    // SchemaGen.rootTypes is sorted in place, so the shared list stays in alphabetical order for
    // every later caller.
    List<String> keys = SchemaGen.rootTypes;
    List<ExpEntity> elementList = new ArrayList<ExpEntity>();
    java.util.Collections.sort( keys );
    for( Iterator<String> it = keys.iterator(); it.hasNext(); ){
      String entityName = it.next();
      // Root names that have no entity in this schema are silently dropped from the container.
      ExpEntity ee = exp.getEntities( schemaName ).get( entityName );
      if (  ee != null ){
        elementList.add( ee );
      }
    }
    
    // The markup is built as text with a literal xsd: prefix, independent of
    // SchemaGen.nameSpacePrefix.
    StringBuffer buffer = new StringBuffer();
    buffer.append( "\n<xsd:complexType name=\""+ SchemaGen.containerObjectName +"\">" );
    buffer.append( "\n<xsd:complexContent>" );
    
    buffer.append( "\n<xsd:extension base=\"cmn:"+ SchemaGen.rootContainer +"\">" );
    String maxOccurs = "";
    String elementString = "sequence";
    // With keepRootObjectsOrder the roots must appear in the alphabetical order above; otherwise a
    // repeatable optional choice allows them in any order and any number.
    if( SchemaGen.keepRootObjectsOrder ){
      elementString = "sequence";
    } else {
      elementString = "choice";
    }
    if ( elementString.equals( "choice" ) ){
      maxOccurs = " minOccurs=\"0\" maxOccurs=\"unbounded\"";
    }
    buffer.append( "\n<xsd:"+ elementString + maxOccurs + ">" );

    for( Iterator<ExpEntity> it = elementList.iterator(); it.hasNext(); ){
      ExpEntity ee = it.next();
      String eeName = ee.getName();
      String type = ee.getName();
      
      // Each root element uses the entity name both as element name and as type; getPrefix adds
      // nothing here.
      buffer.append( "\n<xsd:element name=\"" + eeName + "\" type=\"" + getPrefix(type) + type + 
                     "\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" );
    }
    
    buffer.append( "\n</xsd:" + elementString + ">"  );
    
    buffer.append( "\n</xsd:extension>" );
    buffer.append( "\n</xsd:complexContent>" );
    buffer.append( "\n</xsd:complexType>" );
      
    // The identity constraints are placed inside the Uos element declaration, since XSD only
    // allows key and keyref under an element.
    buffer.append( "\n\n<xsd:element name=\"Uos\" type=\"cmn:Uos\">" );
    
    appendContainerKeysAndRefs( buffer, elementList, schemaName );
  
    buffer.append( "\n</xsd:element>" );
    
    // Any pending writer output is flushed into out first, so the raw buffer is appended after
    // everything the writer has produced; otherwise the bytes could come out of order.
    writer.writeCharacters("");
    writer.flush();
    // getBytes() again uses the platform default charset.
    out.write(buffer.toString().getBytes());
    writer.writeCharacters("\n");
  }
  
  /**
   * Emits key and keyref text in four passes: root entities, "related"/"associated" attributes,
   * select-typed attributes and configured by-reference attributes. The keys and keyRefs lists
   * carry names across all passes, so a constraint named in an earlier pass is never written
   * twice.
   */
  private void appendContainerKeysAndRefs( StringBuffer buffer, List<ExpEntity> rootEntities, String schemaName ) throws Exception{
    List<String> keys = new ArrayList<String>();
    List<String> keyRefs = new ArrayList<String>();
    
    buffer.append( "\n<!-- key - keyRef for root elements - defined in file(see properties file). --> ");

    for ( ExpEntity ee : rootEntities ){
      String name = ee.getName();
      // For root entity Person the key is "Person_key" with selector rootContainer + "/Person",
      // matching on @uid.
      String keyname = name + "_key";

      if ( !keys.contains( keyname ) ){
        keys.add( keyname );
        appendKey( buffer, keyname, SchemaGen.rootContainer + "/" +  name );
        
        // Every attribute of every entity except those named relating or assignedTo is checked; a
        // keyref is added when the attribute's referenced entity, or any of its supertypes, is
        // this root entity.
        for ( ExpEntity entity : this.exp.getEntities(schemaName).values() ){
          for ( ExpAttribute ea : entity.getAttributes() ){
            if ( ea.getName() != null && !ea.getName().equalsIgnoreCase( "relating" ) && 
                 !ea.getName().equalsIgnoreCase( "assignedTo" ) ){
              ExpEntity refEE = this.exp.getEntities( schemaName ).get( ea.getTypeRef() );
              if ( refEE != null ){
                List<ExpEntity> entityStructure = new ArrayList<ExpEntity>();          
                entityStructure.add( refEE );
                EntityUtil.getAllEntitySuperTypes( this.exp, entityStructure, schemaName, refEE );
                for ( ExpEntity suppEntity : entityStructure ){
                  // Names are compared exactly here, unlike the case-insensitive checks used
                  // elsewhere.
                  if ( suppEntity.getName().equals( ee.getName() ) ){
                    // Keyref name is owner entity + "_" + converted attribute name + "_ref", e.g.
                    // Order and Customer give "Order_Customer_ref".
                    String keyRefName = entity.getName()+ "_" +NameConverter.convert( ea.getName(), "initial-upper" ) + "_ref";
                    String selectorXpath = getKeyRefSelector( ea );
                    
                    if( !keyRefs.contains( keyRefName )){
                      // Aggregate attributes wrap their values in child elements named after the
                      // entity, so the selector steps down one level, e.g.
                      // ".//Order/Customers/Person".
                      if ( ea.isAggregateType()){
                        selectorXpath += "/"+ name ;
                      }
                      appendKeyRef( buffer, keyRefName, keyname, selectorXpath );
                      keyRefs.add( keyRefName );
                    }
                  }
                }
              }
            }
          }
        }
      }
    }                                                                
    // An attribute qualifies when it is named related (any case), or when its name contains
    // "associated" and its owning entity's name contains "association"; entity targets and SELECT
    // targets are handled differently.
    buffer.append( "\n<!-- key - keyRef for all attributes with \"related\" or \"associated\" name and \"Association\" in attributes entity name. -->");

    for ( ExpEntity entity : this.exp.getEntities( schemaName ).values() ){
      for ( ExpAttribute ea : entity.getAttributes() ){
        String name = ea.getName();
        
        if ( name.equalsIgnoreCase( "related" ) || 
             ( name.toLowerCase().contains( "associated" ) && entity.getName().toLowerCase().contains( "association" ) ) ) {
          
          String refName = ea.getTypeRef();
          ExpEntity refEE = this.exp.getEntities( schemaName ).get( refName );
          ExpType refET   = this.exp.getTypes( schemaName ).get( refName );
          
          if ( refEE != null ){
            appendKeyAndKeyRef( buffer, schemaName, keys, keyRefs, ea, refEE );
          } else if ( refET != null && refET.getType() != null && refET.getType().equalsIgnoreCase( "SELECT" ) ){
            appendSelectKeyAndKeyRef( buffer, schemaName, keys, keyRefs, ea, refET );
          }
        }
      }
    }
    
    // Every SELECT-typed attribute is visited, including those already handled above; the shared
    // name lists stop duplicates.
    buffer.append( "\n<!-- keyRef for all attributes which are of select type. -->");
    
    for ( ExpEntity entity : this.exp.getEntities( schemaName ).values() ){
      for ( ExpAttribute ea : entity.getAttributes() ){
        String typeRef = ea.getTypeRef();
        ExpType et = this.exp.getTypes( schemaName ).get( typeRef );
        if ( et != null && et.getType() != null && et.getType().equalsIgnoreCase( "SELECT" ) ){
          appendSelectKeyAndKeyRef( buffer, schemaName, keys, keyRefs, ea, et );
        }
      }
    }
       
    // SchemaGen.refAttr holds "Entity.Attribute" keys, e.g. "Order.Customer" for attribute
    // customer of Order, after the attribute name is converted.
    buffer.append( "\n<!-- key - keyRef for elements defined as \"attributes by reference\" - defined in file(see properties file). --> " );
    
    for ( ExpEntity ee : this.exp.getEntities( schemaName ).values() ){
      List<ExpAttribute> attributes = new ArrayList<ExpAttribute>( ee.getAttributes() );
      for ( ExpAttribute ea : attributes ){
        String refAttrKey = ee.getName() + "." + NameConverter.convert( ea.getName(), "initial-upper" );
        if ( SchemaGen.refAttr.contains( refAttrKey ) ){
          
          ExpEntity refEntity = this.exp.getEntities( schemaName ).get( ea.getTypeRef() );
          if ( refEntity != null ){
            appendKeyAndKeyRef( buffer, schemaName, keys, keyRefs, ea, refEntity );
          }
        }
      }
    }
  }

  /**
   * First ensures a key exists for each entity that the select resolves to, then either one keyref
   * against a combined key or one keyref per member entity.
   */
  private void appendSelectKeyAndKeyRef( StringBuffer buffer, String schemaName, List<String> keys, List<String> keyRefs, ExpAttribute ea, ExpType et ) throws Exception{
    
    List<ExpEntity> typeEntities = new ArrayList<ExpEntity>();
    TypeUtil.getTypeReferencedEntities( exp, et, typeEntities );
    for ( ExpEntity selectEntity : typeEntities ){
      // getKeyName may return the key of a supertype when the member is abstract, so several
      // members can share one key.
      String keyName = getKeyName( selectEntity, schemaName, keys, buffer );
      String selectorXpath = getKeySelector( selectEntity, schemaName );
      if ( !keys.contains( keyName ) ){
        keys.add( keyName );
        appendKey( buffer, keyName, selectorXpath );
      } 
    }
    
    typeEntities = new ArrayList<ExpEntity>();
    TypeUtil.getTypeReferencedEntities( exp, et, typeEntities );
    // a referenceable select gets one key of its own; otherwise one keyref per entity of the select
    if( TypeUtil.isSelectReferenceable( this.exp, schemaName, et ) ){
      String selectKeyName = ea.getExpEntity().getName() + "_" +
                    NameConverter.convert( ea.getName(), "initial-upper" )+ "_key";
      String selectorXpath= getKeySelectorForRefType( et, schemaName );
      
      if ( !keys.contains( selectKeyName ) ){
        keys.add( selectKeyName );
        appendKey( buffer, selectKeyName, selectorXpath );
      }
      String selectKeyRefName = ea.getExpEntity().getName() + "_" +
                       NameConverter.convert( ea.getName(), "initial-upper" )+ "_ref";
      String keyRefSelectorXpath = getKeyRefSelector( ea );
      if ( !keyRefs.contains( selectKeyRefName ) ){
        appendKeyRef( buffer, selectKeyRefName, selectKeyName, keyRefSelectorXpath );
        keyRefs.add( selectKeyRefName );
      }
    } else {
      // Non-referenceable case: for member Person this gives keyref "Order_Payer_Person_ref"
      // against Person's key, selecting the Person child under the attribute element.
      for ( ExpEntity selectEntity : typeEntities ){
        String keyName = getKeyName( selectEntity, schemaName, keys, buffer );
        String keyRefName = ea.getExpEntity().getName() + "_" +
        NameConverter.convert( ea.getName(), "initial-upper" ) + "_" + selectEntity.getName() + "_ref";
        String keyRefSelectorXpath = getKeyRefSelector( ea ) + "/" + selectEntity.getName() ;
        if ( !keyRefs.contains( keyRefName ) ){
          appendKeyRef( buffer, keyRefName, keyName, keyRefSelectorXpath );
          keyRefs.add( keyRefName );
        }
      }
    }
  }

  /**
   * The key belongs to the referenced entity, or to its nearest abstract-resolved supertype, and
   * the keyref is named after the attribute's owner and attribute.
   */
  private void appendKeyAndKeyRef( StringBuffer buffer, String schemaName, List<String> keys, List<String> keyRefs, ExpAttribute ea, ExpEntity refEE ) throws Exception {
    String attrName = ea.getName();
    String keyName = getKeyName( refEE, schemaName, keys, buffer );
    String selectorXpath = getKeySelector( refEE, schemaName );
    
    if ( !keys.contains( keyName ) ){
      keys.add( keyName );
      appendKey( buffer, keyName, selectorXpath );
    }
    String keyRefName = ea.getExpEntity().getName() +  "_" +
                        NameConverter.convert( attrName, "initial-upper" ) + "_ref"; 
    String keyRefSelectorXpath = getKeyRefSelector( ea );
    if ( !keyRefs.contains( keyRefName ) ){
      // As in the root pass, aggregate values sit in child elements named after the referenced
      // entity, so the selector descends one more step.
      if ( ea.isAggregateType()){
        keyRefSelectorXpath += "/"+ refEE.getName() ;
      }

      appendKeyRef( buffer, keyRefName, keyName, keyRefSelectorXpath );
      keyRefs.add( keyRefName );
    }
  }

  /**
   * Root owners are addressed from the container, e.g. rootContainer + "/Order/Customer"; others
   * match at any depth, e.g. ".//Line/Product".
   */
  private String getKeyRefSelector( ExpAttribute ea ) throws Exception {
    String prefix ="";
    if ( !SchemaGen.rootTypes.contains( ea.getExpEntity().getName() ) ){
      prefix = ".//";
    } else {
      prefix = SchemaGen.rootContainer + "/";
    }
    return prefix + ea.getExpEntity().getName() + "/" +
                    NameConverter.convert( ea.getName(), "initial-upper" );
  }

  /**
   * Climbs subtypeOf while the entity is abstract, e.g. abstract Party with supertype Actor gives
   * "Actor_key". It stops at a non-abstract entity or at a supertype absent from this schema.
   */
  private String getKeyName( ExpEntity ee, String schemaName, List<String> keys, StringBuffer buffer ) {
    String keyName = ee.getName() + "_key" ;
    if ( ee.isAbstract() && ee.getSubtypeOf() != null ) {
      String supertypeName = ee.getSubtypeOf();
      ExpEntity entity = exp.getEntities( schemaName ).get( supertypeName );
      if ( entity != null ){
        keyName = getKeyName( entity, schemaName, keys, buffer );
      }
    }
    return keyName;
  }
  
  /**
   * Joins the selectors of all entities of the type with '|' and skips empty ones; "A/B", "" and
   * ".//C/D" give "A/B|.//C/D", and no entities give "".
   */
  private String getKeySelectorForRefType(ExpType et, String schemaName) throws Exception {
    StringBuffer buffer = new StringBuffer();
    List<ExpEntity> result = new ArrayList<ExpEntity>();
    TypeUtil.getTypesEntities( this.exp, et, result );

    for ( Iterator<ExpEntity> it =  result.iterator(); it.hasNext(); ){
      ExpEntity ee = it.next();

      String keySelector = getKeySelector( ee, schemaName );
      if ( keySelector.length() > 0 ){
        buffer.append( "|" + keySelector );
      }
    } 

    String selectors = buffer.toString();
    if( selectors.length() > 0 ){
      return selectors.substring( 1 );
    } else {
      return selectors;
    }
  }
  
  /**
   * Three-step fallback: the entity's own path, else the union over all its subtypes, else the
   * union over its supertypes when it has one; an empty result means none was found.
   */
  private String getKeySelector( ExpEntity ee, String schemaName ) throws Exception {
    StringBuffer buffer = new StringBuffer();
    buffer.append( getKeySelectorPathForEntity( ee, schemaName ) );
    
    if( buffer.length() == 0 ){
      List<ExpEntity> list = new ArrayList<ExpEntity>();
      EntityUtil.getAllEntitySubTypes( this.exp, list, schemaName, ee );
      if( list.size() > 0 ){
        getKeySelectorForEntities( list, schemaName, buffer );
      }
      if( buffer.length() == 0 ){
        if ( ee.getSubtypeOf() != null ){
          ArrayList<ExpEntity> superTypes = new ArrayList<ExpEntity>();
          EntityUtil.getAllEntitySuperTypes( exp, superTypes, schemaName, ee );
            getKeySelectorForEntities( superTypes, schemaName, buffer );
        }
      }
    } 
    return buffer.toString();
  }

  /**
   * Each entity adds "|" + path, and a leading '|' is stripped after each step, so a root R and a
   * non-root path ".//X/N" give rootContainer + "/R|.//X/N". It is only called on an empty buffer.
   */
  private void getKeySelectorForEntities( List<ExpEntity> list, String schemaName, StringBuffer buffer ) throws Exception {
    for ( ExpEntity ee : list ){
      if( SchemaGen.rootTypes.contains( ee.getName() ) ){
        buffer.append( "|" + SchemaGen.rootContainer + "/" + ee.getName() );
      } else {
        String pathForEntity = getKeySelectorPathForEntity( ee, schemaName );
        if ( pathForEntity.length() > 0 ){
          buffer.append( "|" + pathForEntity );
        }
      }
      if( buffer.length() > 0 ){
        if ( buffer.charAt( 0 ) == '|' ){
          buffer.delete(0, 1);
        }
      }
    }
  }

  /**
   * Root entities have a fixed path below the container; others are found by searching every
   * attribute that can hold them.
   */
  private String getKeySelectorPathForEntity( ExpEntity ee, String schemaName ) throws Exception {
    String xPath = "";
    if( SchemaGen.rootTypes.contains( ee.getName() ) ){
      xPath = SchemaGen.rootContainer + "/" + ee.getName();
    } else {
      xPath = getKeySelectorForNotRootEntity( ee, schemaName );
    }
    return xPath;
  }

  /**
   * Collects, as one '|' union, every path under which this entity can appear as an attribute
   * value of some owner entity. Referenced, inverse and relating attributes are skipped because
   * they hold references, not nested elements.
   */
  private String getKeySelectorForNotRootEntity( ExpEntity ee, String schemaName ) throws Exception {
    StringBuffer buffer = new StringBuffer();
    
    for ( ExpEntity owner : this.exp.getEntities( schemaName ).values() ){
      for( ExpAttribute ea : owner.getAttributes() ){
        String name = owner.getName();
        String attrName = ea.getName();
        
        if( !ea.isReferencedType() && !attrName.equalsIgnoreCase( "relating" ) && !ea.isInverseType() ){
          
          String prefix ="";
          if ( SchemaGen.rootTypes.contains( name ) ){
            // Root owners are addressed below a literal DataContainer element; non-root owners
            // match at any depth.
            prefix = "DataContainer/";
          } else {
            prefix = ".//";
          }
          String elementName = NameConverter.convert( attrName, "initial-upper" );
          
          // Three direct matches: an aggregate of this entity gives owner/Elem/Entity, and an
          // element name or a typeRef equal to the entity gives owner/Elem.
          if ( ea.getExpAggregateObjects() != null && ea.getExpAggregateObjects().size() > 0 
               && ea.getTypeRef() != null && ea.getTypeRef().equalsIgnoreCase( ee.getName() ) ) {

            buffer.append( "|" + prefix + name+ "/" + elementName + "/" + ea.getTypeRef() );
            
          } else if ( elementName.equalsIgnoreCase( ee.getName() ) ){
            buffer.append( "|" + prefix + name + "/" + elementName );
          
          } else if ( ea.getTypeRef() != null && ea.getTypeRef().equalsIgnoreCase( ee.getName() ) ){
            buffer.append( "|" + prefix + name + "/" + elementName );
          
          } 
          
          ExpType attrRefET = this.exp.getTypes( schemaName ).get( ea.getTypeRef() );
          List<ExpEntity> list = new ArrayList<ExpEntity>();
          TypeUtil.getTypeNotReferencedEntities( exp, attrRefET, list );
          
          for( ExpEntity memberEntity : list ){
            String refName = memberEntity.getName();
           // Members of a type-typed attribute add owner/Elem/Member when the member is this
           // entity; if the typeRef itself equals the entity, every member is added.
           if ( refName.equalsIgnoreCase( ee.getName() ) || 
                ( ea.getTypeRef() != null && ea.getTypeRef().equalsIgnoreCase( ee.getName() ) ) ){
              buffer.append( "|" + prefix + name + "/" + elementName + "/" + refName );
            }
          }
        }
      }
    }
    String bufferStr = buffer.toString();
    // Drops the separator in front of the first alternative.
    if ( bufferStr.length() > 0 && bufferStr.startsWith( "|" ) ){
      bufferStr = bufferStr.substring( 1 );
    }  
    
    return bufferStr;
  }

  private void appendKey( StringBuffer buffer, String key, String xPath ){
    buffer.append( "\n<xsd:key name=\"" + key + "\" >" );
    buffer.append( "\n<xsd:selector xpath=\"" + xPath + "\" />" );
    buffer.append( "\n<xsd:field xpath=\"@uid\" />" );
    buffer.append( "\n</xsd:key>");
  }
  
  private void appendKeyRef( StringBuffer buffer, String keyRef, String referKey, String xPath ){
    buffer.append( "\n<xsd:keyref name=\"" + keyRef + "\" refer=\"" + referKey + "\" >" );
    buffer.append( "\n<xsd:selector xpath=\"" + xPath + "\" />" );
    buffer.append( "\n<xsd:field xpath=\"@uidRef\" />" );
    buffer.append( "\n</xsd:keyref>");
  }

  /**
   * Entities are written in sorted key order; LocalizedString and Identifier get fixed layouts and
   * every other entity becomes a complexType. The reader's map is returned unchanged.
   */
  private Map<String,ExpEntity> writeEntities( String schemaName ) throws Exception{
    Map<String,ExpEntity> entities = this.exp.getEntities( schemaName );

    List<String> sortedKeys = new ArrayList<String>( entities.keySet() );
    Collections.sort( sortedKeys );
    for ( String key : sortedKeys ){
      
      ExpEntity ee = entities.get( key );
      
      if ( ee.getName().equalsIgnoreCase( "LocalizedString" ) ){
        writeLocalizedString();
      } else if ( ee.getName().equalsIgnoreCase( "Identifier" ) ){
        writeIdentifier( schemaName, ee );
      } else {
          writeEntity( schemaName, ee );
       }
    } 
    return entities;
  }
  
  /**
   * Writes the type as a named group holding a choice. Aggregate members are written inline at
   * once, so they precede the group refs, simple elements and entity elements written after the
   * loop.
   */
  private void writeType( String schemaName, ExpType et ) throws Exception {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "group" );
    writer.writeAttribute( "name", NameConverter.convert( et.getName(), "initial-upper" ) );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "choice" );
     
    List<ExpType> simpleTypes = new ArrayList<ExpType>();
    List<ExpType> selectTypes = new ArrayList<ExpType>();
    
    for ( String name : et.getTypeRefs() ){
      ExpType memberType = exp.getTypes( schemaName ).get( name );
      if( memberType != null && memberType.isAggregateType() ){
        writeAggregateType( schemaName, memberType );    
      } else if ( memberType != null && memberType.isSimpleType() ){
        simpleTypes.add( memberType );
      } else if ( memberType != null && memberType.getType() != null && memberType.getType().equalsIgnoreCase( "SELECT" ) ){
        selectTypes.add( memberType );
      }
    }
   
    // The type's own underlying type name is also added as a group ref when it names a type in
    // this schema.
    String underlyingTypeName = et.getType();
    ExpType underlyingType = exp.getTypes( schemaName ).get( underlyingTypeName );
    if ( underlyingType != null ){
      selectTypes.add( underlyingType );
    }
    
    // Collections.sort needs ExpType to be Comparable; the ordering is whatever its compareTo
    // defines.
    java.util.Collections.sort( selectTypes );
    
    for ( ExpType memberType : selectTypes ){
      writer.writeStartElement( SchemaGen.nameSpacePrefix + "group" );
      writer.writeAttribute( "ref", memberType.getName() );
      writer.writeAttribute( "minOccurs", "0" );
      writer.writeEndElement();
      writer.writeCharacters("\n");
    }

    for ( ExpType memberType : simpleTypes ){
      writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
      writer.writeAttribute( "name", NameConverter.convert( memberType.getName(), "initial-upper" ) );
      String etName = memberType.getType();
      String dataType = "";
      // "DATETIME" in any case maps to dateTime; other names are lowercased, e.g. "STRING" becomes
      // string.
      if ( etName.equalsIgnoreCase( "datetime" )){
        dataType = "dateTime";
      } else {
        dataType = etName.toLowerCase();
      }
      writer.writeAttribute( "type", SchemaGen.nameSpacePrefix + dataType );
      writer.writeEndElement();
      writer.writeCharacters("\n");
    }
    
    for ( String refName : et.getEntityRefs() ){
      
      String name = refName;
      String colName = refName;
      // An entity member becomes cmn:Reference when it is a root type, or when refAttr lists
      // "TypeName.Entity" or "TypeName.*"; otherwise its type is the entity name itself.
      if ( SchemaGen.rootTypes.contains( refName ) || SchemaGen.refAttr.contains( et.getName() + "." + refName ) ||
          SchemaGen.refAttr.contains( et.getName() + ".*" ) ){
        colName = "cmn:Reference";
      }
      // A member named duration (any case) uses the built-in XSD duration type instead.
      if ( refName.equalsIgnoreCase( "duration" ) ){
        colName = SchemaGen.nameSpacePrefix + "duration";
      }

      writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
      writer.writeAttribute( "name", NameConverter.convert( name, "initial-upper" ) );
      writer.writeAttribute( "type", colName) ;
      writer.writeEndElement();
      writer.writeCharacters("\n");
    }
    
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeCharacters("\n");
    writer.writeCharacters("\n");
  }
  
  /**
   * Writes a simpleType restricting string, with one enumeration facet per value in the order
   * given.
   */
  private void writeEnum( String schemaName, ExpType et ) throws Exception {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "simpleType" );
    writer.writeAttribute( "name", NameConverter.convert( et.getName(), "initial-upper" ) );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "restriction" );
    writer.writeAttribute( "base", SchemaGen.nameSpacePrefix + "string" );
     
    for ( String enumValue : et.getEnumerations() ){
      writer.writeStartElement( SchemaGen.nameSpacePrefix + "enumeration" );
      writer.writeAttribute( "value", enumValue );
      writer.writeEndElement();
    }
    
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeCharacters("\n");
    writer.writeCharacters("\n");
  }
  
  /**
   * Fixed group: a choice between the MultiLingualStringSelect group and one or more Descriptor
   * elements, whatever the type's own members are.
   */
  private void writeDescriptorSelect() throws XMLStreamException {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "group" );
    writer.writeAttribute( "name", "DescriptorSelect" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "choice" );

    writer.writeStartElement( SchemaGen.nameSpacePrefix + "group" );
    writer.writeAttribute( "ref", "MultiLingualStringSelect" );
    writer.writeEndElement();
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", "Descriptor" );
    writer.writeAttribute( "type", "Descriptor" );
    writer.writeAttribute( "maxOccurs", "unbounded" );
    writer.writeEndElement();
                
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeCharacters("\n");
  }
  
  /**
   * Fixed group: a choice between a single string CharacterString and one or more LocalizedString
   * elements.
   */
  private void writeMultiLingualStringSelect() throws XMLStreamException {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "group" );
    writer.writeAttribute( "name", "MultiLingualStringSelect" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "choice" );

    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", "CharacterString" );
    writer.writeAttribute( "type", "xsd:string" );
    writer.writeEndElement();

    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", "LocalizedString" );
    writer.writeAttribute( "type", "LocalizedString" );
    writer.writeAttribute( "maxOccurs", "unbounded" );
    writer.writeEndElement();
                
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeCharacters("\n");
  }
  
  /**
   * Identifier extends the common base object and replaces three modelled attributes with fixed
   * optional string attributes.
   */
  private void writeIdentifier( String schemaName, ExpEntity ee ) throws Exception {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexType" );
    writer.writeAttribute( "name", "Identifier" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexContent" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "extension" );
    writer.writeAttribute( "base", "cmn:" + SchemaGen.baseObjectName );
  
    // The loop runs over a copy so the entity's own list can be changed inside it; the removal
    // stays in the reader's model for any later use.
    List<ExpAttribute> attributes = new ArrayList<ExpAttribute>( ee.getAttributes() );
    for ( ExpAttribute ea : attributes ){
      String name = ea.getName();
      if ( name.equalsIgnoreCase("role") || name.equalsIgnoreCase( "idString" ) || 
           name.equalsIgnoreCase( "identificationContext" ) ){
        ee.getAttributes().remove( ea );
        ee.getAttributesMap().remove( ea );
      }
    }
    
    writeAttributes( schemaName, ee, false );
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "attribute" );
    writer.writeAttribute( "name","idString" );
    writer.writeAttribute( "type","xsd:string" );
    writer.writeAttribute( "use","optional" );
    writer.writeEndElement();
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "attribute" );
    writer.writeAttribute( "name", "idRoleRef" );
    writer.writeAttribute( "type", "xsd:string" );
    writer.writeAttribute( "use", "optional" );
    writer.writeEndElement();
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "attribute" );
    writer.writeAttribute( "name", "idContextRef" );
    writer.writeAttribute( "type", "xsd:string" );
    writer.writeAttribute( "use", "optional" );
    writer.writeEndElement();
    
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeCharacters("\n");
    writer.writeCharacters("\n");
  }
  
  /**
   * Mixed content lets the element hold text directly, with an optional lang attribute of type
   * xsd:language.
   */
  private void writeLocalizedString() throws XMLStreamException {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexType" );
    writer.writeAttribute( "name", "LocalizedString" );
    writer.writeAttribute( "mixed", "true" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexContent" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "extension" );
    writer.writeAttribute( "base", "cmn:" + SchemaGen.baseObjectName );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "attribute" );
    writer.writeAttribute( "name","lang" );
    writer.writeAttribute( "type", "xsd:language" );
    writer.writeAttribute( "use", "optional" );
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeCharacters("\n");
    writer.writeCharacters("\n");
  }
  
  /**
   * Writes an entity as a complexType, abstract when the entity is, extending its supertype or a
   * common base type.
   */
  private void writeEntity( String schemaName, ExpEntity ee ) throws Exception {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexType" );
    writer.writeAttribute( "name", NameConverter.convert( ee.getName(), "initial-upper" ));
    if ( ee.isAbstract() ){
      writer.writeAttribute( "abstract", "true" );
    }
    
    // Only the exact string "true" turns on the implementsInfo annotation.
    if ( SchemaGen.addSelectDocumentation != null && SchemaGen.addSelectDocumentation.equals( "true" ) ){
      List<String> implementsInfo = new ArrayList<String>();
      for ( ExpType et : exp.getTypes( schemaName ).values() ){
        if ( et.getEntityRefs().contains( ee.getName() ) ){
          implementsInfo.add( et.getName() );
        }
      }
      for ( String entityNames : SchemaGen.newImplementsInfo.keySet() ){
        String entNameAll = SchemaGen.newImplementsInfo.get( entityNames );
        // Matching is by case-insensitive substring, so entity Person also matches a value that
        // mentions PersonRole.
        if ( entNameAll.toLowerCase().contains( ee.getName().toLowerCase() ) ){
          implementsInfo.add( entityNames );
        }
      }
      if ( implementsInfo.size() > 0 ){
        writer.writeStartElement( SchemaGen.nameSpacePrefix + "annotation" );
        writer.writeStartElement( SchemaGen.nameSpacePrefix + "appinfo" );
        writer.writeStartElement( "info:implementsInfo" );
        // Sorted so the info:base entries come out in a stable order.
        java.util.Collections.sort( implementsInfo );

        for ( String iInfo : implementsInfo ){
          writer.writeStartElement( "info:base" );
          writer.writeAttribute( "name", NameConverter.convert( iInfo, "initial-upper" ) );
          writer.writeEndElement();
        }
        
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
      }
    }
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexContent" );
    
    String subtypeOf = null;
    
    // A declared supertype wins; otherwise root entities extend the root base object and all
    // others the plain base object.
    if ( ee.getSubtypeOf() != null ){
      subtypeOf = ee.getSubtypeOf();
    } else if ( SchemaGen.rootTypes.contains( ee.getName() ) ){
      subtypeOf = "cmn:" + SchemaGen.baseRootObjectName;
    } else {
      subtypeOf = "cmn:" + SchemaGen.baseObjectName;
    }
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "extension" );
    if ( subtypeOf != null ){
      writer.writeAttribute( "base", subtypeOf );
    }

    // nested is false here, so the attributes are wrapped in a sequence.
    writeAttributes( schemaName, ee, false );
    
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeCharacters("\n");
    writer.writeCharacters("\n");
  }

  /**
   * Writes one element per attribute into a sequence, or straight into the caller's open element
   * when nested is true.
   */
  private void writeAttributes( String schemaName, ExpEntity ee, boolean nested ) throws Exception {
    Map<String,ExpAttribute> sortedMapAssignment = new TreeMap<String,ExpAttribute>();
    Map<String,ExpAttribute> sortedMapRest = new TreeMap<String,ExpAttribute>();
    List<ExpAttribute> newList = new ArrayList<ExpAttribute>();
    
    for ( ExpAttribute ea : ee.getAttributes() ){
      String name = ea.getName();
      // Both maps are keyed by the lowercased name, so attributes differing only in case keep only
      // the last one seen; TreeMap order makes the output alphabetical.
      String lowerName = name.toLowerCase();
      if ( lowerName.contains( "assignment" ) || lowerName.contains( "relationship" ) ){
        sortedMapAssignment.put( lowerName, ea );
      } else {
        sortedMapRest.put( lowerName, ea );
      }
    }
    // assignment and relationship attributes are written last
    newList.addAll( sortedMapRest.values() );
    newList.addAll( sortedMapAssignment.values() );
    
    if ( !nested ){
      writer.writeStartElement( SchemaGen.nameSpacePrefix + "sequence" );
    }
    for ( ExpAttribute ea : newList ){
      // Inverse attributes, attributes with differing types and attributes already carried by a
      // parent are not written.
      if( !ea.isInverseType() && !AttributeUtil.attributeContainsDifferentTypes( exp, schemaName, ea ) && 
          !AttributeUtil.parentContainsAttribute( exp, schemaName, ea ) ){
        ExpType refET = exp.getTypes( schemaName ).get( ea.getTypeRef() );
        ExpEntity refEE = exp.getEntities( schemaName ).get( ea.getTypeRef() );
        // The branch order decides the element form: selects and types built on a named type
        // become group elements, and types resolving to a simple type become simple or aggregate
        // elements.
        if ( refET != null && refET.getType() != null && refET.getType().equalsIgnoreCase( "SELECT" ) ){
          writeGroupAttribute( schemaName, ea );
        } else if ( refET != null && refET.getType() != null && exp.getTypes( schemaName ).
                    get( refET.getType() ) != null ){
          writeGroupAttribute( schemaName, ea );
        } else if ( refET!= null && refET.getType() != null && 
                    TypeUtil.isTypeSimpleType( this.exp, schemaName, refET ) ){
          
          // The attribute object itself is changed to aggregate with the type's aggregate object
          // and simple base type, so these values persist in the model.
          if(refET.isAggregateType()){
            ea.setAggregateType( true );
            List<ExpAggregateObject> aggrObjs = new ArrayList<ExpAggregateObject>();
            aggrObjs.add( refET.getExpAggregateObject() );
            ea.setExpAggregateObjects( aggrObjs );
            ea.setBaseType( TypeUtil.getTypeSimpleType( this.exp, schemaName, refET ) );
            writeAggregateAttribute( schemaName, ea );
          } else writeSimpleAttribute( schemaName, ea );
        } else if ( ea.isAggregateType() ){
          writeAggregateAttribute( schemaName, ea );
        } else if ( ea.isReferencedType() ){
          writeAttrByRef( ea );
        } else if ( refEE != null || ( refET != null && refET.getType() != null && 
                    refET.getType().equals( "ENUMERATION" ) ) ){
          writeAttribute( ea );
        } else if ( refET != null && refET.isSimpleType() ){
          writeSimpleAttribute( schemaName, ea );
        } else {
          writeSimpleAttribute( schemaName, ea );
        }
      }
    }
    
    if ( !nested ){
      writer.writeEndElement();
    }
  }

  /**
   * "abc" becomes "Abc"; null or empty input is returned as given.
   */
  public String capitalizeFirstLetter(String original){
    if(original == null || original.length() <= 0)
        return original;
    return original.substring(0, 1).toUpperCase() + original.substring(1, original.length());
  }
  
  /**
   * Writes a cmn:Reference element; optional gives minOccurs 0, otherwise the lower bound is used
   * if present, and the upper bound becomes maxOccurs. It always returns true.
   */
  private boolean writeAttrByRef( ExpAttribute ea ) throws Exception{
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", NameConverter.convert( ea.getName(), "initial-upper" ) );
    writer.writeAttribute( "type", "cmn:Reference" );
    
    if( ea.getOptional() ){
      writer.writeAttribute( "minOccurs", "0" );
    } else if( ea.getLowerBound() != null ){
      writer.writeAttribute( "minOccurs", ea.getLowerBound() );
    }
    if( ea.getUpperBound() != null ){
      writer.writeAttribute( "maxOccurs", ea.getUpperBound() );
    }
    
    writer.writeEndElement();
    writer.writeCharacters("\n");
    
    return true;
  }


  /**
   * A referenceable, non-aggregate select is written as a cmn:Reference element. Otherwise an
   * anonymous complexType wraps a ref to the group; bounds come from the attribute's first
   * aggregate object, if any.
   */
  private boolean writeGroupAttribute( String schemaName, ExpAttribute ea ) throws Exception {

    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", NameConverter.convert( ea.getName(), "initial-upper" ) );
    ExpType refET = exp.getTypes( schemaName ).get( ea.getTypeRef() );
    List<ExpAggregateObject> aggrs  = ea.getExpAggregateObjects();
    ExpAggregateObject aggr = null;
    if ( aggrs != null && aggrs.size() > 0 ){
      aggr = aggrs.get( 0 );
    }
    if ( refET != null && TypeUtil.isSelectReferenceable( this.exp, schemaName, refET ) && !ea.isAggregateType() ){
      writer.writeAttribute( "type", "cmn:Reference" );
      if ( ea.getOptional() ){
        writer.writeAttribute( "minOccurs", "0" );
      }
      writeBounds( aggr );
    } else {
      if ( ea.getOptional() ){
        writer.writeAttribute( "minOccurs", "0" );
      }
      writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexType" );
      writer.writeStartElement( SchemaGen.nameSpacePrefix + "group" );
      writer.writeAttribute( "ref", ea.getTypeRef() );
      if ( ea.getOptional() ){
        writer.writeAttribute( "minOccurs", "0" );
      }
      writeBounds( aggr );

      writer.writeEndElement();
      writer.writeEndElement();
    } 
  
    writer.writeEndElement();
    
    return true;
  }

  /**
   * A lower bound of "1" is left out as the XSD default; lower "2" and upper "5" give
   * minOccurs="2" maxOccurs="5". A null aggregate writes nothing.
   */
  private void writeBounds( ExpAggregateObject aggr ) throws XMLStreamException {
    if ( aggr != null ){
      if ( aggr.getLowerBound() != null && !aggr.getLowerBound().equals( "1" ) ){
        writer.writeAttribute( "minOccurs", aggr.getLowerBound() );
      }
      if ( aggr.getUpperBound() != null ){
        writer.writeAttribute( "maxOccurs", aggr.getUpperBound() );
      }
    }
  }

  /**
   * The type comes from a referenced simple type ("DateTime" in the name gives dateTime);
   * otherwise names ending in id or ids get Id, e.g. "partIds", and "paid" also matches. Failing
   * that, the lowercased base type is used, or no type at all.
   */
  private boolean writeSimpleAttribute( String schemaName, ExpAttribute ea ) throws Exception{
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", NameConverter.convert( ea.getName(), "initial-upper" ) );
    ExpType refET = exp.getTypes( schemaName ).get( ea.getTypeRef() );
    if ( refET != null && refET.isSimpleType() ){
      if ( refET.getName().contains( "DateTime" ) ){
        writer.writeAttribute( "type", SchemaGen.nameSpacePrefix + "dateTime" );
      } else {
        writer.writeAttribute( "type", SchemaGen.nameSpacePrefix + refET.getType().toLowerCase() );
      }
    } else if ( ea.getName() != null ){
      String attrName = ea.getName().toLowerCase();
      if ( attrName.equals( "id" ) || attrName.endsWith( "id" ) || attrName.endsWith( "ids" ) ){
        writer.writeAttribute( "type", "Id" );
      } else if ( ea.getBaseType()!= null ){
        writer.writeAttribute( "type", SchemaGen.nameSpacePrefix + ea.getBaseType().toLowerCase() );
      }
    }
    
    if( ea.getOptional() ){
      writer.writeAttribute( "minOccurs", "0" );
    }
    
    writer.writeEndElement();
    
    return true;
  }
  
  /**
   * Writes the aggregate type as an element wrapping a sequence of one child named after the
   * underlying type, typed by the resolved simple type and bounded by the type's aggregate object.
   */
  private boolean writeAggregateType( String schemaName, ExpType att ) throws Exception{
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", NameConverter.convert( att.getName(), "initial-upper" ) );
    if( att.getOptional() ){
      writer.writeAttribute( "minOccurs", "0" );
    }
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "complexType" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "sequence" );
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    String name = att.getType();
    if( name != null ){
      writer.writeAttribute( "name", NameConverter.convert( name, "initial-upper" ) );
    }

    String base = TypeUtil.getTypeSimpleType( this.exp, schemaName, att );
    if ( base != null ){
      writer.writeAttribute( "type", SchemaGen.nameSpacePrefix  + base.toLowerCase() );
    }
    
    writeBounds( att.getExpAggregateObject() );
    
    writer.writeEndElement();
    
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndElement();
    
    return true;
  }
  
  /**
   * Writes the aggregate as a wrapper element whose sequence holds one child per value, typed as a
   * reference, a simple type or the referenced type, in that order of preference.
   */
  private boolean writeAggregateAttribute( String schemaName, ExpAttribute ea ) throws Exception {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", NameConverter.convert( ea.getName(), "initial-upper" ) );
    
    if( ea.getOptional() ){
      writer.writeAttribute( "minOccurs", "0" );
    }

    ExpEntity refEE = exp.getEntities( schemaName ).get( ea.getTypeRef() );
    writer.writeStartElement( SchemaGen.nameSpacePrefix+"complexType" );
    writer.writeStartElement( SchemaGen.nameSpacePrefix+"sequence" );
    
    writer.writeStartElement( SchemaGen.nameSpacePrefix+"element" );
    if( ea.getBaseType() != null ){
      String name = ea.getTypeRef();
      // With a base type, the typeRef is first normalized, e.g. "LABEL" becomes "Label";
      // one-character names are left alone.
      if( name.length() > 1 ){
        name = name.substring( 0, 1).toUpperCase() + name.substring( 1 ).toLowerCase();
      }
      writer.writeAttribute( "name", NameConverter.convert( name, "initial-upper" ) );
    } else {
      writer.writeAttribute( "name", NameConverter.convert( ea.getTypeRef(), "initial-upper" ) );
    }
    
    ExpType refET = exp.getTypes( schemaName ).get( ea.getTypeRef() );
    String attrName = ea.getName();
    
    // These names and referenced attributes always hold references; root entity targets are
    // referenced rather than nested.
    if ( ea.isReferencedType() || attrName.equals( "related" ) || attrName.equals( "relating" ) || 
         attrName.equals( "assignedTo" ) ){
      writer.writeAttribute( "type", "cmn:Reference" );
    } else if ( refEE != null && SchemaGen.rootTypes.contains( refEE.getName() ) ){
      writer.writeAttribute( "type", "cmn:Reference" );
    } else if ( refET != null && refET.isSimpleType() ){
      writer.writeAttribute( "type", SchemaGen.nameSpacePrefix + refET.getType().toLowerCase() );
    } else if ( ea.getName() != null ) {
      if ( ea.getBaseType() != null ){
        writer.writeAttribute( "type", SchemaGen.nameSpacePrefix + ea.getBaseType().toLowerCase() );
      } else {
        writer.writeAttribute( "type", ea.getTypeRef() );
      }
    }
    List<ExpAggregateObject> aggrObjs = ea.getExpAggregateObjects();
    if ( aggrObjs != null && aggrObjs.size() > 0 ){
      writeBounds( aggrObjs.get( 0 ) );
    }
    
    writer.writeEndElement();
    
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndElement();
    
    return true;
  }

  /**
   * Writes an element typed by the converted typeRef, or by cmn:Reference for referenced
   * attributes, with the same min/max rules as writeAttrByRef.
   */
  private boolean writeAttribute( ExpAttribute ea ) throws Exception {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "element" );
    writer.writeAttribute( "name", NameConverter.convert( ea.getName(), "initial-upper" ) );
    
    if ( ea.isReferencedType() ){
      writer.writeAttribute( "type", "cmn:Reference" ); 
    } else {
      writer.writeAttribute( "type", NameConverter.convert( ea.getTypeRef(), "initial-upper" ) ); 
    }
    
    if( ea.getOptional() ){
      writer.writeAttribute( "minOccurs", "0" );
    } else if( ea.getLowerBound() != null ){
      writer.writeAttribute( "minOccurs", ea.getLowerBound() );
    }
    if( ea.getUpperBound() != null ){
      writer.writeAttribute( "maxOccurs", ea.getUpperBound() );
    }
    
    writer.writeEndElement();
    writer.writeCharacters("\n");

    return true;
  }
  
  /**
   * Opens the schema element, which is left open for generate() to close, and declares the target,
   * default and xsd namespaces.
   */
  private void writeSchemaTag(String schemaName) throws XMLStreamException {
    writer.writeStartElement( SchemaGen.nameSpacePrefix + "schema");
    writer.writeAttribute( "version",        SchemaGen.version );
    writer.writeAttribute( "targetNamespace", SchemaGen.targetNamespace );
    writer.writeAttribute( "xmlns",           SchemaGen.xmlns );
    
    writer.writeAttribute( "xmlns:xsd",          "http://www.w3.org/2001/XMLSchema" );
    int import_count = Integer.parseInt( PropertyUtil.getProperty("import.count") );
    
    // Each import with both a prefix and a namespace declares that prefix, e.g.
    // import.1.prefix=cmn gives xmlns:cmn; the cmn: names used elsewhere resolve only if some
    // import declares that prefix.
    for ( int i = 1; i <=  import_count; i++ ){
      String prefix      = PropertyUtil.getProperty("import." + i + "." +"prefix");
      String namespace = PropertyUtil.getProperty("import." + i + "." +"namespace");
      
      if( prefix != null && namespace != null ){
        writer.writeAttribute( "xmlns:"+prefix, namespace );
      }
    }
  }
  
}
