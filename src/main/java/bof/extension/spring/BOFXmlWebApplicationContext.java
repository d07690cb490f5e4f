/*
 * Web application context that reads its only config location, /WEB-INF/applicationContext.xml,
 * from the Resource stored in the servlet context's "applicationContext" attribute, so one class
 * can load the root XML or an extension's XML. It also builds a BOFListableBeanFactory and turns
 * off XML validation.
 */
package bof.extension.spring;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class BOFXmlWebApplicationContext extends XmlWebApplicationContext
{

	@Override
	public Resource getResource(String location)
	{
		if (location.equals("/WEB-INF/applicationContext.xml"))
		{
			return (Resource) getServletContext().getAttribute("applicationContext");
		}

		return super.getResource(location);
	}

	@Override
	protected DefaultListableBeanFactory createBeanFactory()
	{
		return new BOFListableBeanFactory(getInternalParentBeanFactory());
	}

	@Override
	protected void loadBeanDefinitions(XmlBeanDefinitionReader reader) throws BeansException, IOException
	{
		reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
		// Any other configured locations are replaced, so only the attribute's resource is loaded.
		setConfigLocations(new String[]
		{ "/WEB-INF/applicationContext.xml" });

		super.loadBeanDefinitions(reader);
	}
}
