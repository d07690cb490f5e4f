/*
 * Wraps one servlet that an extension declares. addPattern sorts each url-pattern into the exact,
 * prefix or suffix list that match consults. getServlet creates the servlet through the
 * extension's class loader on its first call and gives it a config backed by the servlet name, the
 * extension's context and the init parameters. destroy releases the servlet, so a later getServlet
 * builds a fresh one. Both methods are synchronized on the wrapper, so creation and destruction
 * never interleave.
 */
package bof.extension;

import bof.BOFException;
import bof.extension.util.ExtensionErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * 扩展中声明的一个servlet，按url-pattern匹配请求，第一次使用时才创建
 */
public class HttpServletWrapper
{
	private final Extension extension;

	private final String name;

	private final String className;

	private final int loadOnStartup;

	private final Map<String, String> initParams;

	/**
	 * 精确匹配的路径，如/a/b
	 */
	private final List<String> exactPatterns = new ArrayList<String>();

	/**
	 * 前缀匹配的路径，如/a/*，存放/a
	 */
	private final List<String> prefixPatterns = new ArrayList<String>();

	/**
	 * 扩展名匹配，如*.do，存放.do
	 */
	private final List<String> extensionPatterns = new ArrayList<String>();

	private Servlet servlet;

	public HttpServletWrapper(Extension extension, String name, String className, int loadOnStartup,
			Map<String, String> initParams)
	{
		this.extension = extension;
		this.name = name;
		this.className = className;
		this.loadOnStartup = loadOnStartup;
		this.initParams = initParams;
	}

	/**
	 * 增加一个url-pattern：/a/b、/a/*或*.do，其他形式抛出URLPATTERN_ERROR
	 */
	public void addPattern(String pattern)
	{
		if (pattern.startsWith("*.") && pattern.indexOf('/') < 0)
			extensionPatterns.add(pattern.substring(1));
		else if (pattern.endsWith("/*") && pattern.startsWith("/"))
			prefixPatterns.add(pattern.substring(0, pattern.length() - 2));
		else if (pattern.startsWith("/") && pattern.indexOf('*') < 0)
			exactPatterns.add(pattern);
		else
			throw new BOFException(ExtensionErrorCode.URLPATTERN_ERROR).setDetail(pattern);
	}

	/**
	 * 该servletPath是否由这个servlet处理
	 */
	public boolean match(String servletPath)
	{
		if (exactPatterns.contains(servletPath))
			return true;
		// The slash is appended before startsWith, so prefix "/a" matches "/a" and "/a/x" but not
		// "/ab".
		for (String prefix : prefixPatterns)
			if (servletPath.equals(prefix) || servletPath.startsWith(prefix + "/"))
				return true;
		// The suffix is tested against the whole path, so ".do" matches "/x/y.do" but not
		// "/x/y.dox".
		for (String suffix : extensionPatterns)
			if (servletPath.endsWith(suffix))
				return true;
		return false;
	}

	public int getLoadOnStartup()
	{
		return loadOnStartup;
	}

	/**
	 * 得到servlet，第一次调用时用扩展的classloader创建并初始化
	 */
	public synchronized Servlet getServlet()
	{
		if (servlet == null)
			try
			{
				Servlet created = (Servlet) extension.getClassLoader().loadClass(className).newInstance();
				created.init(new ServletConfig()
				{
					public String getServletName()
					{
						return name;
					}

					public ServletContext getServletContext()
					{
						return extension.getServletContext();
					}

					public String getInitParameter(String param)
					{
						return initParams.get(param);
					}

					public Enumeration<String> getInitParameterNames()
					{
						return Collections.enumeration(initParams.keySet());
					}
				});
				// The field is assigned only after init returns. If loading, instantiating or init
				// throws, servlet stays null and the next call tries again.
				servlet = created;
			}
			catch (Exception e)
			{
				// Every failure is wrapped under one code, with the servlet name as the detail.
				throw new BOFException(ExtensionErrorCode.SERVLET_ERROR, e).setDetail(name);
			}
		return servlet;
	}

	/**
	 * 销毁已创建的servlet
	 */
	public synchronized void destroy()
	{
		if (servlet != null)
		{
			servlet.destroy();
			// Clearing the field lets a later getServlet create and initialise a new instance.
			servlet = null;
		}
	}
}
