package bof.util;

import bof.BOFException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.beans.BeanWrapperImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DOM helpers
 */
public class XmlUtility
{
	public static String getTextContent(Element element)
	{
		return element.getTextContent();
	}

	/**
	 * @return the first direct child element of that name, or null if there is none
	 */
	public static Element getChildElementByTagName(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		return null;
	}

	/**
	 * Parses and validates a document against the given DTD, whatever system id its DOCTYPE
	 * names. A document that breaks the DTD is an error.
	 */
	public static Document parseWithDTD(InputStream xml, final InputStream dtd) throws IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(dtd);
				}
			});
			builder.setErrorHandler(new ErrorHandler()
			{
				public void warning(SAXParseException e)
				{
				}

				public void error(SAXParseException e) throws SAXException
				{
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException
				{
					throw e;
				}
			});
			return builder.parse(xml);
		}
		catch (ParserConfigurationException e)
		{
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		catch (SAXException e)
		{
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * Sets each bean property from the text of the child element of the same name; a null
	 * element changes nothing
	 */
	public static void loadObject(Element element, Object bean)
	{
		if (element == null)
			return;
		BeanWrapperImpl wrapper = new BeanWrapperImpl(bean);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				wrapper.setPropertyValue(n.getNodeName(), n.getTextContent().trim());
	}
}
