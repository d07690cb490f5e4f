/*
 * Checks the WebLogic JSP processor against the stub classes. Wrapping start's mocked context in
 * the stub WebAppServletContext makes the factory report WebLogic, and loading the extensions
 * should put directory and jar finders into the war's class finder chain. A request for an
 * extension JSP is expected to go down the filter chain, since Jasper is absent. Shutdown must
 * empty the finder lists, and reactivating then loading must fill them the same way again.
 */
package bof.extension.jspprocessor;

import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.field;
import static bof.extension.TestSupport.start;
import static bof.extension.TestSupport.webRoot;
import static bof.extension.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import bof.extension.ExtensionFilter;
import bof.extension.ExtensionManager;
import bof.framework.FrameworkConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Runs without Jasper and with the WebLogic stand-in on the class path
 */
public class WebLogicJSPProcessorTest
{
	/**
	 * The class names of the finders in the context finder and in the classes and lib finder
	 */
	private static List<String> finders(ServletContext context) throws Exception
	{
		// Follows war, its top MultiClassFinder and that finder's first entry, whose list holds a
		// DescriptorFinder and then a ClasspathClassFinder (see War's constructor). Names come
		// first from the finder the DescriptorFinder delegates to, then from the classes and lib
		// finder.
		Object war = field(context, "war");
		Object composite = war.getClass().getMethod("getClassFinder").invoke(war);
		List<?> chain = (List<?>) field(((List<?>) field(composite, "finders")).get(0), "finders");
		List<String> names = new ArrayList<String>();
		for (Object finder : (List<?>) field(field(chain.get(0), "delegate"), "finders"))
			names.add(finder.getClass().getSimpleName());
		for (Object finder : (List<?>) field(chain.get(1), "finders"))
			names.add(finder.getClass().getSimpleName());
		return names;
	}

	@Test
	public void addsAndRemovesTheExtensionsClassFinders() throws Exception
	{
		File ext = extension("jsp", "<enable-jsp-processor/>", "page.jsp", "x", "META-INF/classes/a.txt", "a");
		zip(new File(ext, "META-INF/lib/lib.jar"), "b.txt", "b");
		ServletContext context = (ServletContext) Class.forName("weblogic.servlet.internal.WebAppServletContext")
				.getConstructor(ServletContext.class).newInstance(start(webRoot(ext)));
		// Replaces the plain mock that start installed, so the manager and factory see the
		// WebLogic context.
		FrameworkConfiguration.getInstance().setContext(context);
		ExtensionManager manager = ExtensionManager.getInstance();
		// Loading the extensions is what installs the finders; below, one DirectoryClassFinder and
		// two JarClassFinders are expected across both lists.
		manager.getExtensions();
		assertEquals(JSPProcessorFactory.WEBLOGIC, JSPProcessorFactory.getServerType());
		assertEquals("[DirectoryClassFinder, JarClassFinder, JarClassFinder]", finders(context).toString());

		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getServletPath()).thenReturn("/page.jsp");
		when(request.getMethod()).thenReturn("GET");
		HttpServletResponse response = mock(HttpServletResponse.class);
		FilterChain chain = mock(FilterChain.class);
		new ExtensionFilter().doFilter(request, response, chain);
		// The filter should not serve page.jsp itself and should hand the request on to the chain.
		verify(chain).doFilter(request, response);

		manager.shutdown();
		// Shutdown must remove every finder it added from both lists.
		assertEquals("[]", finders(context).toString());
		// After reactivating, loading must install the same three finders again, with none left
		// over from the first load.
		manager.reactivate();
		manager.getExtensions();
		assertEquals("[DirectoryClassFinder, JarClassFinder, JarClassFinder]", finders(context).toString());
	}
}
