package bof.extension.jspprocessor;

import bof.BOFException;
import bof.extension.util.ExtensionErrorCode;

/**
 * Factory for getting the correct implementation of <code>IJSPProcessor</code> for the web
 * application container.
 */
public class JSPProcessorFactory
{
    /**
     * Container codes. 0 means not yet detected.
     */
    public static final int TOMCAT = 1;
    public static final int WEBLOGIC = 2;
    public static final int WEBSPHERE = 3;

    /**
     * Stays 0 when no known container is found, so detection runs again on every call.
     */
    private static int      serverType = 0;

    /**
     * Constructor
     */
    private JSPProcessorFactory()
    {
    }

    /**
     * Each call returns a new processor. Throws SERVER_TYPE_ERROR when no supported container is
     * detected.
     */
    public static IJSPProcessor newProcessor()
    {
        switch (getServerType())
        {
            case TOMCAT:
                return new TomcatJSPProcessor();
            case WEBLOGIC:
                return new WebLogicJSPProcessor();
            case WEBSPHERE:
                return new WebSphereJSPProcessor();
            default:
                throw new BOFException(ExtensionErrorCode.SERVER_TYPE_ERROR);
        }
    }

    /**
     * Get the server type
     * 
     * @return the servertype
     */
    public static synchronized int getServerType()
    {
        if (serverType == 0)
        {

            // Tomcat is checked first. A container with Jasper on the classpath counts as Tomcat
            // even if WebLogic or WebSphere classes are also present.
            if (isTomcat())
            {
                serverType = TOMCAT;
            }
            else if (isWebLogic())
            {
                serverType = WEBLOGIC;
            }
            else if (isWebSphere())
            {
                serverType = WEBSPHERE;
            }
        }

        return serverType;
    }

    /**
     * Test if we are running in a WebSphere.
     * 
     * @return true if found, otherwise false
     */
    private static boolean isWebSphere()
    {
        // Detection depends only on whether a container-specific class is visible to this class's
        // loader.
        try
        {
            Class.forName("com.ibm.wsspi.jsp.context.translation.JspTranslationContext");
            return true;
        }
        catch (final ClassNotFoundException e)
        {
            // ignore
        }
        return false;
    }

    /**
     * Test if we are running in a WebLogic.
     * 
     * @return true if found, otherwise false
     */
    private static boolean isWebLogic()
    {
        try
        {
            Class.forName("weblogic.servlet.internal.ServletRequestImpl");
            return true;
        }
        catch (final ClassNotFoundException e)
        {
            // ignore
        }
        return false;
    }

    /**
     * Test if we are running in Apache Tomcat.
     * 
     * @return true if found, otherwise false
     */
    private static boolean isTomcat()
    {
        try
        {
            Class.forName("org.apache.jasper.servlet.JspServlet");
            return true;
        }
        catch (final ClassNotFoundException e)
        {
            // ignore
        }
        return false;
    }
}
