/*
 * Spring context loader whose parent context and class loader come from setters rather than
 * lookup; it also keeps the context it customizes, so callers can read its bean definitions after
 * initWebApplicationContext returns.
 */
package bof.extension.spring;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;

public class BOFContextLoader extends ContextLoader
{

	private ApplicationContext parentContext;
	private ClassLoader classLoader;

	private BOFXmlWebApplicationContext context;

	@Override
	protected ApplicationContext loadParentContext(ServletContext servletContext)
	{
		return parentContext;
	}

	public void setParentContext(ApplicationContext parentContext)
	{
		this.parentContext = parentContext;
	}

	public ClassLoader getClassLoader()
	{
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	@Override
	protected void customizeContext(ServletContext servletContext,
			ConfigurableWebApplicationContext configurableWebApplicationContext)
	{
		// The cast fails with ClassCastException unless the servlet context's contextClass names
		// BOFXmlWebApplicationContext; the class loader is set before super so bean classes
		// resolve through it.
		context = (BOFXmlWebApplicationContext)configurableWebApplicationContext;
		if(classLoader!=null)
		{
			context.setClassLoader(classLoader);
		}
		super.customizeContext(servletContext, context);
	}

	public BOFXmlWebApplicationContext getContext()
	{
		return context;
	}

}
