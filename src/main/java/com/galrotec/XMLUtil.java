/*
 * Turns a feed's XML text into the app's display markup by parsing it into a DOM and running it
 * through the stylesheet asset. The compiled stylesheet is kept in one static field, so the asset
 * is read once and every later conversion reuses the same transformer.
 */
package com.galrotec;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 
 * XML helper class
 * 
 */
public class XMLUtil {
	private static final String DEFAULT_XSLT_FILE_NAME = "default.xsl";

	private static Transformer trans = null;

	/**
	 * A new factory on each call, so the namespace setting made by xmlToHTML does not carry over
	 * to other callers.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		return DocumentBuilderFactory.newInstance();
	}

	/**
	 * Convert received XML string to HTML string.
	 * 
	 * @param context
	 * @param xml
	 * @return
	 */
	public static String xmlToHTML(Context context, String xml) {
		// Stays null when parsing or the transform throws, or when no transformer could be built;
		// callers must handle a null result.
		String result = null;
		Source xmlSource;
		try {
			DocumentBuilderFactory factory = getDocumentBuilderFactory();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The feed's DTD and external entities are read as empty: no file or host is reached.
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// The string is encoded as UTF-8 bytes before parsing.
			xmlSource = new DOMSource(builder.parse(new ByteArrayInputStream(xml
					.getBytes("UTF-8"))));

			Transformer trans = getXMLToHTMLTransformer(context);

			if (trans != null) {
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

				trans.transform(xmlSource, new StreamResult(byteArray));

				// Decoded as UTF-8, the encoding the transformer is told to write.
				result = byteArray.toString("UTF-8");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	// we create it only once.
	public static Transformer getXMLToHTMLTransformer(Context context) {
		// If opening or compiling the stylesheet throws, the field stays null and a later call
		// tries again.
		if (trans == null) {
			try {
				InputStream xsltIs = context.getAssets().open(
						DEFAULT_XSLT_FILE_NAME);

				Source xsltSource = new StreamSource(xsltIs);
				TransformerFactory transFact = TransformerFactory.newInstance();
				trans = transFact.newTransformer(xsltSource);
				Properties outFormat = new Properties();
				// The result is written as indented XML with a version 1.0 declaration in UTF-8,
				// which is what xmlToHTML decodes.
				outFormat.setProperty(OutputKeys.INDENT, "yes");
				outFormat.setProperty(OutputKeys.METHOD, "xml");
				outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				outFormat.setProperty(OutputKeys.VERSION, "1.0");
				outFormat.setProperty(OutputKeys.ENCODING,
						"UTF-8");
				trans.setOutputProperties(outFormat);
				xsltIs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return trans;
	}
}
