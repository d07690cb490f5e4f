package bof.state;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps the request being served by the current thread
 */
public class StateModule
{
	private static StateModule instance = new StateModule();

	private final ThreadLocal<ServletRequest> request = new ThreadLocal<ServletRequest>();

	protected StateModule()
	{
	}

	public static StateModule getInstance()
	{
		return instance;
	}

	public void doStartRequest(ServletRequest request)
	{
		this.request.set(request);
	}

	public void doEndRequest(ServletRequest request)
	{
		this.request.remove();
	}

	/**
	 * @return the current request's existing session, or null when there is none
	 */
	public HttpSession getSession()
	{
		ServletRequest current = request.get();
		return current == null ? null : ((HttpServletRequest) current).getSession(false);
	}
}
