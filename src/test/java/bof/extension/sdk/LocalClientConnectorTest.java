/*
 * Tests LocalClientConnector, which calls a method of a class named by string inside this process,
 * taking the arguments as a JSON-style array string. Results and error text come back in an
 * InvokeResult, and the connection methods are expected to throw UnsupportedOperationException.
 */
package bof.extension.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.sdk.InvokeResult;

import org.junit.Test;

public class LocalClientConnectorTest
{
	/**
	 * What the connector invokes
	 */
	public static class Calculator
	{
		public String describe(String name, int count, boolean flag)
		{
			return name + count + flag;
		}

		public static long twice(Long value)
		{
			return value * 2;
		}

		public void fail(String why)
		{
			throw new IllegalStateException(why);
		}
	}

	private final LocalClientConnector connector = new LocalClientConnector();

	private final String calculator = Calculator.class.getName();

	@Test
	public void invokesMethodsInProcess()
	{
		InvokeResult result = connector.invoke(calculator, "describe", "[\"n\", 3, true]");
		assertEquals("n3true", result.getResult());
		assertNull(result.getError());
		// The 21 is passed to the static method's Long parameter, and the result is read as a
		// Number because its boxed type may vary: 21 * 2 = 42.
		assertEquals(42, ((Number) connector.invoke(calculator, "twice", "[21]").getResult()).intValue());
	}

	@Test
	public void answersErrorsForMissingClassesMethodsAndFailedCalls()
	{
		// One argument for a three-parameter method must give an error that names the method.
		assertTrue(connector.invoke(calculator, "describe", "[1]").getError().contains("describe"));
		assertTrue(connector.invoke("no.Such", "x", "[]").getError().contains("no.Such"));
		// The error is the thrown exception's text, the class name then the message, and not the
		// reflection wrapper's.
		assertEquals("java.lang.IllegalStateException: broken",
				connector.invoke(calculator, "fail", "[\"broken\"]").getError());
	}

	@Test
	public void supportsNoConnection()
	{
		try
		{
			connector.open("u", "p");
			fail();
		}
		catch (UnsupportedOperationException e)
		{
		}
		try
		{
			connector.openFromDB("u", "p");
			fail();
		}
		catch (UnsupportedOperationException e)
		{
		}
		try
		{
			connector.close();
			fail();
		}
		catch (UnsupportedOperationException e)
		{
		}
	}
}
