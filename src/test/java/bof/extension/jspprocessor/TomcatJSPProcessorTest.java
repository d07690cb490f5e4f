package bof.extension.jspprocessor;

import static bof.extension.TestSupport.compile;
import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.folder;
import static bof.extension.TestSupport.start;
import static bof.extension.TestSupport.webRoot;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bof.extension.ExtensionFilter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class TomcatJSPProcessorTest
{
	@Test
	public void compilesAndRunsAnExtensionJspWithJasper() throws Exception
	{
		File ext = extension("jsp", "<enable-jsp-processor/>", "page.jsp",
				"<%@ page session=\"false\" %><%= new demo.Greeter().greet() %>");
		compile(ext, "demo.Greeter", "package demo; public class Greeter { public String greet() { return \"hi\"; } }");
		ServletContext context = start(webRoot(ext));
		context.setAttribute("javax.servlet.context.tempdir", folder());
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getServletPath()).thenReturn("/page.jsp");
		when(request.getMethod()).thenReturn("GET");
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter written = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(written));

		new ExtensionFilter().doFilter(request, response, mock(FilterChain.class));
		assertEquals("hi", written.toString().trim());
	}
}
