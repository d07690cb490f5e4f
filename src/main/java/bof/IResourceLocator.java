package bof;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds a resource of the web application by its path
 */
public interface IResourceLocator
{
	/**
	 * @return the resource's stream, or null when there is none
	 */
	public InputStream getResourceAsStream(String path) throws IOException;
}
