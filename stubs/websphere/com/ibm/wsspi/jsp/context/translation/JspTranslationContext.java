/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.wsspi.jsp.context.translation;

import com.ibm.ws.jsp.translator.JspCompilerFactory;
import com.ibm.wsspi.jsp.context.JspClassloaderContext;
import com.ibm.wsspi.jsp.resource.JspInputSourceFactory;

/**
 * What the JSP engine translates and compiles a page with
 */
public interface JspTranslationContext
{
	public String getRealPath(String path);

	public JspInputSourceFactory getJspInputSourceFactory();

	public JspCompilerFactory getJspCompilerFactory();

	public JspClassloaderContext getJspClassloaderContext();
}
