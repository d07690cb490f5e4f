/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.jsp.inputsource;

import com.ibm.ws.webcontainer.util.ExtendedDocumentRootUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens a page's file
 */
public class JspURLStreamHandler extends URLStreamHandler
{
	public JspURLStreamHandler(String path, ExtendedDocumentRootUtils edru, boolean searchClasspathForResources,
			ClassLoader classloader)
	{
	}

	protected URLConnection openConnection(URL url) throws IOException
	{
		return new File(url.getPath()).toURI().toURL().openConnection();
	}
}
