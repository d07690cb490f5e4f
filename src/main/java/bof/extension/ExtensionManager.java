/*
 * Finds, loads and initialises the web application's extensions, then hooks them into resource and
 * class lookup. One shared instance builds its extension list lazily in getExtensions. It reads
 * the "extensions" element of the framework configuration document, collects extensions from the
 * configured directory and from the entries in /WEB-INF/extensions/extensions.list, and then calls
 * init on each one. activate puts a resource locator on GbkJsp and a class loader on DAOModule,
 * and both call getExtensions on every lookup, so the list loads on first use. getConfiguration
 * merges Configuration.js with patch files and caches the result. shutdown and reactivate close
 * the extensions and drop the list.
 */
package bof.extension;

import bof.BOFException;
import bof.GbkJsp;
import bof.IResourceLocator;
import bof.framework.FrameworkConfiguration;
import bof.framework.IModule;
import bof.framework.IReActivator;
import bof.framework.IShutdownHook;
import bof.loader.ConfigurationBuilder;
import bof.repository.DAOModule;
import bof.state.StateModule;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtensionManager implements IModule, IReActivator, IShutdownHook
{
    /**
     * Created eagerly and returned by getInstance.
     */
    private static ExtensionManager instance = new ExtensionManager();
    /**
     * A null value means the list is not loaded. getExtensions builds it lazily, and a failed load,
     * shutdown and reactivate set it back to null.
     */
    private List<Extension>         extensions;
    /**
     * Set only by getExtensions, so getConfig returns null until the list has been loaded once;
     * activate loads the same shared configuration into a local variable and leaves this field
     * alone.
     */
    private ExtensionConfiguration  config;

    protected ExtensionManager()
    {
    }

    public static ExtensionManager getInstance()
    {
        return instance;
    }

    /**
     * Close all extensions
     */
    public void closeExtensions()
    {
        // Unlike shutdown, this keeps the list, so getExtensions still returns the closed
        // extensions afterwards.
        if (extensions != null)
        {
            for (Extension extension : extensions)
            {
                extension.close();
            }
        }
    }

    /**
     * Get all installed extensions, create the list on first call.
     * 
     * @return The list of extensions
     */
    public synchronized List<Extension> getExtensions()
    {
        if (extensions != null)
        {
            return extensions;
        }

        try
        {
            // The field is set before loading starts. A nested call made by the loading thread
            // while extensions are loading or initialising therefore gets the partly filled list
            // instead of starting a second load; other threads wait for the load to end.
            extensions = new ArrayList<Extension>();

            // A null context makes the getRealPath call below throw NullPointerException, and the
            // RuntimeException handler then resets the list.
            ServletContext servletContext = FrameworkConfiguration.getInstance().getContext();
            config = ExtensionConfiguration.getInstance();
            FrameworkConfiguration.getInstance().config();
            Document doc = FrameworkConfiguration.getInstance().getDocument();
            if (doc != null)
            {
                Element docElement = doc.getDocumentElement();

                if (docElement != null)
                {
                    Element element = XmlUtility.getChildElementByTagName(docElement, "extensions");
                    // Copies the settings of the "extensions" element into the shared
                    // ExtensionConfiguration, whose getExtensionsDir is read below.
                    XmlUtility.loadObject(element, config);
                }
            }

            // Under the servlet specification this is null when the web application is not
            // expanded on disk; list entries are then read as servlet resources instead of files.
            String extensionsPath = servletContext.getRealPath("/WEB-INF/extensions");

            // The directory step is skipped when no directory is configured, when it is missing or
            // when it is not a directory.
            if (!StringUtil.isNullOrEmpty(config.getExtensionsDir()))
            {
                File dir = new File(config.getExtensionsDir());

                if (dir.exists() && dir.isDirectory())
                {
                    // the directory is either an extension itself or contains extensions
                    if (new File(dir, "META-INF").exists()
                        && new File(dir, "META-INF/extension.xml").exists())
                    {
                        // A directory that holds META-INF/extension.xml is taken as one extension,
                        // and its children are not scanned.
                        extensions.add(new Extension(dir));
                    }
                    else
                    {
                        // Otherwise each child directory holding META-INF/extension.xml, and each
                        // regular file whose name ends in ".ext", becomes an extension. The
                        // lookups installed by activate search extensions in list order, so this
                        // order, which listFiles does not fix, decides which extension wins.
                        File[] fs = dir.listFiles(new FileFilter()
                        {
                            public boolean accept(File pathname)
                            {
                                return
                                    ((pathname.isDirectory()) && (new File(pathname, "META-INF").exists())) &&
                                    (new File(pathname, "META-INF/extension.xml").exists()) ||
                                    ((pathname.isFile()) && (pathname.getName().endsWith(".ext")));
                            }
                        });

                        // listFiles returns null on an I/O error, and then this directory adds
                        // nothing.
                        if (fs != null)
                        {
                            for (File f : fs)
                            {
                                extensions.add(new Extension(f));
                            }
                        }
                    }
                }
            }

            // The list file is read whether or not the directory step found extensions, so both
            // sources add to the same list and duplicates are kept.
            InputStream is = servletContext.getResourceAsStream("/WEB-INF/extensions/extensions.list");

            if (is != null)
            {
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        line = line.trim();

                        // Blank lines and lines that start with "#" after trimming are skipped.
                        if (line.length() == 0 || line.startsWith("#"))
                        {
                            continue;
                        }

                        if (extensionsPath != null)
                        {
                            File f;

                            // absolute path (unix root or windows drive letter)
                            if (line.length() > 1 && (line.charAt(1) == ':' || line.charAt(0) == '/'))
                            {
                                // Example: "/opt/ext/a" (first char '/') and "C:\ext\a" (second
                                // char ':') are used as given, while "a.ext" resolves to <real
                                // path of /WEB-INF/extensions>/a.ext. A line of one character is
                                // always relative.
                                f = new File(line);
                            }
                            else
                            {
                                f = new File(new File(extensionsPath), line);
                            }

                            // Entries that name a missing file are skipped without error.
                            if (f.exists())
                            {
                                extensions.add(new Extension(f));
                            }
                        }
                        else
                        {
                            // Here every entry, absolute-looking or not, is prefixed with
                            // /WEB-INF/extensions/ and read as a stream.
                            InputStream iis = servletContext.getResourceAsStream("/WEB-INF/extensions/" + line);

                            if (iis != null)
                            {
                                extensions.add(new Extension(iis));
                            }
                        }
                    }

                    reader.close();
                }
                catch (IOException e)
                {
                    // BOFException is unchecked here, since the method declares no exceptions, so
                    // the RuntimeException handler below also resets the list.
                    throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
                }
                finally
                {
                    // An IOException from this close reaches the outer IOException handler.
                    is.close();
                }
            }

            // open the extensions
            for (Extension extension : extensions)
            {
                // Runs in list order only after every source has been read; if one init throws,
                // the list is discarded and the next call reloads every extension.
                extension.init();
            }

            return extensions;
        }
        catch (IOException e)
        {
            // a failed load is not kept, so the next call loads again
            extensions = null;
            throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
        }
        catch (RuntimeException e)
        {
            extensions = null;
            throw e;
        }
    }

    @SneakyThrows
    public void activate()
    {
        // install a resource locator and a class loader that look into the extensions
        ExtensionConfiguration config = ExtensionConfiguration.getInstance();

        // Unlike getExtensions, there are no null checks here, so the framework document must
        // already be loaded.
        Element element = XmlUtility.getChildElementByTagName(
            FrameworkConfiguration.getInstance().getDocument().getDocumentElement(), "extensions");
        XmlUtility.loadObject(element, config);

        // Replaces any earlier locator in the static field; reactivate installs a fresh one.
        GbkJsp.resourceLocator = new IResourceLocator()
        {
            public InputStream getResourceAsStream(String path)
                throws IOException
            {
            	// Any path that ends this way, in any directory, is served from the merged
            	// configuration and is never looked up in extensions.
            	if (path.endsWith("Configuration.js")) {
            		return getConfiguration();
            	}
                List<Extension> extensions = getExtensions();

                if (extensions != null)
                {
                    for (Extension extension : extensions)
                    {
                        // The first extension in list order that has the path wins, so an
                        // extension can replace a resource of the web application.
                        InputStream is = extension.getResourceAsStream(path);

                        if (is != null)
                        {
                            return is;
                        }
                    }

                    // add js patch resolution
                    if (path.endsWith(".js"))
                    {
                        // Reached only when no extension has the script itself; every extension's
                        // "<path>.patch" is collected, e.g. "/app/main.js.patch" for
                        // "/app/main.js".
                        List<InputStream> patchList = null;
                        String patchName = path + ".patch";

                        for (Extension extension : extensions)
                        {
                            InputStream is = extension.getResourceAsStream(patchName);

                            if (is != null)
                            {
                                if (patchList == null)
                                {
                                    patchList = new ArrayList<InputStream>();
                                }

                                patchList.add(is);
                            }
                        }

                        if (patchList != null)
                        {
                            // The web application's own script goes first, so the combined stream
                            // yields the original and then each patch in extension order, with
                            // newlines between them.
                            patchList.add(0, FrameworkConfiguration.getInstance().getContext()
                                .getResourceAsStream(path));
                            return new JsPatchInputStream(patchList);
                        }
                    }
                }

                // Last fallback is the servlet context of the current session; with no session the
                // locator returns null.
                if (StateModule.getInstance().getSession() != null)
                {
                    return StateModule.getInstance().getSession().getServletContext()
                        .getResourceAsStream(path);
                }

                return null;
            }
        };

        // Replaces DAOModule's static loader; its parent is the loader of this class.
        DAOModule.classLoader = new ClassLoader(ExtensionManager.class.getClassLoader())
        {
            public URL getResource(String name)
            {
                List<Extension> extensions = getExtensions();

                if (extensions != null)
                {
                    for (Extension extension : extensions)
                    {
                        // Extensions are searched before super, which then asks the parent, so
                        // extension resources shadow parent ones.
                        URL url = extension.getClassLoader().getResource(name);

                        if (url != null)
                        {
                            return url;
                        }
                    }
                }

                return super.getResource(name);
            }

            public InputStream getResourceAsStream(String name)
            {
                List<Extension> extensions = getExtensions();

                if (extensions != null)
                {
                    for (Extension extension : extensions)
                    {
                        InputStream is = extension.getClassLoader().getResourceAsStream(name);

                        if (is != null)
                        {
                            return is;
                        }
                    }
                }

                return super.getResourceAsStream(name);
            }

            // Classes go the other way: the parent is tried first, and extensions are tried only
            // on ClassNotFoundException, with the first one that loads the class winning.
            public Class<?> loadClass(String name)
                throws ClassNotFoundException
            {
                try
                {
                    return super.loadClass(name);
                }
                catch (ClassNotFoundException e)
                {
                    List<Extension> extensions = getExtensions();

                    if (extensions != null)
                    {
                        for (Extension extension : extensions)
                        {
                            try
                            {
                                return extension.getClassLoader().loadClass(name);
                            }
                            catch (ClassNotFoundException ex)
                            {
                                // do nothing, get to next extension
                            }
                        }
                    }

                    // Keeps the message of the parent lookup failure; the failures of the
                    // extension loaders are dropped.
                    throw new ClassNotFoundException(e.getMessage());
                }
            }
        };
    }

    // cached configuration, rebuilt when the summed length of its sources changes
	private String resultingCfg;
	/**
	 * Sum of available() for Configuration.js, the web application patch and each extension patch,
	 * taken when resultingCfg was built.
	 */
	private int resultingCfgLength;

    /**
     * Rebuilds when there is no cache or the summed length differs. Example: 1000 + 200 + 50 gives
     * 1250 stored; if one patch grows to 60 bytes the sum becomes 1260, so it rebuilds. An edit
     * that keeps the total the same is not noticed. Extension patches come from the field
     * directly, so they count only once the list has been loaded.
     */
    public synchronized InputStream getConfiguration() throws IOException {
    	if (resultingCfg == null || !checkCfgUpToDate()) {
    		ServletContext servletContext = FrameworkConfiguration.getInstance().getContext();
    		// Configuration.js must exist, or available() throws NullPointerException.
    		InputStream is = servletContext.getResourceAsStream("/vision/js/Configuration.js");
            int len = is.available();
            String initialCfg = streamToString(is);
            
            ConfigurationBuilder cfgBuilder = new ConfigurationBuilder();
            // The base goes in first, then the web application patch, then each extension patch in
            // list order.
            cfgBuilder.addSubConfig(initialCfg);
    		is = servletContext.getResourceAsStream("/vision/js/ext/ConfigurationPatch.js");
    		if (is != null) {
                len += is.available();
    			String patch = streamToString(is);
    			cfgBuilder.doPatch(patch);
    		}
    		if (extensions != null) {
    			for (Extension extension : extensions) {
    				if (extension == null) continue;
    				InputStream pis = extension.getResourceAsStream("/vision/js/ext/ConfigurationPatch.js");
    				if (pis == null) continue;
    	            len += pis.available();
    				String patch = streamToString(pis);
    				cfgBuilder.doPatch(patch);
    			}
    		}
    		
    		resultingCfg = cfgBuilder.getConfig();
    		resultingCfgLength = len;
    	}
    	// A new stream on every call lets each caller read and close it on its own; getBytes and
    	// streamToString both use the platform default charset.
    	return stringToStream(resultingCfg);
    }

    /**
     * Sums the same lengths as getConfiguration but reads no content, closing each stream it
     * opens.
     */
    private boolean checkCfgUpToDate() throws IOException {
		ServletContext servletContext = FrameworkConfiguration.getInstance().getContext();
		InputStream is = servletContext.getResourceAsStream("/vision/js/Configuration.js");
        int len = is.available();
		is.close();
		is = servletContext.getResourceAsStream("/vision/js/ext/ConfigurationPatch.js");
		if (is != null) {
            len += is.available();
			is.close();
		}
		if (extensions != null) {
			for (Extension extension : extensions) {
				if (extension == null) continue;
				InputStream pis = extension.getResourceAsStream("/vision/js/ext/ConfigurationPatch.js");
				if (pis == null) continue;
	            len += pis.available();
				pis.close();
			}
		}
    	return len == resultingCfgLength;
    }
    
    /**
     * Reads chunks of 10240 chars until read returns -1, then closes the stream through the
     * reader.
     */
    private String streamToString(InputStream is) throws IOException {
		int BUFFER_SIZE = 10240;
		int count = 0;
        char[] buffer = new char[BUFFER_SIZE];
    	StringBuilder sb = new StringBuilder(BUFFER_SIZE);
        Reader reader = new InputStreamReader(is);
        while(true) {
            count = reader.read(buffer, 0, BUFFER_SIZE);
            if (count == -1) {
            	break;
            }
            sb.append(buffer, 0, count);
        }
        reader.close();
        return sb.toString();
    }

    private InputStream stringToStream(String s) {
    	return new ByteArrayInputStream(s.getBytes());
    }
    
    /**
     * Clear the extensions and activate again.
     * 
     */
    public void reactivate()
    {
        // Same as shutdown, but then calls activate, which reinstalls both hooks; unlike
        // getExtensions, this method is not synchronized.
        if (extensions != null)
        {
            for (Extension ext : extensions)
            {
                ext.close();
            }
        }

        extensions = null;

        activate();
    }

    /**
     * The hooks installed by activate stay in place, so any later lookup through them loads the
     * extensions again.
     */
    public void shutdown()
    {
        if (extensions != null)
        {
            for (Extension ext : extensions)
            {
                ext.close();
            }
        }

        extensions = null;
    }

    /**
     * Get the extension configuration
     * 
     * @return the config
     */
    public ExtensionConfiguration getConfig()
    {
        // Null until getExtensions has run.
        return config;
    }
}
