package bof.framework;

/**
 * A part of the framework that can be told to reactivate
 */
public interface IReActivator
{
	public void reactivate();
}
