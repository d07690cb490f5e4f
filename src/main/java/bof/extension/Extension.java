/*
 * Loads an extension package from a directory, or from a zip file or stream unpacked into a fresh
 * temporary directory, and reads META-INF/extension.xml against the bundled DTD for its attributes
 * and flags. Construction only reads the descriptor. init() then builds the servlet wrappers,
 * binds their url-patterns and starts load-on-startup servlets, and close() tears them down and
 * removes a temporary directory. The dir field is the root for every resource lookup and for the
 * class loader built from META-INF/lib and META-INF/classes. When enable-jsp-processor is present,
 * init() creates the JSP processor that getClassLoader() and processJsp() then use.
 */
package bof.extension;

import bof.BOFException;
import bof.extension.jspprocessor.IJSPProcessor;
import bof.extension.jspprocessor.JSPProcessorFactory;
import bof.extension.util.ExtensionErrorCode;
import bof.framework.FrameworkConfiguration;
import bof.state.StateModule;
import bof.util.XmlUtility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 一个扩展
 * 
 * 扩展文件包由一个zip文件组织，或者是一个目录，该目录包含的信息与zip文件的解压目录一致
 * 
 * 扩展包的目录遵循以下规则
 * <ul>
 * <li>/ 静态资源，如html,js,image等，JSP也放这里
 * <li>/META-INF/extension.xml 扩展包的配置文件
 * <li>/META-INF/lib扩展包用到的jar包存放的目录，相当于WEB-INF/lib
 * <li>/META-INF/classes扩展包用到的类文件，包括配置文件，类似于WEB-INF/classes
 * </ul>
 */
public class Extension
{

	/**
	 * 从目录或zip文件加载扩展
	 * 
	 * @param f
	 * @throws IOException
	 */
	public Extension(File f) throws IOException
	{
		// 如果是目录则直接读取，否则就使用解压的目录
		if (f.isDirectory())
		{
			// A directory is used in place and close() never deletes it, because tmpFile stays
			// false on this path.
			dir = f;
			readExtensionInfo();
		}
		else
			unpackExtension(new FileInputStream(f));
	}

	/**
	 * 从zip文件数据流中加载扩展
	 * 
	 * @param is
	 * @throws IOException
	 */
	public Extension(InputStream is) throws IOException
	{
		unpackExtension(is);
	}

	/**
	 * Shared by both zip paths: unpack() must finish before readExtensionInfo(), which reads
	 * META-INF/extension.xml from the unpacked tree.
	 */
	private void unpackExtension(InputStream is) throws IOException
	{
		// 扩展解压缩的临时目录
		tmpFile = true;
		// createTempFile reserves a unique name; that file is deleted and recreated as a directory
		// of the same name, which close() later removes because tmpFile is true.
		dir = File.createTempFile("bofExtension", ".tmp");
		dir.delete();
		dir.mkdirs();

		// 解压文件到临时目录
		unpack(is);

		// 读取扩展配置
		readExtensionInfo();

	}

	/**
	 * 设置这个扩展的名称
	 * 
	 * @param value
	 */
	public void setName(String value)
	{
		name = value;
	}

	/**
	 * 得到该包的名称
	 * 
	 * @return 该包的名称
	 */
	public String getName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	/**
	 * 设置扩展的描述
	 * 
	 * @param desc
	 *            扩展的描述信息
	 */
	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	/**
	 * 返回扩展的描述信息
	 * 
	 * @return 扩展的描述信息，
	 */
	public String getDesc()
	{
		return desc;
	}

	/**
	 * 返回扩展的版本
	 * 
	 * @return
	 */
	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * 初始化一个扩展，如果配置的有问题则抛出运行时异常
	 */
	public void init()
	{
		// 如果要使用JSP，首先构造JSP处理器
		if (enableJSP)
		{
			// getClassLoader() reads jspProcessor whenever enableJSP is set, so creating it here
			// lets that call work once init() has run.
			jspProcessor = JSPProcessorFactory.newProcessor();
			try
			{
				jspProcessor.init(this);
			}
			catch (ServletException e)
			{
				throw new BOFException(ExtensionErrorCode.SERVER_TYPE_ERROR, e);
			}
		}

		// servletMap links servlet-name to wrapper for the mapping pass below; a repeated
		// servlet-name keeps the later wrapper in the map, while both stay in servlets.
		Map<String, HttpServletWrapper> servletMap = new HashMap<String, HttpServletWrapper>();
		NodeList nl = doc.getElementsByTagName("servlet");
		int len = nl.getLength();
		servlets = new HttpServletWrapper[len];
		for (int i = 0; i < len; i++)
		{
			// 解析Element
			Element servletElement = (Element) nl.item(i);
			String servletName = XmlUtility.getTextContent(
					XmlUtility.getChildElementByTagName(servletElement, "servlet-name")).trim();
			String className = XmlUtility.getTextContent(
					XmlUtility.getChildElementByTagName(servletElement, "servlet-class")).trim();

			// 只有在启动时载入的才有该配置属性
			int loadOnStartup = -1;
			Element loadOnStartupElement = XmlUtility.getChildElementByTagName(servletElement,
					"load-on-startup");
			if (loadOnStartupElement != null)
			{
				String loadOnStartupStr = XmlUtility.getTextContent(loadOnStartupElement).trim();
				loadOnStartup = Integer.parseInt(loadOnStartupStr);
			}

			// 得到初始参数
			Map<String, String> paramValues = new HashMap<String, String>();
			// getElementsByTagName searches all descendants of this servlet element; a repeated
			// param-name keeps its last value.
			NodeList params = servletElement.getElementsByTagName("init-param");
			int jlen = params.getLength();
			for (int j = 0; j < jlen; j++)
			{
				Element paramElement = (Element) params.item(j);
				String pname = XmlUtility.getTextContent(
						XmlUtility.getChildElementByTagName(paramElement, "param-name")).trim();
				String pvalue = XmlUtility.getTextContent(
						XmlUtility.getChildElementByTagName(paramElement, "param-value")).trim();
				paramValues.put(pname, pvalue);
			}

			// 构造HttpServletWrapper
			servlets[i] = new HttpServletWrapper(this, servletName, className, loadOnStartup, paramValues);
			servletMap.put(servletName, servlets[i]);
		}

		/*
		 * 处理mapping
		 */
		nl = doc.getElementsByTagName("servlet-mapping");
		len = nl.getLength();
		for (int i = 0; i < len; i++)
		{
			// 解析Element
			Element mappingElement = (Element) nl.item(i);
			String servletName = XmlUtility.getTextContent(
					XmlUtility.getChildElementByTagName(mappingElement, "servlet-name")).trim();
			String pattern = XmlUtility.getTextContent(
					XmlUtility.getChildElementByTagName(mappingElement, "url-pattern")).trim();
			// A mapping that names an undeclared servlet fails the whole init() with
			// SERVLETNAME_ERROR, carrying the name as detail; one servlet may collect several
			// patterns.
			HttpServletWrapper servlet = servletMap.get(servletName);
			if (servlet == null)
				throw new BOFException(ExtensionErrorCode.SERVLETNAME_ERROR).setDetail(servletName);
			servlet.addPattern(pattern);
		}

		// 将需要启动时加载的servlet加载起来
		// 启动顺序相同的servlet按声明顺序加载
		TreeMap<Integer, List<HttpServletWrapper>> treeMap = new TreeMap<Integer, List<HttpServletWrapper>>();
		// TreeMap keys iterate in ascending order, so load-on-startup values 2, 0, 2 on servlets
		// A, B, C start B, then A, then C; negative values are skipped.
		for (HttpServletWrapper servlet : servlets)
		{
			if (servlet.getLoadOnStartup() >= 0)
			{
				if (!treeMap.containsKey(servlet.getLoadOnStartup()))
					treeMap.put(servlet.getLoadOnStartup(), new ArrayList<HttpServletWrapper>());
				treeMap.get(servlet.getLoadOnStartup()).add(servlet);
			}
		}
		// getServlet() is called only for its side effect here; its return value is ignored.
		for (List<HttpServletWrapper> sameOrder : treeMap.values())
			for (HttpServletWrapper servlet : sameOrder)
				servlet.getServlet();
	}

	private void readExtensionInfo() throws IOException
	{
		// 解析META-INF/extension.xml文件
		FileInputStream fis = new FileInputStream(new File(dir, "META-INF/extension.xml"));
		try
		{
			// The descriptor is validated against extension.dtd from this class's own resources,
			// and the stream is closed even when parsing fails.
			doc = XmlUtility.parseWithDTD(fis, Extension.class.getResourceAsStream("/bof/extension/extension.dtd"));
		}
		finally
		{
			fis.close();
		}

		// 读取基本信息
		Element root = doc.getDocumentElement();
		name = root.getAttribute("name");
		alias = root.getAttribute("alias");
		desc = root.getAttribute("desc");
		version = root.getAttribute("version");

		// 是否启动JSP的处理
		NodeList nl = doc.getElementsByTagName("enable-jsp-processor");
		// Each flag depends only on the element being present anywhere in the document, not on its
		// content.
		if (nl.getLength() > 0)
			enableJSP = true;

		// 是否META-INF下的类优先
		nl = doc.getElementsByTagName("prefer-meta-inf-classes");
		if (nl.getLength() > 0)
			preferMetaInfClasses = true;
	}

	/**
	 * 将一个字节流解压缩到一个目录中， 如果是目录则自动形成
	 * 
	 * @param is
	 *            zip文件的数据流
	 * @throws IOException
	 */
	private void unpack(InputStream is) throws IOException
	{
		ZipInputStream zip = new ZipInputStream(is);
		byte[] buff = new byte[4096];
		// Canonical paths resolve '..' and links, so comparing with basePrefix, which ends in a
		// separator, rejects any entry landing outside dir, including a sibling directory whose
		// name merely starts with dir's name.
		String basePath = dir.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		ZipEntry entry;
		try
		{
			while ((entry = zip.getNextEntry()) != null)
			{
				// 如果是目录则构建目录，如果是文件，那么先构建父目录
				File file = new File(dir, entry.getName());
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				else
					file.getParentFile().mkdirs();
				// The parent directory is made first, so files unpack even when the zip has no
				// directory entries; an existing file at the same path is overwritten.
				FileOutputStream fos = new FileOutputStream(file);
				try
				{
					int readed;
					// zip.read returns end-of-data at the end of the current entry, so each loop
					// copies exactly one entry.
					while ((readed = zip.read(buff)) > 0)
						fos.write(buff, 0, readed);
				}
				finally
				{
					fos.close();
				}
			}
		}
		finally
		{
			// Closing the ZipInputStream also closes the caller's stream, including the
			// FileInputStream opened by the File constructor.
			zip.close();
		}
	}

	/**
	 * 关闭一个扩展 释放和注销该扩展申请的资源
	 */
	public void close()
	{
		// 关闭所有servlet
		for (HttpServletWrapper servlet : servlets)
			servlet.destroy();
		// 关闭JSP
		if (jspProcessor != null)
			jspProcessor.destroy();

		// 清除临时目录
		if (tmpFile && dir != null)
			delete(dir);
	}

	/**
	 * 将一个目录删除，包括目录下的文件及其子目录下的内容一起删除
	 * 
	 * @param dir
	 *            要删除的目录
	 */
	private void delete(File dir)
	{
		// listFiles returns null for a non-directory or on an I/O error, and then only dir itself
		// is deleted. Children go first because File.delete fails on a non-empty directory.
		File[] fs = dir.listFiles();
		if (fs != null)
		{
			for (File f : fs)
				if (f.isDirectory())
					delete(f);
				else
					f.delete();
		}
		dir.delete();
	}

	/**
	 * 该方法能够取得静态资源文件的流， 用法同Servlet Context的功能
	 * 
	 * @param path
	 *            要取得的文件路径
	 * @return 该文件的流，如果没有这个文件则返回null
	 */
	public InputStream getResourceAsStream(String path)
	{
		// path is resolved against the extension root; a directory or missing file gives null,
		// which lets ExtensionFilter try the next extension.
		File f = new File(dir, path);

		if (f.exists() && f.isFile())
			try
			{
				return new FileInputStream(f);
			}
			catch (FileNotFoundException e)
			{
				throw new BOFException(ExtensionErrorCode.FILE_ERROR, e);
			}

		return null;
	}

	/**
	 * 返回某一资源的URL，路径相对于扩展的根目录
	 * 
	 * @param path
	 *            文件相对路径
	 * @return 该文件的URL，如果文件不存在，则返回null
	 */
	public URL getResource(String path)
	{
		// Same lookup rule as getResourceAsStream, returning a file URL instead of an open stream.
		File f = new File(dir, path);
		if (f.exists() && f.isFile())
			try
			{
				return f.toURL();
			}
			catch (MalformedURLException e)
			{
				throw new BOFException(ExtensionErrorCode.FILE_ERROR, e);
			}

		return null;
	}

	/**
	 * Built on the first getClassLoader() call and returned from the cache afterwards.
	 */
	private ClassLoader classLoader;

	/**
	 * 得到该扩展的classloader
	 * 
	 * <ul>
	 * <li>使用JSP且JSPProcessor要求使用父classloader时，直接使用当前类的classloader
	 * <li>否则以META-INF/lib下的jar包和META-INF/classes构造classloader，父classloader为当前类的classloader
	 * <li>如果设置了preferMetaInfClasses，则优先从自己的路径加载，找不到再交给父classloader
	 * </ul>
	 * 
	 * @return
	 */
	public ClassLoader getClassLoader()
	{
		// 如果classLoader已经有了，直接返回
		if (classLoader != null)
			return classLoader;

		// 如果使用jsp，查看是否要求使用父classloader
		if (enableJSP)
			classLoader = jspProcessor.useParentClassLoader() ? getClass().getClassLoader() : null;
		// When the JSP processor declines the parent loader, classLoader is still null here and a
		// URL loader is built below.
		if (classLoader != null)
			return classLoader;

		try
		{
			// 需要构造一个classloader，查找lib和classes作为classpath
			List<URL> urls = new ArrayList<URL>();

			// 将lib目录下的jar包索引到urls下
			File lib = new File(dir, "META-INF/lib");
			// Only plain files ending in .jar are taken, in listFiles order, followed by
			// META-INF/classes; a missing directory simply adds no URLs.
			if (lib.exists() && lib.isDirectory())
			{
				File[] jars = lib.listFiles(new FileFilter()
				{
					public boolean accept(File pathname)
					{
						return pathname.isFile() && pathname.getName().endsWith(".jar");
					}
				});
				if (jars != null)
					for (File f : jars)
						urls.add(f.toURL());
			}

			// classes也同样加入到urls
			File classes = new File(dir, "META-INF/classes");
			if (classes.exists() && classes.isDirectory())
				urls.add(classes.toURL());

			// 如果设置了优先由自己加载，则先从自己的路径查找，再交给父classloader
			if (preferMetaInfClasses)
				classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getClass().getClassLoader())
				{
					// Child-first order: an already loaded class, then this loader's own URLs, and
					// only then the superclass's normal parent-first lookup.
					protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
					{
						// First, check if the class has already been loaded
						Class<?> c = findLoadedClass(name);

						if (c == null)
						{
							try
							{
								// 首先在自己加载路径上找
								c = findClass(name);
							}
							catch (ClassNotFoundException e)
							{
								c = super.loadClass(name, false);
							}
						}
						if (resolve)
							resolveClass(c);
						return c;
					}

					// Resources likewise come from the extension's own URLs before the parent
					// loader.
					public URL getResource(String name)
					{
						URL url = findResource(name);
						if (url == null)
						{
							url = getParent().getResource(name);
						}
						return url;
					}
				};

			// 如果都不是，则直接构造classloader
			else
				classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getClass().getClassLoader());

			return classLoader;
		}
		catch (MalformedURLException e)
		{
			// Should not happen
			throw new BOFException(ExtensionErrorCode.CLASS_LOADER_ERROR, e);
		}
	}

	/**
	 * 如果该servletPath能处理的话，就交给这个扩展来处理
	 * 
	 * @param request
	 * @param response
	 * @return true表示该扩展处理了这个请求
	 * @throws ServletException
	 *             servlet处理过程中出现的异常
	 * @throws IOException
	 *             响应IO过程中出的错
	 */
	public boolean processMatchServlet(String servletPath, ServletRequest request, ServletResponse response)
			throws ServletException, IOException
	{
		// Servlets are tried in declaration order and the first whose match accepts servletPath
		// handles the request; doEndRequest runs in finally, so the monitor is closed even when
		// service throws.
		for (HttpServletWrapper servlet : servlets)
			if (servlet.match(servletPath))
			{
				// 启动当前请求的monitor时间
				StateModule.getInstance().doStartRequest(request);
				try
				{
					servlet.getServlet().service(request, response);
				}
				finally
				{
					StateModule.getInstance().doEndRequest(request);
				}
				return true;
			}

		return false;
	}

	/**
	 * 下级依赖的模块
	 */
	private Set<String> childModuleNames;

	/**
	 * 得到下一级的扩展
	 * 
	 * @return
	 */
	public Set<String> getChildModuleNames()
	{
		return childModuleNames;
	}

	/**
	 * 设置 childModuleNames
	 * 
	 * @param childModuleNames
	 *            the childModuleNames to set
	 */
	public void setChildModuleNames(Set<String> childModuleNames)
	{
		this.childModuleNames = childModuleNames;
	}

	/**
	 * Created on the first getServletContext() call, wrapping the framework's context with this
	 * extension, and reused afterwards.
	 */
	private ServletContextDecorator fakeServletContext;

	/**
	 * 得到一个虚拟的servlet context
	 * 
	 * @return
	 */
	public ServletContext getServletContext()
	{
		if (fakeServletContext == null)
			fakeServletContext = new ServletContextDecorator(FrameworkConfiguration.getInstance().getContext(), this);
		return fakeServletContext;
	}

	public void processJsp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException
	{
		// With JSP disabled, a fixed GBK HTML notice is written in place of the page and the
		// filter chain is not continued.
		if (!enableJSP)
		{
			OutputStream os = response.getOutputStream();
			response.setContentType("text/html;charset=GBK");
			os
					.write("<html><title>没有启用JSP</title>该扩展包没有启用JSP支持，请在extension.xml中增加&lt;enable-jsp-processor/&gt;节点启用"
							.getBytes("GBK"));
			return;
		}
		// Normally already set by init(); the second check under the lock means a call before
		// init() creates at most one processor.
		if (jspProcessor == null)
			synchronized (this)
			{
				// 再次判断一下
				if (jspProcessor == null)
				{
					jspProcessor = JSPProcessorFactory.newProcessor();
					jspProcessor.init(this);
				}
			}
		jspProcessor.service(request, response, chain);
	}

	private String name;

	private String alias;

	private String desc;

	private String version;

	/**
	 * Set by readExtensionInfo when enable-jsp-processor exists; it decides whether init() creates
	 * a processor, how the class loader is chosen and how processJsp responds.
	 */
	private boolean enableJSP;

	private boolean preferMetaInfClasses;

	private File dir;

	private Document doc;

	/**
	 * True only for the temporary directory made by unpackExtension; it guards the recursive
	 * delete in close().
	 */
	private boolean tmpFile;

	/**
	 * Filled by init() in document order; null until init() has run.
	 */
	private HttpServletWrapper[] servlets;

	private IJSPProcessor jspProcessor;

	public File getDir()
	{
		return dir;
	}

	public boolean isEnableJSP()
	{
		return enableJSP;
	}

}
