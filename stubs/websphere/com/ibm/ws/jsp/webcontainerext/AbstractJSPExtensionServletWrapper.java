/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.jsp.webcontainerext;

import com.ibm.wsspi.jsp.context.translation.JspTranslationContext;

/**
 * Serves JSP requests, translating pages with its context
 */
public abstract class AbstractJSPExtensionServletWrapper
{
	private JspTranslationContext context;

	protected AbstractJSPExtensionServletWrapper(JspTranslationContext context)
	{
		this.context = context;
	}
}
