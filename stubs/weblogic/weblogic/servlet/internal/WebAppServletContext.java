/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.servlet.internal;

import bof.extension.ServletContextDecorator;

import javax.servlet.ServletContext;

/**
 * The web application's servlet context, holding its war
 */
public class WebAppServletContext extends ServletContextDecorator
{
	private final War war = new War();

	public WebAppServletContext(ServletContext context)
	{
		super(context);
	}
}
