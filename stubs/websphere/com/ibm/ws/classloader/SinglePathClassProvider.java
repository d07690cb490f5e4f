/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Provides the classes and resources of one class path entry, a folder or a jar
 */
public class SinglePathClassProvider
{
	private final URLClassLoader finder;

	public SinglePathClassProvider(String path) throws MalformedURLException
	{
		finder = new URLClassLoader(new URL[] { new File(path).toURI().toURL() }, null);
	}

	URL findResource(String name)
	{
		return finder.findResource(name);
	}
}
