/*
 * Starts BOFContextLoaderListener over a mocked web root. Its WEB-INF/applicationContext.xml
 * defines a Framework bean with ExtensionManager as a module and a holder bean. The single
 * extension's META-INF/applicationContext.xml defines another holder with the same id, plus an
 * ArrayList bean. The test expects the extension holder's list and map to merge into the root
 * holder's, the extension to report its beans' package, GbkJsp.resourceLocator to be set, and
 * contextDestroyed to clear Spring's current context.
 */
package bof.extension.spring;

import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.start;
import static bof.extension.TestSupport.webRoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import bof.GbkJsp;
import bof.extension.Extension;
import bof.extension.ExtensionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.web.context.ContextLoader;

public class BOFContextLoaderListenerTest
{
	/**
	 * A bean with a List and a Map property
	 */
	public static class Holder
	{
		private List<String> list;

		private Map<String, String> map;

		public List<String> getList()
		{
			return list;
		}

		public void setList(List<String> list)
		{
			this.list = list;
		}

		public Map<String, String> getMap()
		{
			return map;
		}

		public void setMap(Map<String, String> map)
		{
			this.map = map;
		}
	}

	/**
	 * Wraps bean definitions in a root element in Spring's default beans namespace, with no schema
	 * location.
	 */
	private static String beans(String... items)
	{
		return "<?xml version=\"1.0\"?><beans xmlns=\"http://www.springframework.org/schema/beans\">"
				+ String.join("", items) + "</beans>";
	}

	private static String holder(String list, String map)
	{
		return "<bean id=\"holder\" class=\"" + Holder.class.getName() + "\"><property name=\"list\"><list>" + list
				+ "</list></property><property name=\"map\"><map>" + map + "</map></property></bean>";
	}

	@Test
	public void loadsTheRootAndExtensionContextsMergingCollectionsAndActivatesTheFramework() throws Exception
	{
		String framework = "<bean id=\"framework\" class=\"bof.framework.Framework\"><property name=\"modules\">"
				+ "<list><bean class=\"bof.extension.ExtensionManager\" factory-method=\"getInstance\"/></list>"
				+ "</property></bean>";
		ServletContext context = start(webRoot(extension("ext", "", "META-INF/applicationContext.xml", beans(
				holder("<value>b</value><value>c</value>", "<entry key=\"b\" value=\"3\"/><entry key=\"c\" value=\"4\"/>"),
				"<bean id=\"extra\" class=\"java.util.ArrayList\"/>")), "WEB-INF/applicationContext.xml", beans(
				framework, holder("<value>a</value><value>b</value>",
						"<entry key=\"a\" value=\"1\"/><entry key=\"b\" value=\"2\"/>"))));
		// Cleared first, so the assertNotNull below proves that this listener run set it.
		GbkJsp.resourceLocator = null;
		BOFContextLoaderListener listener = BOFContextLoaderListener.getInstance();
		listener.contextInitialized(new ServletContextEvent(context));

		Holder merged = (Holder) ContextLoader.getCurrentWebApplicationContext().getBean("holder");
		// Lists are concatenated root first and keep duplicates: [a, b] plus [b, c] gives [a, b,
		// b, c].
		assertEquals(Arrays.asList("a", "b", "b", "c"), merged.getList());
		// Maps merge by key with the extension's value winning: b goes from 2 to 3, giving {a=1,
		// b=3, c=4}.
		assertEquals("{a=1, b=3, c=4}", merged.getMap().toString());
		Extension ext = ExtensionManager.getInstance().getExtensions().get(0);
		// Exactly the package of the extension's ArrayList bean is expected; the holder's package
		// is not among the names.
		assertEquals(Collections.singleton("java.util"), ext.getChildModuleNames());
		assertNotNull(GbkJsp.resourceLocator);

		listener.contextDestroyed(new ServletContextEvent(context));
		// After destruction, no web application context is registered for the current loader.
		assertNull(ContextLoader.getCurrentWebApplicationContext());
	}
}
