package bof.extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An extension servlet that records its inits and answers with its greeting init param
 */
public class RecordingServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public static final List<String> inits = new ArrayList<String>();

	/**
	 * Run at the end of each init
	 */
	public static Runnable onInit = () -> {};

	public void init()
	{
		inits.add(getServletName());
		onInit.run();
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.getWriter().print(getInitParameter("greeting"));
	}
}
