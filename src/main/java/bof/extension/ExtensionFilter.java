/*
 * Routes each request through the loaded extensions: first their servlets by url-pattern, then,
 * for GET requests or .jsp paths, files found in an extension directory, and otherwise the next
 * filter. doFilter wraps this so that, whether or not it throws, the client address is stored on
 * an existing session, in its state object when one is present.
 */
package bof.extension;

import bof.extension.jspprocessor.JSPProcessorFactory;
import bof.state.IState;
import bof.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 该过滤器将请求交给所有的Extension进行识别，如果都没有这个资源的话，再交给下一级Filter处理
 */
public class ExtensionFilter implements Filter
{
	public ExtensionFilter()
	{
	}

	public void destroy()
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException
	{
		try
		{
			doFilterInternal(request, response, chain);
		}
		finally
		{
			HttpServletRequest httpRequest = (HttpServletRequest) request;

			// 将客户端的地址放入session
			HttpSession session = httpRequest.getSession(false);
			// getSession(false) never creates a session just to record the address.
			if (session != null)
			{
				IState state = (IState) session.getAttribute("state");
				if (state == null)
					session.setAttribute("ClientRemoteAddr", httpRequest.getRemoteAddr());
				else
					state.setRemoteAddr(httpRequest.getRemoteAddr());
			}

		}

	}

	/**
	 * doFilter的实现
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 */
	private void doFilterInternal(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		/**
		 * 这里取得request的路径,去掉了前面的context路径和?部分
		 */
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		String servletPath = httpServletRequest.getServletPath();
		/**
		 * 如果取不到servlet-path，则先从URI开始取后再去掉context path和?部分
		 */
		if (StringUtil.isNullOrEmpty(servletPath))
		{
			// Fallback when getServletPath is empty: the request URI is cut at the first '?' or
			// ';' and the context path is removed. With context /app, /app/ext/a.js;jsessionid=1
			// becomes /ext/a.js.
			servletPath = httpServletRequest.getRequestURI();
			int index = servletPath.indexOf('?');
			// 同时去掉;后面的部分，如;JSESSIONID=...
			int index2 = servletPath.indexOf(';');
			if (index2 >= 0)
				index = index < 0 ? index2 : Math.min(index, index2);
			if (index > 0)
			{
				servletPath = servletPath.substring(httpServletRequest.getContextPath().length(), index);
			}
			else
			{
				servletPath = servletPath.substring(httpServletRequest.getContextPath().length());
			}
		}
		boolean isJsp = servletPath.endsWith(".jsp");

		// Extensions are tried in the manager's list order; the first one whose servlet matches
		// ends the request.
		List<Extension> extensions = ExtensionManager.getInstance().getExtensions();
		for (Extension ext : extensions)
		{
			if (ext.processMatchServlet(servletPath, request, response))
			{
				// 服务器为WebSphere时，通过Servlet处理后需要把response关闭
				if (JSPProcessorFactory.getServerType() == JSPProcessorFactory.WEBSPHERE)
				{
					// On WebSphere the response is closed through whichever of writer or output
					// stream the servlet used. getWriter throws IllegalStateException after
					// getOutputStream was used, so the stream is closed instead, and a second
					// failure is ignored.
					try
					{
						response.getWriter().close();
					}
					catch (IllegalStateException e)
					{
						// 如果已经调用了getOutputStream，则改为关闭输出流
						try
						{
							response.getOutputStream().close();
						}
						catch (IllegalStateException e1)
						{
						}
					}
				}
				// 为了让其他处理知道该请求有没有处理过，这里将request中设置一个标志
				request.setAttribute("bof.extension.processedMatchServlet", Boolean.TRUE);
				return;
			}
		}

		/*
		 * 所有servlet都没有处理这个请求，则看看扩展中有没有这个静态资源文件或jsp，
		 * 都没有的话交给下一级filter处理
		 */
		if ((httpServletRequest.getMethod().equals("GET") || isJsp) && extensions != null)
			for (Extension ext : extensions)
			{
				// 在扩展中查找该资源
				InputStream is = ext.getResourceAsStream(servletPath);
				// Only GET requests or .jsp paths reach this lookup; the first extension holding
				// the file serves it and later ones are not consulted.
				if (is != null)
				{
					// jsp交给扩展的JSP处理器处理
					if (isJsp)
					{
						// The stream only served to check that the file exists, so it is closed
						// before the JSP processor renders the page.
						is.close();
						ext.processJsp(httpServletRequest, (HttpServletResponse) response, chain);
					}
					else // 自己处理静态资源，设置类型和内容
					{
						// 如果有扩展名则识别出类型，自己设置ContentType
						int index = servletPath.lastIndexOf('.');
						// The text after the last dot is the suffix, so /ext/a.js looks up '.js';
						// a null MIME type leaves the content type unset.
						if (index > 0)
						{
							String suffix = servletPath.substring(index + 1);
							// getSession() creates a session when none exists, only to reach the
							// servlet context.
							String mimeType = httpServletRequest.getSession().getServletContext().getMimeType("." + suffix);
							if (mimeType != null)
								response.setContentType(mimeType);
						}

						// 通过流将资源读出到response
						byte[] buff = new byte[1024];
						try
						{
							OutputStream os = response.getOutputStream();
							int readed;
							// The content is copied in 1 KB chunks; the resource stream is closed
							// in finally, while the response stream is only flushed.
							while ((readed = is.read(buff)) > 0)
								os.write(buff, 0, readed);
							os.flush();
						}
						finally
						{
							is.close();
						}
					}

					return;
				}
			}

		// 如果自己的extension是处理不了的话，就交给下一级Filter处理
		chain.doFilter(request, response);
	}

	public void init(FilterConfig config) throws ServletException
	{
	}

}
