/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.utils.classloaders;

import java.io.File;

/**
 * A finder over a directory
 */
public class DirectoryClassFinder implements ClassFinder
{
	public DirectoryClassFinder(File dir, boolean caseSensitive)
	{
	}
}
