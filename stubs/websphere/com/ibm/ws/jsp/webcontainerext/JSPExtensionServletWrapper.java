/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.jsp.webcontainerext;

import com.ibm.wsspi.jsp.context.translation.JspTranslationContext;

/**
 * The web application's JSP request processor
 */
public class JSPExtensionServletWrapper extends AbstractJSPExtensionServletWrapper
{
	public JSPExtensionServletWrapper(JspTranslationContext context)
	{
		super(context);
	}
}
