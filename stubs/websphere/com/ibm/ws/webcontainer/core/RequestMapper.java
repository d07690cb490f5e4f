/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.webcontainer.core;

/**
 * Maps a request path to its processor; here only JSP paths have one
 */
public class RequestMapper
{
	private final Object jspProcessor;

	public RequestMapper(Object jspProcessor)
	{
		this.jspProcessor = jspProcessor;
	}

	public Object map(String path)
	{
		return path.endsWith(".jsp") ? jspProcessor : null;
	}
}
