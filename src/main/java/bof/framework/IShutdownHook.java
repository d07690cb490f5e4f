package bof.framework;

/**
 * A part of the framework that can be told to shutdown
 */
public interface IShutdownHook
{
	public void shutdown();
}
