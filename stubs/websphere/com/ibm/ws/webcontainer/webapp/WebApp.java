/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.webcontainer.core.BaseContainer;
import com.ibm.ws.webcontainer.core.RequestMapper;

/**
 * A web application with its class loader
 */
public abstract class WebApp extends BaseContainer
{
	private ClassLoader loader;

	protected WebApp(RequestMapper requestMapper, ClassLoader loader)
	{
		super(requestMapper);
		this.loader = loader;
	}
}
