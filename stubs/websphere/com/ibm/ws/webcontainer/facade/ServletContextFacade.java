/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.webcontainer.facade;

import bof.extension.ServletContextDecorator;

import com.ibm.ws.webcontainer.webapp.WebAppImpl;

import java.io.File;
import java.net.MalformedURLException;

import javax.servlet.ServletContext;

/**
 * The servlet context the web application is given, over its web app
 */
public class ServletContextFacade extends ServletContextDecorator
{
	private final WebAppImpl context;

	public ServletContextFacade(ServletContext servletContext, File docRoot, ClassLoader loader)
			throws MalformedURLException
	{
		super(servletContext);
		context = new WebAppImpl(docRoot, loader);
	}
}
