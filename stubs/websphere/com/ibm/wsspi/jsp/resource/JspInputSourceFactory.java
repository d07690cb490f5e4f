/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.wsspi.jsp.resource;

import com.ibm.ws.jsp.inputsource.JspInputSourceImpl;

/**
 * Makes the input source of a page
 */
public interface JspInputSourceFactory
{
	public JspInputSourceImpl createJspInputSource(String path);
}
