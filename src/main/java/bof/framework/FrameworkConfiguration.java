package bof.framework;

import bof.BOFException;
import bof.util.CommonErrorCode;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Holds the container's servlet context and the framework document, /WEB-INF/framework.xml
 */
public class FrameworkConfiguration
{
	private static FrameworkConfiguration instance = new FrameworkConfiguration();

	private ServletContext context;

	private Document document;

	protected FrameworkConfiguration()
	{
	}

	public static FrameworkConfiguration getInstance()
	{
		return instance;
	}

	public ServletContext getContext()
	{
		return context;
	}

	/**
	 * Hands in the container's own servlet context when the web application starts
	 */
	public void setContext(ServletContext context)
	{
		this.context = context;
	}

	/**
	 * (Re)reads the framework document from the servlet context
	 */
	public void config()
	{
		InputStream is = context.getResourceAsStream("/WEB-INF/framework.xml");
		if (is == null)
		{
			document = null;
			return;
		}
		try
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			is.close();
		}
		catch (Exception e)
		{
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * @return the framework document, or null when /WEB-INF/framework.xml is absent
	 */
	public Document getDocument()
	{
		return document;
	}
}
