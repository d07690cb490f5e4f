/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.utils.classloaders;

/**
 * A finder that hands on to another
 */
public class DescriptorFinder implements ClassFinder
{
	private final ClassFinder delegate;

	public DescriptorFinder(ClassFinder delegate)
	{
		this.delegate = delegate;
	}
}
