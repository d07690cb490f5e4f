/*
 * Passes every ServletContext call to the wrapped container context, with two exceptions. Init
 * parameters put through setInitParameter shadow the container's. When an extension is given,
 * resources and real paths are looked up in the extension first. With the one-argument constructor
 * the extension is null, so only the parameter override applies.
 */
package bof.extension;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A servlet context over the container's. Init parameters can be overridden; with an extension,
 * resources and real paths are answered from the extension's folder first.
 */
public class ServletContextDecorator implements ServletContext
{
	private final ServletContext context;

	private final Extension extension;

	/**
	 * A name put with a null value still shadows the container's value, because getInitParameter
	 * tests containsKey and not the value.
	 */
	private final Map<String, String> initParameters = new HashMap<String, String>();

	public ServletContextDecorator(ServletContext context)
	{
		this(context, null);
	}

	public ServletContextDecorator(ServletContext context, Extension extension)
	{
		this.context = context;
		this.extension = extension;
	}

	/**
	 * Overrides an init parameter of the wrapped context
	 */
	public void setInitParameter(String name, String value)
	{
		initParameters.put(name, value);
	}

	public String getInitParameter(String name)
	{
		return initParameters.containsKey(name) ? initParameters.get(name) : context.getInitParameter(name);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<?> getInitParameterNames()
	{
		// Container names come first, then the overrides. The LinkedHashSet keeps that order and
		// drops duplicates, so an overridden name is listed once.
		Set<Object> names = new LinkedHashSet<Object>(Collections.list(context.getInitParameterNames()));
		names.addAll(initParameters.keySet());
		return Collections.enumeration(names);
	}

	public URL getResource(String path) throws MalformedURLException
	{
		// The extension is asked first. A null from it, or the absence of an extension, falls
		// through to the container's lookup.
		URL url = extension == null ? null : extension.getResource(path);
		return url != null ? url : context.getResource(path);
	}

	public InputStream getResourceAsStream(String path)
	{
		// Same fallback as getResource: a null stream from the extension means the container
		// answers.
		InputStream is = extension == null ? null : extension.getResourceAsStream(path);
		return is != null ? is : context.getResourceAsStream(path);
	}

	public String getRealPath(String path)
	{
		// The extension's folder is used only when the file exists there. For example, "/own.txt"
		// gives <dir>/own.txt if that file is present, and the container's answer otherwise.
		File file = extension == null ? null : new File(extension.getDir(), path);
		return file != null && file.exists() ? file.getAbsolutePath() : context.getRealPath(path);
	}

	/**
	 * All the methods from here on delegate directly, so attributes, dispatchers and logging are
	 * shared with the container's context.
	 */
	public ServletContext getContext(String uripath)
	{
		return context.getContext(uripath);
	}

	public String getContextPath()
	{
		return context.getContextPath();
	}

	public int getMajorVersion()
	{
		return context.getMajorVersion();
	}

	public int getMinorVersion()
	{
		return context.getMinorVersion();
	}

	public String getMimeType(String file)
	{
		return context.getMimeType(file);
	}

	public Set<?> getResourcePaths(String path)
	{
		return context.getResourcePaths(path);
	}

	public RequestDispatcher getRequestDispatcher(String path)
	{
		return context.getRequestDispatcher(path);
	}

	public RequestDispatcher getNamedDispatcher(String name)
	{
		return context.getNamedDispatcher(name);
	}

	@SuppressWarnings("deprecation")
	public Servlet getServlet(String name) throws ServletException
	{
		return context.getServlet(name);
	}

	@SuppressWarnings("deprecation")
	public Enumeration<?> getServlets()
	{
		return context.getServlets();
	}

	@SuppressWarnings("deprecation")
	public Enumeration<?> getServletNames()
	{
		return context.getServletNames();
	}

	public void log(String msg)
	{
		context.log(msg);
	}

	@SuppressWarnings("deprecation")
	public void log(Exception exception, String msg)
	{
		context.log(exception, msg);
	}

	public void log(String message, Throwable throwable)
	{
		context.log(message, throwable);
	}

	public String getServerInfo()
	{
		return context.getServerInfo();
	}

	public Object getAttribute(String name)
	{
		return context.getAttribute(name);
	}

	public Enumeration<?> getAttributeNames()
	{
		return context.getAttributeNames();
	}

	public void setAttribute(String name, Object object)
	{
		context.setAttribute(name, object);
	}

	public void removeAttribute(String name)
	{
		context.removeAttribute(name);
	}

	public String getServletContextName()
	{
		return context.getServletContextName();
	}
}
