/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.jsp.inputsource;

import java.net.URL;
import java.net.URLStreamHandler;

/**
 * A page's source: the base it is found under and its path
 */
public class JspInputSourceImpl
{
	private final URL contextURL;

	private final String relativeURL;

	private final URLStreamHandler handler;

	public JspInputSourceImpl(URL contextURL, String relativeURL, URLStreamHandler handler)
	{
		this.contextURL = contextURL;
		this.relativeURL = relativeURL;
		this.handler = handler;
	}
}
