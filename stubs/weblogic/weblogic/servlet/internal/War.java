/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.servlet.internal;

import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.ClasspathClassFinder;
import weblogic.utils.classloaders.DescriptorFinder;
import weblogic.utils.classloaders.MultiClassFinder;

/**
 * The web application's archive; its class finder chain is
 * [[descriptor finder delegating to the context finder, classes and lib finder]]
 */
public class War
{
	private final MultiClassFinder classFinder = new MultiClassFinder();

	War()
	{
		MultiClassFinder webappFinder = new MultiClassFinder();
		webappFinder.addFinder(new DescriptorFinder(new ClasspathClassFinder()));
		webappFinder.addFinder(new ClasspathClassFinder());
		classFinder.addFinder(webappFinder);
	}

	public ClassFinder getClassFinder()
	{
		return classFinder;
	}
}
