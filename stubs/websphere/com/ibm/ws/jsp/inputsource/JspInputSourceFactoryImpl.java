/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.jsp.inputsource;

import com.ibm.ws.webcontainer.util.ExtendedDocumentRootUtils;
import com.ibm.wsspi.jsp.resource.JspInputSourceFactory;

import java.net.URL;

/**
 * Makes input sources under the web application's document root
 */
public class JspInputSourceFactoryImpl implements JspInputSourceFactory
{
	private final URL contextURL;

	private final ExtendedDocumentRootUtils edru = new ExtendedDocumentRootUtils();

	private final boolean searchClasspathForResources = false;

	private final ClassLoader classloader;

	public JspInputSourceFactoryImpl(URL contextURL, ClassLoader classloader)
	{
		this.contextURL = contextURL;
		this.classloader = classloader;
	}

	public JspInputSourceImpl createJspInputSource(String path)
	{
		return new JspInputSourceImpl(contextURL, path,
				new JspURLStreamHandler(path, edru, searchClasspathForResources, classloader));
	}
}
