package bof.framework;

import java.util.List;

/**
 * The framework bean of the root context; activating it activates its modules in order
 */
public class Framework
{
	private List<IModule> modules;

	public List<IModule> getModules()
	{
		return modules;
	}

	public void setModules(List<IModule> modules)
	{
		this.modules = modules;
	}

	/**
	 * Activates each module in list order
	 */
	public void activate()
	{
		if (modules != null)
			for (IModule module : modules)
				module.activate();
	}
}
