package bof.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a configuration text from a base configuration followed by its patches
 */
public class ConfigurationBuilder
{
	private final List<String> parts = new ArrayList<String>();

	public void addSubConfig(String config)
	{
		parts.add(config);
	}

	/**
	 * Appends a patch after what is there
	 */
	public void doPatch(String patch)
	{
		parts.add(patch);
	}

	/**
	 * @return the parts joined by "\n" in the order given
	 */
	public String getConfig()
	{
		return String.join("\n", parts);
	}
}
