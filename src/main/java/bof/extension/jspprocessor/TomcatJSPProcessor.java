/*
 * Serves one JSP request for an extension by creating a JspServlet from the container's Jasper
 * engine, pointing it at the extension's servlet context and class loader, running it, and
 * destroying it afterwards. init only stores the extension that service uses, so init must come
 * first. destroy has nothing to release, and the filter chain is not used.
 */
package bof.extension.jspprocessor;

import bof.BOFException;
import bof.extension.Extension;
import bof.extension.util.ExtensionErrorCode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processor to support Apache Tomcat.
 */
public class TomcatJSPProcessor implements IJSPProcessor
{
    /**
     * Set by init; service dereferences it.
     */
    private Extension      extension;

    /**
     * Constructor for TomcatJSPProcessor
     */
    public TomcatJSPProcessor()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void init(Extension extension)
        throws ServletException
    {
        this.extension = extension;
    }

    /**
     * {@inheritDoc}
     */
    public void destroy()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void service(final HttpServletRequest request, final HttpServletResponse response,
                        FilterChain chain)
        throws ServletException, IOException
    {
        HttpServlet jspServlet;
        try
        {
            // Loaded by name on every request; any failure ends the request with a BOFException.
            jspServlet = (HttpServlet) Class.forName("org.apache.jasper.servlet.JspServlet").newInstance();
        }
        catch (Exception e)
        {
            throw new BOFException(ExtensionErrorCode.JSP_ERROR, e);
        }

        // Restored in the outer finally even when init or service throws, so the thread does not
        // keep the extension's loader.
        final ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            // set the new classloader
            Thread.currentThread().setContextClassLoader(extension.getClassLoader());

            // No init parameters; the extension's servlet context, so JSPs resolve from the
            // extension; and the request's servlet path as the servlet name.
            jspServlet.init(new ServletConfig()
            {
                /**
                 * {@inheritDoc}
                 */
                public String getInitParameter(String name)
                {
                    return null;
                }

                /**
                 * {@inheritDoc}
                 */
                public Enumeration<?> getInitParameterNames()
                {
                    return new Vector<Object>().elements();
                }

                /**
                 * {@inheritDoc}
                 */
                public ServletContext getServletContext()
                {
                    return extension.getServletContext();
                }

                /**
                 * {@inheritDoc}
                 */
                public String getServletName()
                {
                    return request.getServletPath();
                }
            });

            try
            {
                jspServlet.service(request, response);
            }
            finally
            {
                // Each per-request servlet is destroyed even when service fails.
                jspServlet.destroy();
            }
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(prevLoader);
        }
    }

    public boolean useParentClassLoader()
    {
        // JSPs served this way get no access to parent classes.
        return false;
    }
}
