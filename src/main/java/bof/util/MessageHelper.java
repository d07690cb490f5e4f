package bof.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the messages of a class from the properties file named after it, beside the class
 */
public class MessageHelper
{
	private final Properties messages = new Properties();

	private MessageHelper(Class<?> clazz)
	{
		InputStream is = clazz.getResourceAsStream(clazz.getSimpleName() + ".properties");
		try
		{
			messages.load(is);
			is.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static MessageHelper getInstance(Class<?> clazz)
	{
		return new MessageHelper(clazz);
	}

	public String getMessage(String key)
	{
		return messages.getProperty(key);
	}
}
