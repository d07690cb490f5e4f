/*
 * Builds the root Spring context from /WEB-INF/applicationContext.xml on servlet startup, then one
 * child context for each extension that ships /META-INF/applicationContext.xml, and then activates
 * the framework bean; on shutdown it closes the children, the root and the extensions. Each loader
 * reads its XML through the "applicationContext" servlet attribute, which
 * BOFXmlWebApplicationContext returns in place of that fixed path, so the attribute is reset
 * before each load. The root-context attribute is removed before each child load because
 * ContextLoader refuses to initialize while one is present.
 */
package bof.extension.spring;

import bof.BOFException;
import bof.extension.Extension;
import bof.extension.ExtensionManager;
import bof.extension.ServletContextDecorator;
import bof.framework.Framework;
import bof.framework.FrameworkConfiguration;
import bof.util.CommonErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.springframework.core.io.InputStreamResource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class BOFContextLoaderListener  implements ServletContextListener
{
	private final static Logger log = Logger.getLogger(BOFContextLoaderListener.class);
	private static BOFContextLoaderListener _instance;
	
	private ServletContextDecorator servletContext;
	private BOFContextLoader contextLoader;
		
	private List<BOFContextLoader> subContextLoaders = new ArrayList<BOFContextLoader>();
	
	public static BOFContextLoaderListener getInstance()
	{
		if(_instance == null)
		{
			_instance = new BOFContextLoaderListener();
		}
		return _instance;
	}

	public void contextDestroyed(ServletContextEvent event) {
		// Children are closed before the root context they use as their parent.
		for(BOFContextLoader sub:subContextLoaders){
			sub.closeWebApplicationContext(servletContext);
		}
		if(contextLoader != null)
		{
			contextLoader.closeWebApplicationContext(servletContext);
		}
		ExtensionManager.getInstance().closeExtensions();
	}
	
	public void contextInitialized(ServletContextEvent event)
	{
		// The container's own context, which the JSP processors reflect on
		FrameworkConfiguration.getInstance().setContext(event.getServletContext());
		servletContext = new ServletContextDecorator(event.getServletContext());
		// Makes every ContextLoader here build a BOFXmlWebApplicationContext, which the cast in
		// BOFContextLoader.customizeContext relies on.
		servletContext.setInitParameter("contextClass", BOFXmlWebApplicationContext.class.getName());

		servletContext.setAttribute("applicationContext",
				new InputStreamResource(servletContext.getResourceAsStream("/WEB-INF/applicationContext.xml")));
		contextLoader = new BOFContextLoader();
		contextLoader.initWebApplicationContext(servletContext);
		XmlWebApplicationContext applicationContext = (XmlWebApplicationContext) servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		
		// Bean names known to the root, used below to tell which beans an extension adds.
		Set<String> rootBeanNames = new HashSet<String>(Arrays.asList(contextLoader.getContext().getBeanDefinitionNames()));
		
		try
		{
			List<Extension> extensions = ExtensionManager.getInstance().getExtensions();
			if (extensions != null)	
			{
				for (Extension ext : extensions)
				{
					log.info("Load Extension name=" + ext.getName() + ", alias=" + ext.getAlias() + ", version=" + ext.getVersion());
					
					InputStream is =ext.getResourceAsStream("/META-INF/applicationContext.xml");
					if (is!=null)
					{
						BOFContextLoader subContextLoader = new BOFContextLoader();
						subContextLoader.setClassLoader(ext.getClassLoader());
						// The root context is the parent, so extension beans can refer to root
						// beans and BOFListableBeanFactory can merge collections with the root's.
						subContextLoader.setParentContext(applicationContext);
						servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
						servletContext.setAttribute("applicationContext", new InputStreamResource(is));
						
						subContextLoader.initWebApplicationContext(servletContext);
						
						// packages of beans defined only by this extension
						Set<String> childModuleNames = new HashSet<String>();
						// For each bean the extension defines and the root does not, records the
						// package of the instance's class; getBean may create the bean here if it
						// does not exist yet.
						for(String name:subContextLoader.getContext().getBeanDefinitionNames()){
							if(!rootBeanNames.contains(name)){
								childModuleNames.add(subContextLoader.getContext().getBean(name).getClass().getPackage().getName());
							}
						}

						ext.setChildModuleNames(childModuleNames);
						subContextLoaders.add(subContextLoader);
						// The stream is closed only after the context has finished reading it; an
						// IOException aborts startup as a BOFException.
						is.close();
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		// After the loop the attribute would point at the last child context, so it is cleared;
		// the framework bean is then taken from the root.
		servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		Framework framework = (Framework)applicationContext.getBean("framework");
		framework.activate();

	}
}
