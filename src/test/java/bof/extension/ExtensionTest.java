/*
 * Exercises Extension on its own. It reads the descriptor from a folder, a zip file and a stream.
 * It must refuse a descriptor that breaks the DTD, a mapping to an undeclared servlet and a zip
 * entry outside the unpack folder. Class loading from META-INF is checked with and without the
 * preference for the extension's own classes.
 */
package bof.extension;

import static bof.extension.TestSupport.compile;
import static bof.extension.TestSupport.extension;
import static bof.extension.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.extension.util.ExtensionErrorCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class ExtensionTest
{
	/**
	 * A zip descriptor with every attribute set; folder extensions from TestSupport supply their
	 * own alias, desc and version.
	 */
	private static final String XML = "<?xml version=\"1.0\"?><!DOCTYPE extension SYSTEM \"any.dtd\">"
			+ "<extension name=\"zipped\" alias=\"z\" desc=\"a zip\" version=\"2.0\"/>";

	@Test
	public void loadsFromAFolderAZipFileAndAStream() throws IOException
	{
		Extension folder = new Extension(extension("ext1", ""));
		assertEquals("ext1 alias", folder.getAlias());
		assertEquals("ext1 desc", folder.getDesc());
		assertEquals("1.0", folder.getVersion());

		File file = zip(File.createTempFile("bof", ".ext"), "META-INF/extension.xml", XML, "a/b.txt", "b");
		Extension zipped = new Extension(file);
		assertEquals("zipped", zipped.getName());
		assertEquals("2.0", zipped.getVersion());
		assertNotNull(zipped.getResourceAsStream("/a/b.txt"));
		zipped.init();
		// The folder is read after init and must no longer exist once close runs.
		File unpacked = zipped.getDir();
		zipped.close();
		assertFalse(unpacked.exists());

		// A stream over the same zip is expected to give the same descriptor.
		assertEquals("a zip", new Extension(new FileInputStream(file)).getDesc());
	}

	@Test
	public void refusesAnExtensionXmlThatBreaksTheDtd() throws IOException
	{
		try
		{
			// <unknown/> is not in the DTD, so the constructor itself is expected to throw, before
			// init.
			new Extension(extension("bad", "<unknown/>"));
			fail();
		}
		catch (BOFException e)
		{
		}
	}

	@Test
	public void refusesAMappingOfAnUnknownServlet() throws IOException
	{
		Extension ext = new Extension(extension("ext", "<servlet-mapping><servlet-name>none</servlet-name>"
				+ "<url-pattern>/x</url-pattern></servlet-mapping>"));
		try
		{
			// The mapping names a servlet that was never declared. The error is expected at init,
			// not at construction, with the name as the detail.
			ext.init();
			fail();
		}
		catch (BOFException e)
		{
			assertEquals(ExtensionErrorCode.SERVLETNAME_ERROR + ": none", e.getMessage());
		}
	}

	@Test
	public void refusesAZipEntryOutsideTheFolder() throws IOException
	{
		// The entry ../evil.txt would resolve outside the unpack folder. The stream constructor is
		// expected to refuse it with an IOException that names the entry.
		File file = zip(File.createTempFile("bof", ".ext"), "META-INF/extension.xml", XML, "../evil.txt", "x");
		try
		{
			new Extension(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains("../evil.txt"));
		}
	}

	@Test
	public void loadsClassesAndResourcesFromMetaInf() throws Exception
	{
		File dir = extension("ext", "");
		compile(dir, "demo.Only", "package demo; public class Only { }");
		zip(new File(dir, "META-INF/lib/res.jar"), "demo/res.txt", "from the jar");
		ClassLoader loader = new Extension(dir).getClassLoader();
		// A class compiled into the extension is defined by the extension's own loader. Jars in
		// META-INF/lib are searched for resources as well.
		assertEquals(loader, loader.loadClass("demo.Only").getClassLoader());
		assertNotNull(loader.getResource("demo/res.txt"));
	}

	@Test
	public void prefersItsOwnCopyOfAClassOnlyWhenAsked() throws Exception
	{
		String source = "package bof.extension; public class TestSupport { }";
		File plain = extension("plain", "");
		compile(plain, "bof.extension.TestSupport", source);
		File prefer = extension("prefer", "<prefer-meta-inf-classes/>");
		compile(prefer, "bof.extension.TestSupport", source);

		// Without the flag, the class already loaded from the test classpath comes back. With
		// <prefer-meta-inf-classes/>, the extension's loader defines its own copy.
		assertEquals(TestSupport.class, new Extension(plain).getClassLoader().loadClass(TestSupport.class.getName()));
		ClassLoader own = new Extension(prefer).getClassLoader();
		assertEquals(own, own.loadClass(TestSupport.class.getName()).getClassLoader());
	}
}
