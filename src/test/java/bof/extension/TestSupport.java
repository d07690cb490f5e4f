package bof.extension;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bof.framework.FrameworkConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.tools.ToolProvider;

/**
 * Builds extension folders, zips and a servlet context over a web root for the tests
 */
public class TestSupport
{
	/**
	 * A new folder holding the files given as path, content pairs
	 */
	public static File folder(String... pathsAndContents) throws IOException
	{
		File dir = Files.createTempDirectory("bofTest").toFile();
		for (int i = 0; i < pathsAndContents.length; i += 2)
			write(new File(dir, pathsAndContents[i]), pathsAndContents[i + 1]);
		return dir;
	}

	/**
	 * An extension folder: its META-INF/extension.xml holds the body, then the other files
	 */
	public static File extension(String name, String body, String... pathsAndContents) throws IOException
	{
		File dir = folder(pathsAndContents);
		write(new File(dir, "META-INF/extension.xml"), "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE extension SYSTEM \"extension.dtd\">\n<extension name=\"" + name
				+ "\" alias=\"" + name + " alias\" desc=\"" + name + " desc\" version=\"1.0\">" + body
				+ "</extension>");
		return dir;
	}

	public static void write(File file, String content) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	/**
	 * Zips the entries given as name, content pairs into the file
	 */
	public static File zip(File file, String... namesAndContents) throws IOException
	{
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndContents.length; i += 2)
		{
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return file;
	}

	/**
	 * Compiles a class into META-INF/classes of the extension folder
	 */
	public static void compile(File extension, String className, String source) throws IOException
	{
		File src = new File(folder(className.replace('.', '/') + ".java", source), className.replace('.', '/')
				+ ".java");
		File out = new File(extension, "META-INF/classes");
		out.mkdirs();
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "-cp",
				System.getProperty("java.class.path"), src.getPath());
	}

	/**
	 * A servlet context answering resources and real paths from the web root, with working
	 * attributes, handed to the framework as the container's
	 */
	public static ServletContext start(final File webRoot)
	{
		ServletContext context = mock(ServletContext.class);
		final Map<String, Object> attributes = new HashMap<String, Object>();
		when(context.getResourceAsStream(anyString())).thenAnswer(i -> {
			File f = new File(webRoot, i.getArgument(0));
			return f.isFile() ? new FileInputStream(f) : null;
		});
		when(context.getRealPath(anyString())).thenAnswer(i -> new File(webRoot, i.getArgument(0)).getPath());
		when(context.getMimeType(anyString())).thenAnswer(i -> ((String) i.getArgument(0)).endsWith(".txt")
				? "text/plain" : null);
		when(context.getInitParameterNames()).thenReturn(Collections.emptyEnumeration());
		when(context.getAttributeNames()).thenAnswer(i -> Collections.enumeration(attributes.keySet()));
		when(context.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(context).setAttribute(anyString(),
				any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(context).removeAttribute(anyString());
		ExtensionManager.getInstance().shutdown();
		FrameworkConfiguration.getInstance().setContext(context);
		return context;
	}

	/**
	 * Reads a field declared by the object's class or one of its superclasses
	 */
	public static Object field(Object target, String name) throws Exception
	{
		for (Class<?> c = target.getClass();; c = c.getSuperclass())
			try
			{
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/**
	 * A web root whose framework.xml names the extensions folder
	 */
	public static File webRoot(File extensionsDir, String... pathsAndContents) throws IOException
	{
		File root = folder(pathsAndContents);
		write(new File(root, "WEB-INF/framework.xml"), "<framework><extensions><extensionsDir>"
				+ (extensionsDir == null ? "" : extensionsDir.getPath()) + "</extensionsDir></extensions></framework>");
		return root;
	}
}
