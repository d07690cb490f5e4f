/*
 * Tests the WebSphere JSP processor against the stub classes. The JUnit method builds a stub
 * CompoundClassLoader over the project's compiled main and test classes and runs
 * runInTheWebApplication through it. That way this class and the processor are defined by that
 * loader. In each of two load and shutdown rounds, the test expects loading to add two providers
 * to the loader and to swap the JSP processor's context for a proxy that resolves extension paths.
 * It expects shutdown to restore both. Finally it serves the extension's RecordingServlet mapping
 * through ExtensionFilter.
 */
package bof.extension.jspprocessor;

import static bof.extension.TestSupport.compile;
import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.field;
import static bof.extension.TestSupport.start;
import static bof.extension.TestSupport.webRoot;
import static bof.extension.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import bof.extension.ExtensionFilter;
import bof.extension.ExtensionManager;
import bof.extension.RecordingServlet;
import bof.framework.FrameworkConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Runs without Jasper and with the WebSphere stand-in on the class path; the web application's
 * classes, this test's among them, are loaded by the stand-in's class loader
 */
public class WebSphereJSPProcessorTest
{
	/**
	 * Invokes the first public method with a matching name, ignoring overloads, so the test needs
	 * no compile-time references to the stub types; a failure in the method comes out wrapped in
	 * InvocationTargetException.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name))
				return method.invoke(target, args);
		throw new NoSuchMethodException(name);
	}

	@Test
	public void installsAndUninstallsTheExtensionsThroughTheStandIn() throws Throwable
	{
		// The two paths become the loader's first two providers; since the stub looks in its own
		// providers before its parent, it defines these project classes itself and leaves
		// libraries to this test's loader.
		ClassLoader loader = (ClassLoader) Class.forName("com.ibm.ws.classloader.CompoundClassLoader")
				.getConstructor(String.class, ClassLoader.class).newInstance(new File("target/classes").getAbsolutePath()
						+ File.pathSeparator + new File("target/test-classes").getAbsolutePath(), getClass().getClassLoader());
		try
		{
			// This static method of the copy defined by the stub loader runs with that copy's
			// static state and that copy's view of WebSphereJSPProcessor.
			loader.loadClass(getClass().getName()).getMethod("runInTheWebApplication").invoke(null);
		}
		catch (InvocationTargetException e)
		{
			// Rethrows the cause, so assertion failures inside the web application show up as
			// themselves.
			throw e.getCause();
		}
	}

	public static void runInTheWebApplication() throws Exception
	{
		// This is the CompoundClassLoader, because the class was defined by it.
		ClassLoader loader = WebSphereJSPProcessor.class.getClassLoader();
		File ext = extension("jsp", "<enable-jsp-processor/><servlet><servlet-name>s</servlet-name><servlet-class>"
				+ RecordingServlet.class.getName() + "</servlet-class></servlet><servlet-mapping><servlet-name>s"
				+ "</servlet-name><url-pattern>/s</url-pattern></servlet-mapping>", "page.jsp", "x");
		compile(ext, "demo.Only", "package demo; public class Only { }");
		zip(new File(ext, "META-INF/lib/lib.jar"), "b.txt", "b");
		File root = webRoot(ext);
		ServletContext context = (ServletContext) Class.forName("com.ibm.ws.webcontainer.facade.ServletContextFacade")
				.getConstructors()[0].newInstance(start(root), root, loader.getParent());
		FrameworkConfiguration.getInstance().setContext(context);
		// Gets the processor that the facade's request mapper maps ".jsp" to, and keeps its
		// unwrapped context so restoration can be checked.
		Object processor = call(field(field(context, "context"), "requestMapper"), "map", ".jsp");
		Object original = field(processor, "context");
		ExtensionManager manager = ExtensionManager.getInstance();

		// Two rounds show that shutdown followed by reactivate leaves things in a state where
		// loading works again.
		for (int round = 0; round < 2; round++)
		{
			manager.getExtensions();
			assertEquals(JSPProcessorFactory.WEBSPHERE, JSPProcessorFactory.getServerType());
			// Four providers means two more than the two built from target/classes and
			// target/test-classes.
			assertEquals(4, Array.getLength(field(loader, "providers")));
			Object proxy = field(processor, "context");
			assertTrue(Proxy.isProxyClass(proxy.getClass()));
			// An extension page resolves to its canonical path in the extension folder, while a
			// page the extension lacks falls through to the web root path that start's mock
			// builds.
			assertEquals(new File(ext, "page.jsp").getCanonicalPath(), call(proxy, "getRealPath", "/page.jsp"));
			assertEquals(new File(root, "other.jsp").getAbsolutePath(), call(proxy, "getRealPath", "/other.jsp"));
			// The input source for an extension page must be rooted at the extension folder's URL,
			// and both the compiler's loader and the class loader context must find demo.Only,
			// which was compiled into the extension.
			Object source = call(call(proxy, "getJspInputSourceFactory"), "createJspInputSource", "/page.jsp");
			assertEquals(ext.toURI().toURL(), field(source, "contextURL"));
			((ClassLoader) field(call(proxy, "getJspCompilerFactory"), "loader")).loadClass("demo.Only");
			((ClassLoader) call(call(proxy, "getJspClassloaderContext"), "getClassLoader")).loadClass("demo.Only");

			manager.shutdown();
			// Shutdown must put back the very same context object, not a copy.
			assertEquals(original, field(processor, "context"));
			assertEquals(2, Array.getLength(field(loader, "providers")));
			manager.reactivate();
		}

		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getServletPath()).thenReturn("/s");
		HttpServletResponse response = mock(HttpServletResponse.class);
		PrintWriter writer = mock(PrintWriter.class);
		when(response.getWriter()).thenReturn(writer);
		new ExtensionFilter().doFilter(request, response, mock(FilterChain.class));
		// The filter is expected to close the response writer after the extension servlet mapped
		// to /s has written to it.
		verify(writer).close();
		// The context kept at the start has never been replaced by a proxy object itself.
		assertFalse(Proxy.isProxyClass(original.getClass()));
	}
}
