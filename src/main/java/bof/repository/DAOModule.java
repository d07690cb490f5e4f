package bof.repository;

/**
 * Holds the class loader the data access classes and resources are loaded through
 */
public class DAOModule
{
	/**
	 * Installed by ExtensionManager.activate
	 */
	public static ClassLoader classLoader;
}
