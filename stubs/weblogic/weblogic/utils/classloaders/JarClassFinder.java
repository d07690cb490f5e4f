/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.utils.classloaders;

import java.io.File;

/**
 * A finder over a jar file or a classes directory
 */
public class JarClassFinder implements ClassFinder
{
	public JarClassFinder(File file)
	{
	}
}
