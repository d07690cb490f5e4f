package bof.framework;

/**
 * A part of the framework that can be told to activate
 */
public interface IModule
{
	public void activate();
}
