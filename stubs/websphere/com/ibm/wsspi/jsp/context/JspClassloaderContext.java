/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.wsspi.jsp.context;

/**
 * Gives the class loader compiled pages load through
 */
public interface JspClassloaderContext
{
	public ClassLoader getClassLoader();
}
