/*
 * Makes extension JSPs and classes visible to the application server's own web application class
 * lookup by inserting extra class finders into its internal finder chain through reflection. The
 * first init reaches through the servlet context's internal "war" object to two finders. It adds a
 * directory finder for each extension root to the first. It adds a jar finder for each extension's
 * META-INF/classes directory and for each jar in META-INF/lib to the second. The added finders are
 * kept in static lists so destroy can remove them. All state is static and shared by every
 * processor instance, with the installed flag allowing only one install until the next uninstall.
 * Requests are just passed on down the filter chain.
 */
package bof.extension.jspprocessor;

import bof.BOFException;
import bof.extension.Extension;
import bof.extension.ExtensionManager;
import bof.extension.util.ExtensionErrorCode;
import bof.framework.FrameworkConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processor to support WebLogic.
 */
public class WebLogicJSPProcessor implements IJSPProcessor
{
    /**
     * Delegate of the descriptor finder that receives one root-directory finder per extension;
     * uninstall skips it while null.
     */
    private static Object        caseAwareClasspathClassFinder;
    /**
     * Reflective access to that delegate's "finders" list, used by uninstall.
     */
    private static Field         caseAwareClasspathClassFinderField;
    /**
     * Only appended to, across every install, and never cleared; uninstall removes all of its
     * entries from the delegate.
     */
    private static List<Object>  jspFinders = new ArrayList<Object>();
    private static Object        classesAndLibFinder;
    /**
     * Jar finders added by the latest install; each install replaces it with a new list.
     */
    private static List<Object> classesAndLib;
    private static Field         classesAndLibFinderField;
    /**
     * Set only at the end of a complete install and reset by uninstall.
     */
    private static boolean       installed  = false;
    /**
     * Per instance; useParentClassLoader reads it, so init must run first.
     */
    private Extension               extension;

    /**
     * Destroys this processor
     */
    public void destroy()
    {
        // Removes the finders of every extension, so a later init adds them again.
        uninstall();
    }

    /**
     * Remove the class finders added by install
     */
    private void uninstall()
    {
        // Lists are removed with removeAll, which compares by equals; any reflection failure
        // becomes a BOFException.
        try
        {
            List<?> list;

            if (caseAwareClasspathClassFinder != null)
            {
                list = (List<?>) caseAwareClasspathClassFinderField
                    .get(caseAwareClasspathClassFinder);
                list.removeAll(jspFinders);
            }

            if (classesAndLibFinder != null)
            {
                list = (List<?>) classesAndLibFinderField.get(classesAndLibFinder);
                list.removeAll(classesAndLib);
            }
            installed = false;
        }
        catch (Exception e)
        {
            throw new BOFException(ExtensionErrorCode.JSP_ERROR, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init(Extension extension)
        throws ServletException
    {
        // The install covers every extension from getExtensions, not only this one; later inits do
        // nothing more until a destroy.
        this.extension = extension;
        install(FrameworkConfiguration.getInstance().getContext());
    }

    /**
     * Passes the request on to the filter chain.
     * 
     */
    public void service(HttpServletRequest request, HttpServletResponse response,
                        FilterChain chain)
        throws ServletException, IOException
    {
        // The container serves the JSP itself, using the finders that install added.
        chain.doFilter(request, response);
    }

    /**
     * The context must be the server's own class with a "war" field; otherwise
     * NoSuchFieldException becomes a BOFException. getExtensions is called below, so this can
     * trigger extension loading.
     */
    @SuppressWarnings({"unchecked"})
    private static void install(ServletContext webAppServletContext)
    {
        // install is executed only once
        if (installed)
        {
            return;
        }

        try
        {
            // get war
            Field warField = webAppServletContext.getClass().getDeclaredField("war");
            warField.setAccessible(true);
            Object war = warField.get(webAppServletContext);
            Method getClassFinder = war.getClass().getDeclaredMethod("getClassFinder");
            Object compositeWebAppFinder = getClassFinder.invoke(war);

            // Falls back to the composite finder when it has no getWebappFinder method.
            Object webappFinder = compositeWebAppFinder;

            try
            {
                Method getWebappFinder =
                    compositeWebAppFinder.getClass().getDeclaredMethod("getWebappFinder");
                webappFinder = getWebappFinder.invoke(compositeWebAppFinder);
            }
            catch (NoSuchMethodException e)
            {
                // no separate webapp finder, use the composite finder
            }

            Field findersField = webappFinder.getClass().getDeclaredField("finders");
            findersField.setAccessible(true);
            // Index 0 holds the context finder, whose own finders list is read next.
            List<?> finders = (List<?>) findersField.get(webappFinder);

            // get context classfinder
            Object multiClassFinder = finders.get(0);

            findersField = webappFinder.getClass().getDeclaredField("finders");
            findersField.setAccessible(true);
            finders = (List<?>) findersField.get(multiClassFinder);

            // [context finder, classesAndLib finder]
            Object descriptorFinder = finders.get(0);

            // Index 1 holds the finder for classes and library jars.
            classesAndLibFinder = finders.get(1);

            Field delegateField = descriptorFinder.getClass().getDeclaredField("delegate");

            delegateField.setAccessible(true);
            caseAwareClasspathClassFinder = delegateField.get(descriptorFinder);

            // add finder to descriptorFinder
            Method addFinder =
                caseAwareClasspathClassFinder.getClass().getMethod("addFinder",
                    new Class[]{Class.forName("weblogic.utils.classloaders.ClassFinder")});

            for (Extension extension : ExtensionManager.getInstance().getExtensions())
            {
                // get a DirectoryClassFinder for the extension root directory
                Constructor<?> cstr =
                    Class.forName("weblogic.utils.classloaders.DirectoryClassFinder")
                        .getConstructor(new Class[]{File.class, boolean.class});

                // One finder on each extension's root directory.
                Object jspFinder = cstr.newInstance(new Object[]{extension.getDir(), true});

                addFinder.invoke(caseAwareClasspathClassFinder, new Object[]{jspFinder});

                jspFinders.add(jspFinder);
            }

            try
            {
                // The "finders" list is declared two superclasses up, or one if that lookup fails.
                caseAwareClasspathClassFinderField =
                    caseAwareClasspathClassFinder.getClass().getSuperclass().getSuperclass()
                        .getDeclaredField("finders");
                caseAwareClasspathClassFinderField.setAccessible(true);
            }
            catch (NoSuchFieldException e)
            {
                caseAwareClasspathClassFinderField =
                    caseAwareClasspathClassFinder.getClass().getSuperclass()
                        .getDeclaredField("finders");
                caseAwareClasspathClassFinderField.setAccessible(true);
            }

            addFinder = classesAndLibFinder.getClass().getMethod("addFinder",
                new Class[]{Class.forName("weblogic.utils.classloaders.ClassFinder")});

            classesAndLibFinderField =
                classesAndLibFinder.getClass().getSuperclass().getDeclaredField("finders");
            classesAndLibFinderField.setAccessible(true);

            // The same jar finder type is used both for the classes directory and for each jar
            // file.
            Constructor<?> cstr =
                Class.forName("weblogic.utils.classloaders.JarClassFinder").getConstructor(
                    new Class[]{File.class});

            classesAndLib = new ArrayList<Object>();

            for (Extension extension : ExtensionManager.getInstance().getExtensions())
            {
                // Only existence is checked; no directory check is made.
                File classesDir = new File(extension.getDir(), "META-INF/classes");
                if (classesDir.exists())
                {
                    Object classes = cstr.newInstance(new Object[]{classesDir});
                    addFinder.invoke(classesAndLibFinder, new Object[]{classes});
                    classesAndLib.add(classes);
                }
                File libDir = new File(extension.getDir(), "META-INF/lib");
                if (libDir.exists())
                {
                    // Matches by file name only, and a null result from listFiles adds nothing.
                    File[] libs = libDir.listFiles(new FileFilter()
                    {
                        public boolean accept(File pathname)
                        {
                            return pathname.getName().endsWith(".jar");
                        }
                    });
                    if (libs != null)
                    {
                        for (File lib : libs)
                        {
                            Object jar = cstr.newInstance(new Object[]{lib});
                            addFinder.invoke(classesAndLibFinder, new Object[]{jar});
                            classesAndLib.add(jar);
                        }
                    }
                }
            }

            // Set only after every finder has been added.
            installed = true;
        }
        catch (Exception e)
        {
            throw new BOFException(ExtensionErrorCode.JSP_ERROR, e);
        }
    }

    public boolean useParentClassLoader()
    {
        // Follows the extension's isEnableJSP setting.
        return extension.isEnableJSP();
    }
}
