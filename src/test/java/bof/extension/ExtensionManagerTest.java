/*
 * Exercises ExtensionManager's discovery, activation, concurrency and shutdown on web roots and
 * extensions built by TestSupport. Each test calls start to install a new web root and then uses
 * the shared singleton manager, so the results depend on the root started last. The cases cover
 * extensions found beside the root, in WEB-INF/extensions and through extensions.list. They also
 * cover the locator and class loader that activate installs in GbkJsp and DAOModule, a second
 * caller waiting while loading runs, and removal of unpacked folders on shutdown.
 */
package bof.extension;

import static bof.extension.TestSupport.compile;
import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.folder;
import static bof.extension.TestSupport.start;
import static bof.extension.TestSupport.webRoot;
import static bof.extension.TestSupport.write;
import static bof.extension.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bof.GbkJsp;
import bof.repository.DAOModule;
import bof.state.StateModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class ExtensionManagerTest
{
	/**
	 * A zipped extension's descriptor; the system id names no real file, and the tests expect it
	 * to be accepted anyway.
	 */
	private static final String ZIPPED_XML = "<?xml version=\"1.0\"?><!DOCTYPE extension SYSTEM \"x.dtd\">"
			+ "<extension name=\"zipped\"/>";

	private final ExtensionManager manager = ExtensionManager.getInstance();

	/**
	 * The names are sorted so the assertions don't depend on discovery order.
	 */
	private static List<String> names(List<Extension> extensions)
	{
		List<String> names = new ArrayList<String>();
		for (Extension ext : extensions)
			names.add(ext.getName());
		Collections.sort(names);
		return names;
	}

	private static String read(InputStream is)
	{
		// The \A delimiter makes next() return the whole stream as one token, and a null stream
		// passes through as null.
		return is == null ? null : new Scanner(is, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void findsTheExtensionsOfExtensionsDirAndExtensionsList() throws IOException
	{
		start(webRoot(extension("single", "")));
		assertEquals("[single]", names(manager.getExtensions()).toString());

		// The web root's parent holds a plain folder, a moved extension folder and a zipped .ext;
		// only the last two are expected to count.
		File parent = folder("notAnExtension/readme.txt", "x");
		extension("inParent", "").renameTo(new File(parent, "inParent"));
		zip(new File(parent, "zipped.ext"), "META-INF/extension.xml", ZIPPED_XML);
		File absolute = extension("absolute", "");
		// The list mixes a comment, a blank line, a name relative to WEB-INF/extensions and an
		// absolute path. The expected names show that the comment and the blank line are skipped.
		File root = webRoot(parent, "WEB-INF/extensions/extensions.list", "# comment\n\nrelative\n"
				+ absolute.getPath() + "\n");
		extension("relative", "").renameTo(new File(root, "WEB-INF/extensions/relative"));
		start(root);
		assertEquals("[absolute, inParent, relative, zipped]", names(manager.getExtensions()).toString());

		File packed = webRoot(null, "WEB-INF/extensions/extensions.list", "packed.ext\n");
		zip(new File(packed, "WEB-INF/extensions/packed.ext"), "META-INF/extension.xml", ZIPPED_XML);
		ServletContext context = start(packed);
		// With no parent folder and getRealPath answering null, the listed zip is still expected
		// to be found.
		when(context.getRealPath(anyString())).thenReturn(null);
		assertEquals("[zipped]", names(manager.getExtensions()).toString());
	}

	@Test
	public void activatesAResourceLocatorAndAClassLoaderOverTheExtensions() throws Exception
	{
		// first prefers its META-INF classes and carries an app.js patch, its own
		// ConfigurationPatch.js and a log4j.properties. second only patches app.js.
		File first = extension("first", "<prefer-meta-inf-classes/>", "own.txt", "own", "vision/js/app.js.patch", "ap1",
				"vision/js/ext/ConfigurationPatch.js", "p1", "META-INF/classes/log4j.properties", "mine");
		compile(first, "demo.Only", "package demo; public class Only { }");
		File second = extension("second", "", "vision/js/app.js.patch", "ap2");
		File root = webRoot(first, "WEB-INF/extensions/extensions.list", second.getPath(), "vision/js/app.js",
				"app", "vision/js/Configuration.js", "base", "vision/js/ext/ConfigurationPatch.js", "global",
				"plain.txt", "plain");
		ServletContext context = start(root);
		List<Extension> extensions = manager.getExtensions();
		manager.activate();

		assertEquals("own", read(GbkJsp.resourceLocator.getResourceAsStream("/own.txt")));
		// The base file is followed by each extension's patch, first's before second's, joined by
		// newlines.
		assertEquals("app\nap1\nap2", read(GbkJsp.resourceLocator.getResourceAsStream("/vision/js/app.js")));
		// Any path ending in Configuration.js is expected to give the base, then the web root's
		// global patch, then each extension's patch.
		assertEquals("base\nglobal\np1", read(GbkJsp.resourceLocator.getResourceAsStream("/a/Configuration.js")));
		// Rewriting the global patch changes the next answer, so the combined text must be rebuilt
		// on each request rather than kept.
		write(new File(root, "vision/js/ext/ConfigurationPatch.js"), "global2");
		assertEquals("base\nglobal2\np1", read(GbkJsp.resourceLocator.getResourceAsStream("/Configuration.js")));

		// A plain web-root file is not served while no request is current. Once StateModule holds
		// a request whose session yields the context, the same path is answered.
		assertNull(GbkJsp.resourceLocator.getResourceAsStream("/plain.txt"));
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(request.getSession(false)).thenReturn(session);
		when(session.getServletContext()).thenReturn(context);
		StateModule.getInstance().doStartRequest(request);
		assertEquals("plain", read(GbkJsp.resourceLocator.getResourceAsStream("/plain.txt")));
		StateModule.getInstance().doEndRequest(request);

		assertEquals("demo.Only", DAOModule.classLoader.loadClass("demo.Only").getName());
		assertEquals("mine", read(DAOModule.classLoader.getResourceAsStream("log4j.properties")));
		// Expects the resource to come from inside first's folder.
		assertTrue(DAOModule.classLoader.getResource("log4j.properties").getPath().startsWith(first.getPath()));

		manager.reactivate();
		// reactivate and shutdown each drop the current list, so the next getExtensions loads a
		// new one.
		assertNotSame(extensions, manager.getExtensions());
		extensions = manager.getExtensions();
		manager.shutdown();
		assertNotSame(extensions, manager.getExtensions());
	}

	@Test
	public void makesAConcurrentCallerWaitUntilTheExtensionsAreLoaded() throws Exception
	{
		start(webRoot(extension("slow", "<servlet><servlet-name>slow</servlet-name><servlet-class>"
				+ RecordingServlet.class.getName() + "</servlet-class><load-on-startup>1</load-on-startup></servlet>")));
		CountDownLatch loading = new CountDownLatch(1);
		AtomicBoolean loaded = new AtomicBoolean();
		// The init hook signals that loading has begun, then sleeps before marking loading done.
		// The second thread calls getExtensions only after that signal and reports whether loading
		// had finished when its call returned.
		RecordingServlet.onInit = () -> {
			loading.countDown();
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}
			loaded.set(true);
		};
		FutureTask<Boolean> second = new FutureTask<Boolean>(() -> {
			loading.await();
			manager.getExtensions();
			return loaded.get();
		});
		new Thread(second).start();
		try
		{
			manager.getExtensions();
		}
		finally
		{
			// The hook is reset in finally so the slow init can't reach other tests that create
			// RecordingServlet.
			RecordingServlet.onInit = () -> {};
		}
		// True means the concurrent call returned only after the first load had completed.
		assertTrue(second.get());
	}

	@Test
	public void closesAndDeletesUnpackedExtensionsOnShutdown() throws IOException
	{
		File parent = folder();
		zip(new File(parent, "zipped.ext"), "META-INF/extension.xml", ZIPPED_XML);
		start(webRoot(parent));
		// A zipped extension runs from an unpacked folder. After shutdown that folder is expected
		// to be gone, while the next getExtensions unpacks again into a folder that exists.
		File unpacked = manager.getExtensions().get(0).getDir();
		manager.shutdown();
		assertFalse(unpacked.exists());
		assertTrue(manager.getExtensions().get(0).getDir().exists());
	}
}
