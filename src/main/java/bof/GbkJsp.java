package bof;

/**
 * Holds the resource locator the pages read their resources through
 */
public class GbkJsp
{
	/**
	 * Installed by ExtensionManager.activate
	 */
	public static IResourceLocator resourceLocator;
}
