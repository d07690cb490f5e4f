/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.jsp.translator.JspTranslationContextImpl;
import com.ibm.ws.jsp.webcontainerext.JSPExtensionServletWrapper;
import com.ibm.ws.webcontainer.core.RequestMapper;

import java.io.File;
import java.net.MalformedURLException;

/**
 * The web application deployed from a document root, with its JSP processor
 */
public class WebAppImpl extends WebApp
{
	public WebAppImpl(File docRoot, ClassLoader loader) throws MalformedURLException
	{
		super(new RequestMapper(new JSPExtensionServletWrapper(new JspTranslationContextImpl(docRoot, loader))),
				loader);
	}
}
