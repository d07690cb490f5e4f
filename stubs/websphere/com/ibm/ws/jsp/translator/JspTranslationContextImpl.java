/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.jsp.translator;

import com.ibm.ws.jsp.inputsource.JspInputSourceFactoryImpl;
import com.ibm.wsspi.jsp.context.JspClassloaderContext;
import com.ibm.wsspi.jsp.context.translation.JspTranslationContext;
import com.ibm.wsspi.jsp.resource.JspInputSourceFactory;

import java.io.File;
import java.net.MalformedURLException;

/**
 * The web application's translation context, answering from its document root
 */
public class JspTranslationContextImpl implements JspTranslationContext
{
	private final File docRoot;

	private final JspInputSourceFactory inputSourceFactory;

	private final JspCompilerFactory compilerFactory;

	private final JspClassloaderContext classloaderContext;

	public JspTranslationContextImpl(File docRoot, final ClassLoader loader) throws MalformedURLException
	{
		this.docRoot = docRoot;
		inputSourceFactory = new JspInputSourceFactoryImpl(docRoot.toURI().toURL(), loader);
		compilerFactory = new JspCompilerFactory(loader);
		classloaderContext = new JspClassloaderContext()
		{
			public ClassLoader getClassLoader()
			{
				return loader;
			}
		};
	}

	public String getRealPath(String path)
	{
		return new File(docRoot, path).getAbsolutePath();
	}

	public JspInputSourceFactory getJspInputSourceFactory()
	{
		return inputSourceFactory;
	}

	public JspCompilerFactory getJspCompilerFactory()
	{
		return compilerFactory;
	}

	public JspClassloaderContext getJspClassloaderContext()
	{
		return classloaderContext;
	}
}
