/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.utils.classloaders;

import java.util.ArrayList;
import java.util.List;

/**
 * A finder made of a list of finders
 */
public class MultiClassFinder implements ClassFinder
{
	private final List<ClassFinder> finders = new ArrayList<ClassFinder>();

	public void addFinder(ClassFinder finder)
	{
		finders.add(finder);
	}
}
