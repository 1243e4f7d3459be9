/*
 * Turns the rows of a filled mapping template into an XML file whose mapping_table root holds a be
 * element per entity row, each containing a ba element per attribute row. getXmlWriter stores the
 * stream and XML writer in fields used by the row walk. writeEntityElement leaves its be open,
 * writeAttributeElement closes its ba, and both add child cells via writeCommonElements. With a
 * common template reader, refpath cells get ^TO_ASSERTION filled in and /Name(params)/ signatures
 * expanded.
 */
package de.weltenia.schemagen.tools;

import de.weltenia.schemagen.tools.csv.CSVCommonTemplateReader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ModelMappingXmlWritter {
	private static final Logger logger = Logger.getLogger(ModelMappingXmlWritter.class.getName());
	private XMLStreamWriter xmlWriter;
	private OutputStreamWriter outWriter;
	/**
	 * Set on every writeModelMappingFile call; null turns off assertion and signature expansion of
	 * refpath.
	 */
	private CSVCommonTemplateReader commonTemplateReader;
	char LF = '\n';
	char CR = '\r';
	/**
	 * Matches the shortest text between two slashes, across line breaks; for "x /Foo(a)/ y" group
	 * 1 is "Foo(a)".
	 */
	Pattern pattern = Pattern.compile("\\/(.*?)\\/", Pattern.DOTALL);


	public void writeModelMappingFile(String outFilePath, List<String[]> rows) throws IOException, XMLStreamException {
		writeModelMappingFile(outFilePath, rows, null);
	}

	public void writeModelMappingFile(String outFilePath, List<String[]> rows,
                                      CSVCommonTemplateReader commonTemplateReader)
			throws IOException, XMLStreamException {
		// write xml to output file
		// for each row from excel generate be or ba elements
		this.commonTemplateReader = commonTemplateReader;
		xmlWriter = getXmlWriter(outFilePath);

		// Row 0 is the header and is skipped. Row 1 always opens the first be, and each later row
		// with a non-empty first column closes the open be. With no data rows, the final end call
		// closes mapping_table itself.
		if(rows.size() > 1){
			writeEntityElement(rows.get(1)); // add first entity
			for (int i = 2; i < rows.size(); i++) {
				String[] row = rows.get(i);
				if(!row[0].equals("")){ // next entity, new be
					xmlWriter.writeEndElement();
					writeEntityElement(row);
				}
				else{ // entity's attribute row
					writeAttributeElement(row);
				}
			}
		}
		// finalize xml file
		xmlWriter.writeEndElement(); // be end
		xmlWriter.writeEndDocument();
		xmlWriter.close();
		// Closing the XML writer leaves the file stream open.
		outWriter.close();
		logger.log(Level.INFO, "File: " + outFilePath + " saved!");
	}

	private void writeAttributeElement(String[] row) throws XMLStreamException {
		xmlWriter.writeStartElement("ba");
		String name = row[1];
		String assertionTo = "";
		// For "assertion to Part (as owner)" the target is "Part" (after "to ", up to one
		// character before "(") and the attribute is "owner" (after "as ", last character
		// dropped).
		if(name.length() > 0 && name.contains("as ")){
			assertionTo = name.substring(name.indexOf("to ") + 3, name.indexOf("(")-1);
			String attributeName = name.substring(name.indexOf("as ") + 3, name.length()-1);
			name = attributeName;
		}
		writeXmlAttribute("attribute", name);
		if(!assertionTo.equals(""))
			writeXmlAttribute("assertion_to", assertionTo);

		writeCommonElements(xmlWriter, row);
		xmlWriter.writeEndElement();
	}

	private void writeEntityElement(String[] row) throws XMLStreamException {
		xmlWriter.writeStartElement("be");
		writeXmlAttribute("entity", row[0]);
		writeCommonElements(xmlWriter, row);
	}

	private void writeXmlAttribute(String name, String text) {
		try {
			// A line feed not preceded by a carriage return becomes CR LF: "a\nb" gives "a\r\nb",
			// an existing "\r\n" is kept. Stream errors are only printed.
			text = text.replaceAll("(?<!" + CR + ")" + LF, CR + "" + LF);
			xmlWriter.writeAttribute(name, text);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private void writeXmlElement(XMLStreamWriter xmlWriter, String elementName, String elementValue) {
		try {
			// don't allow \n without \r
			xmlWriter.writeStartElement(elementName);
			xmlWriter.writeCharacters(elementValue.replaceAll("(?<!" + CR + ")" + LF, CR + "" + LF));
			xmlWriter.writeEndElement();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private String replaceAssertions(String attrName, String refPathVal) {
		if(refPathVal.contains("^TO_ASSERTION")){
			// Same shape as the attribute name: the text after "to " up to one character before "(".
			String assertion = attrName.substring(attrName.indexOf("to ") + 3, attrName.indexOf("(")-1);
			refPathVal = refPathVal.replace("^TO_ASSERTION", assertion);
		}
		return refPathVal;
	}

	private void writeCommonElements(XMLStreamWriter xmlWriter, String[] row) throws XMLStreamException {
		// Rows with at most five columns get no child elements; columns 2 to 5 hold armelt,
		// source, rules and refpath, and empty cells are left out.
		if(row.length > 5){
			String armelt = row[2];
			String source = row[3];
			String rules = row[4];
			String refpath = row[5];

			if(!armelt.equals(""))
				writeXmlElement(xmlWriter, "armelt", armelt);
			if(!source.equals(""))
				writeXmlElement(xmlWriter, "source", source);
			if(!rules.equals(""))
				writeXmlElement(xmlWriter, "rules", rules);
			if(!refpath.equals("")){

				if(commonTemplateReader != null){
					refpath = assignDefinitionsFromCommonTemplate(replaceAssertions(row[1], refpath));
				}

				writeXmlElement(xmlWriter, "refpath", refpath);
			}
		}
	}


	private String assignDefinitionsFromCommonTemplate(String refpath) {
		Matcher matcher = pattern.matcher(refpath);

		boolean replaced = false;
		// The matcher scans the refpath as first given, so replacements made inside the loop do
		// not change which segments are found.
		while (matcher.find()) {
			String signature = matcher.group(1);
			if (signature.contains("(") && signature.contains(")")){
				logger.log(Level.FINE, "Extracted signature: " + signature);
				String name = signature.substring(0, signature.indexOf('('));
				// A MAPPING_OF, SUPERTYPE or SUBTYPE signature returns at once, keeping earlier
				// replacements but leaving every slash in place.
				if(signature.contains("MAPPING_OF") || signature.contains("SUPERTYPE") || signature.contains("SUBTYPE")){
					logger.log(Level.FINE, "Signature is of type '" + name + "' which shouldn't be expanded. ");
					return refpath;
				}
				// For "Foo(a, b)" the name is "Foo" and the trimmed parameters are "a" and "b";
				// text after the first ")" is ignored.
				String paramsStr = signature.substring(signature.indexOf('(') + 1, signature.indexOf(')'));
				String[] params = paramsStr.split(",");
				for (int i = 0; i < params.length; i++) {
					params[i] = params[i].trim();
				}
				String definition = commonTemplateReader.getDefinition(name, params);
				if(!definition.isEmpty()){
					replaced = true;
					refpath = refpath.replace(signature, definition);
				}
			}else{
				// A segment without both parentheses drops the whole cell, so the caller writes an
				// empty refpath element.
				logger.log(Level.WARNING, "Cannot parse signature: '" + signature + "' \n" + "Whole cell value: " +refpath);
				return "";
			}
		}

		// Once anything was expanded, every slash is removed, including those inside inserted
		// definitions and around unexpanded segments.
		if(replaced)
			refpath = refpath.replace("/", "");


		return refpath;
	}


	private XMLStreamWriter getXmlWriter(String xmlOutFilePath)
			throws XMLStreamException, UnsupportedEncodingException, FileNotFoundException {
		XMLStreamWriter xmlStreamWriter = null;
		try {
			// On any of these failures the error is logged and thrown on to the caller. The root
			// element opened here is closed by writeEndDocument.
			outWriter = new OutputStreamWriter(new FileOutputStream(xmlOutFilePath), "UTF-8");
			xmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outWriter);
			xmlStreamWriter.writeStartDocument();
			xmlStreamWriter.writeStartElement("mapping_table");
		} catch (XMLStreamException xmlse) {
			logger.log(Level.SEVERE, "Exception when creating xml writer. " + xmlse.getMessage());
			throw xmlse;
		} catch (UnsupportedEncodingException uee) {
			logger.log(Level.SEVERE, "Exception when creating xml writer. " + uee.getMessage());
			throw uee;
		} catch (FileNotFoundException fe) {
			logger.log(Level.SEVERE, "File not found exception when creating xml writer. " + fe.getMessage());
			throw fe;
		}
		return xmlStreamWriter;
	}
}
