package bof.sdk;

/**
 * A connection through which a client invokes methods of server classes
 */
public abstract class ClientConnector
{
	/**
	 * The server's address, null for an in-process connector
	 */
	protected final String serverAddress;

	public ClientConnector(String serverAddress)
	{
		this.serverAddress = serverAddress;
	}

	public abstract boolean open(String user, String password);

	public abstract boolean openFromDB(String user, String password);

	public abstract void close();

	/**
	 * Invokes the method on the server
	 * 
	 * @param params
	 *            the arguments as a JSON array
	 */
	protected abstract InvokeResult internalInvoke(String className, String methodName, String params);

	public InvokeResult invoke(String className, String methodName, String params)
	{
		return internalInvoke(className, methodName, params);
	}
}
