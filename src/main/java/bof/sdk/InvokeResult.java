package bof.sdk;

import net.sf.json.JSONObject;

/**
 * The answer to an invocation: {"result": value} or {"error": message}
 */
public class InvokeResult
{
	private final JSONObject json;

	public InvokeResult(JSONObject json)
	{
		this.json = json;
	}

	/**
	 * @return the method's result, or null when there is none
	 */
	public Object getResult()
	{
		return json.opt("result");
	}

	/**
	 * @return the error message, or null when the call succeeded
	 */
	public String getError()
	{
		return json.has("error") ? json.getString("error") : null;
	}
}
