/*
 * Tests the Tomcat JSP processor by sending GET requests for extension pages through
 * ExtensionFilter with mocked requests, and letting Jasper compile the pages. One test compiles a
 * helper class into the extension's META-INF/classes and checks that the page can call it. The
 * other test uses two latches to keep the first request for pause.jsp inside the page while a
 * second request for it is served, then expects jspDestroy to have run on two distinct page
 * objects. The latches and the set are static because the compiled page reaches the test only
 * through the static pause and destroyed methods.
 */
package bof.extension.jspprocessor;

import static bof.extension.TestSupport.compile;
import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.folder;
import static bof.extension.TestSupport.start;
import static bof.extension.TestSupport.webRoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bof.extension.ExtensionFilter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Jasper compiles the pages of these tests; the class holds no lambda, so that Jasper's compiler
 * can read it when pause.jsp calls it
 */
public class TomcatJSPProcessorTest
{
	/**
	 * Opened when the first request reaches pause(); the test waits on it before it sends the
	 * second request.
	 */
	private static final CountDownLatch firstIn = new CountDownLatch(1);

	/**
	 * Opened by the test once the second request has returned, which lets the first request
	 * finish.
	 */
	private static final CountDownLatch secondDone = new CountDownLatch(1);

	/**
	 * Synchronized because jspDestroy may be called from request threads; as a set it counts each
	 * page object once, so a size of 2 means two distinct instances.
	 */
	private static final Set<Object> destroyedPages = Collections.synchronizedSet(new HashSet<Object>());

	/**
	 * Called by pause.jsp: holds the first request until the second has been served
	 */
	public static void pause()
	{
		// Only the first caller blocks; once firstIn is open, the second request passes straight
		// through.
		if (firstIn.getCount() == 0)
			return;
		firstIn.countDown();
		try
		{
			// The 30-second bound keeps a broken run from hanging; a timeout or an interrupt is
			// ignored and the request simply carries on.
			secondDone.await(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Called by the jspDestroy of pause.jsp
	 */
	public static void destroyed(Object page)
	{
		destroyedPages.add(page);
	}

	/**
	 * Sends one GET through ExtensionFilter and returns the trimmed body, which drops whitespace
	 * around the page's output; the chain is a mock, so a request the filter passes on writes
	 * nothing and gives "".
	 */
	private static String get(String servletPath) throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getServletPath()).thenReturn(servletPath);
		when(request.getMethod()).thenReturn("GET");
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter written = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(written));

		new ExtensionFilter().doFilter(request, response, mock(FilterChain.class));
		return written.toString().trim();
	}

	@Test
	public void compilesAndRunsAnExtensionJspWithJasper() throws Exception
	{
		File ext = extension("jsp", "<enable-jsp-processor/>", "page.jsp",
				"<%@ page session=\"false\" %><%= new demo.Greeter().greet() %>");
		compile(ext, "demo.Greeter", "package demo; public class Greeter { public String greet() { return \"hi\"; } }");
		ServletContext context = start(webRoot(ext));
		// Jasper takes its scratch directory from this context attribute, and start's mock keeps
		// attributes in a map, so the processor can read the value back.
		context.setAttribute("javax.servlet.context.tempdir", folder());

		assertEquals("hi", get("/page.jsp"));
	}

	@Test
	public void destroysTheJspServletOfEachOfTwoConcurrentRequests() throws Exception
	{
		String test = TomcatJSPProcessorTest.class.getName();
		File ext = extension("jsp", "<enable-jsp-processor/>", "pause.jsp", "<%@ page session=\"false\" %><%! public "
				+ "void jspDestroy() { " + test + ".destroyed(this); } %><% " + test + ".pause(); %>");
		ServletContext context = start(webRoot(ext));
		context.setAttribute("javax.servlet.context.tempdir", folder());
		FutureTask<String> first = new FutureTask<String>(new Callable<String>()
		{
			public String call() throws Exception
			{
				return get("/pause.jsp");
			}
		});
		// The first request runs on its own thread because it blocks inside pause().
		new Thread(first).start();
		// Makes sure the first request is inside the page before the second starts, so the two
		// overlap.
		assertTrue(firstIn.await(30, TimeUnit.SECONDS));
		get("/pause.jsp");
		// Must come after the second get: opened earlier, it would let the first request end
		// before the two overlap.
		secondDone.countDown();
		first.get();

		assertEquals(2, destroyedPages.size());
	}
}
