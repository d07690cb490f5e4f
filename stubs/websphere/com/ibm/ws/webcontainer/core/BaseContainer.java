/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.webcontainer.core;

/**
 * A container of request processors
 */
public abstract class BaseContainer
{
	private final RequestMapper requestMapper;

	protected BaseContainer(RequestMapper requestMapper)
	{
		this.requestMapper = requestMapper;
	}
}
