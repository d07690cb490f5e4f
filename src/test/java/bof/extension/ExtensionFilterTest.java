/*
 * Exercises the request filter against a web root built by TestSupport. The root holds one
 * extension with three servlets, a text file and a JSP page. setUp stubs a GET request, a session
 * and a response whose writer and output stream are captured. get runs a fresh ExtensionFilter for
 * one servlet path. The expectations are that extension servlets, files and pages are answered
 * without reaching the chain, that the client address is copied into an existing session, and that
 * a malformed url-pattern is refused.
 */
package bof.extension;

import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.start;
import static bof.extension.TestSupport.webRoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import bof.BOFException;
import bof.extension.util.ExtensionErrorCode;
import bof.state.IState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

public class ExtensionFilterTest
{
	/**
	 * Declares a RecordingServlet whose greeting init parameter is "hi " plus the name. The
	 * loadOnStartup text is inserted verbatim, so an empty string declares no load-on-startup.
	 */
	private static String servlet(String name, String loadOnStartup)
	{
		return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + RecordingServlet.class.getName()
				+ "</servlet-class><init-param><param-name>greeting</param-name><param-value>hi " + name
				+ "</param-value></init-param>" + loadOnStartup + "</servlet>";
	}

	private static String mapping(String name, String pattern)
	{
		return "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern
				+ "</url-pattern></servlet-mapping>";
	}

	private ServletContext context;

	private HttpServletRequest request = mock(HttpServletRequest.class);

	private HttpServletResponse response = mock(HttpServletResponse.class);

	private HttpSession session = mock(HttpSession.class);

	private FilterChain chain = mock(FilterChain.class);

	private StringWriter written = new StringWriter();

	private ByteArrayOutputStream streamed = new ByteArrayOutputStream();

	@Before
	public void setUp() throws IOException
	{
		// The servlets are declared as late(2), lazy(none), early(1). The expected init order
		// [early, late] therefore shows that startup follows the load-on-startup value, not the
		// position, and that lazy is not started.
		context = start(webRoot(extension("ext", servlet("late", "<load-on-startup>2</load-on-startup>")
				+ servlet("lazy", "") + servlet("early", "<load-on-startup>1</load-on-startup>")
				+ mapping("late", "*.do") + mapping("lazy", "/lazy") + mapping("early", "/early/*"), "own.txt",
				"own", "page.jsp", "<%= 1 %>")));
		when(request.getMethod()).thenReturn("GET");
		when(request.getRemoteAddr()).thenReturn("10.0.0.1");
		when(request.getSession()).thenReturn(session);
		when(session.getServletContext()).thenReturn(context);
		when(response.getWriter()).thenReturn(new PrintWriter(written, true));
		// Bytes from file and page responses go to streamed and servlet text goes to written, so
		// each kind of output can be checked on its own.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream()
		{
			public void write(int b)
			{
				streamed.write(b);
			}
		});
	}

	private void get(String servletPath) throws IOException, ServletException
	{
		when(request.getServletPath()).thenReturn(servletPath);
		new ExtensionFilter().doFilter(request, response, chain);
	}

	@Test
	public void servesExtensionServletsFilesAndJspPagesBeforeTheChain() throws Exception
	{
		// inits is static and shared across tests, so it is cleared before the extensions load.
		RecordingServlet.inits.clear();
		ExtensionManager.getInstance().getExtensions();
		assertEquals(Arrays.asList("early", "late"), RecordingServlet.inits);

		get("/early/x");
		assertEquals("hi early", written.toString());
		// Expects the filter to mark a request that it dispatched to an extension servlet.
		verify(request).setAttribute("bof.extension.processedMatchServlet", Boolean.TRUE);

		get("/own.txt");
		verify(response).setContentType("text/plain");
		assertEquals("own", streamed.toString());
		// This is checked after both the servlet request and the file request, so neither of them
		// may have passed the request on.
		verifyNoInteractions(chain);

		get("/page.jsp");
		verify(response).setContentType("text/html;charset=GBK");
		// The bytes are decoded as GBK to match the content type the filter is expected to set.
		assertTrue(streamed.toString("GBK").contains("enable-jsp-processor"));

		get("/missing.txt");
		// Only a path that no servlet, file or page answers reaches the chain.
		verify(chain).doFilter(request, response);
	}

	@Test
	public void putsTheClientAddressInTheSession() throws Exception
	{
		get("/none");
		// getSession(false) is unstubbed here, so the mock returns null; with no session, none
		// should be created or touched.
		verifyNoInteractions(session);

		when(request.getSession(false)).thenReturn(session);
		get("/none");
		verify(session).setAttribute("ClientRemoteAddr", "10.0.0.1");

		IState state = mock(IState.class);
		when(session.getAttribute("state")).thenReturn(state);
		get("/none");
		// When the session holds an IState under "state", the address is also handed to it.
		verify(state).setRemoteAddr("10.0.0.1");
	}

	@Test
	public void matchesServletUrlPatterns()
	{
		// A null extension is enough here, because addPattern and match never touch it; only
		// getServlet does.
		HttpServletWrapper wrapper = new HttpServletWrapper(null, "s", "x", -1,
				Collections.<String, String> emptyMap());
		wrapper.addPattern("/a/b");
		wrapper.addPattern("/p/*");
		wrapper.addPattern("*.do");
		assertTrue(wrapper.match("/a/b"));
		assertFalse(wrapper.match("/a/b/c"));
		assertTrue(wrapper.match("/p"));
		assertTrue(wrapper.match("/p/q/r"));
		// "/pq" shares the prefix text but not the slash boundary.
		assertFalse(wrapper.match("/pq"));
		assertTrue(wrapper.match("/x/y.do"));
		assertFalse(wrapper.match("/x/y.dox"));
		try
		{
			wrapper.addPattern("a/*.do");
			fail();
		}
		catch (BOFException e)
		{
			// The message is the error code's text, then ": ", then the refused pattern as the
			// detail.
			assertEquals(ExtensionErrorCode.URLPATTERN_ERROR + ": a/*.do", e.getMessage());
		}
	}
}
