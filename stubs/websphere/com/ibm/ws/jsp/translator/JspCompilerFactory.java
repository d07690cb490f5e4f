/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.jsp.translator;

/**
 * Makes the compiler of pages, which compiles against its loader
 */
public class JspCompilerFactory
{
	private ClassLoader loader;

	public JspCompilerFactory(ClassLoader loader)
	{
		this.loader = loader;
	}
}
