/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.classloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The web application's class loader: it loads the classes its providers hold itself, before
 * asking its parent
 */
public class CompoundClassLoader extends ClassLoader
{
	private SinglePathClassProvider[] providers;

	public CompoundClassLoader(String classPath, ClassLoader parent) throws MalformedURLException
	{
		super(parent);
		String[] paths = classPath.split(File.pathSeparator);
		providers = new SinglePathClassProvider[paths.length];
		for (int i = 0; i < paths.length; i++)
			providers[i] = new SinglePathClassProvider(paths[i]);
	}

	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		Class<?> c = findLoadedClass(name);
		if (c == null && findResource(name.replace('.', '/') + ".class") != null)
			c = findClass(name);
		return c != null ? c : super.loadClass(name, resolve);
	}

	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		URL url = findResource(name.replace('.', '/') + ".class");
		if (url == null)
			throw new ClassNotFoundException(name);
		try
		{
			InputStream is = url.openStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int readed;
			while ((readed = is.read(buff)) > 0)
				bytes.write(buff, 0, readed);
			is.close();
			return defineClass(name, bytes.toByteArray(), 0, bytes.size());
		}
		catch (IOException e)
		{
			throw new ClassNotFoundException(name, e);
		}
	}

	protected URL findResource(String name)
	{
		for (SinglePathClassProvider provider : providers)
		{
			URL url = provider.findResource(name);
			if (url != null)
				return url;
		}
		return null;
	}
}
