/*
 * Runs client invocations in-process: internalInvoke passes the class name, method name and
 * parameter string to a new RMIServlet and wraps its JSON text reply in an InvokeResult, while the
 * connection methods are unsupported.
 */
package bof.extension.sdk;

import bof.framework.rmi.RMIServlet;
import net.sf.json.JSONObject;
import bof.sdk.ClientConnector;
import bof.sdk.InvokeResult;

public class LocalClientConnector extends ClientConnector
{

	public void close() {
		throw new UnsupportedOperationException();
	}

	public boolean open(String user, String password) {
		throw new UnsupportedOperationException();
	}
	
	public boolean openFromDB(String user, String password) {
		throw new UnsupportedOperationException();
	}

	public LocalClientConnector()
	{
		super(null);
	}

	@Override
	protected InvokeResult internalInvoke(String className, String methodName, String params)
	{

		String result = new RMIServlet().processExecute(className, methodName, params);
		return new InvokeResult(JSONObject.fromString(result));
	}

}
