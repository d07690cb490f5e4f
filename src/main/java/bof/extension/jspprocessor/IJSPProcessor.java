package bof.extension.jspprocessor;

import bof.extension.Extension;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for an JSP Processor
 * 
 */
public interface IJSPProcessor
{
    /**
     * Initializes the processor for the given extension
     * 
     * @param extension
     *            the extension which supports the processor <code>IJSPProcessor</code>
     * @exception ServletException
     *                if a general problem occurs
     */
    public void init(Extension extension)
        throws ServletException;

    /**
     * Destroy this JSP Processor
     */
    public void destroy();

    /**
     * Processes a JSP request for the extension
     * 
     */
    public void service(HttpServletRequest request, HttpServletResponse response,
                        FilterChain chain)
        throws ServletException, IOException;

    /**
     * This returns a value which indicates whether jsps can use the parent class loader.
     * 
     * @return <code>true</code> if jsps have access to parent classes
     */
    public boolean useParentClassLoader();
}
