package bof.framework.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.SimpleTypeConverter;

/**
 * Executes a method call given by class name, method name and a JSON array of arguments
 */
public class RMIServlet
{
	/**
	 * Calls the public method of that name taking as many parameters as params holds, on a new
	 * instance of the class (none for a static method)
	 * 
	 * @return {"result": value}, or {"error": message} when the class or method is missing or the
	 *         call throws
	 */
	public String processExecute(String className, String methodName, String params)
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONArray args = JSONArray.fromString(params);
			Class<?> clazz = Class.forName(className);
			for (Method method : clazz.getMethods())
			{
				Class<?>[] types = method.getParameterTypes();
				if (!method.getName().equals(methodName) || types.length != args.length())
					continue;
				SimpleTypeConverter converter = new SimpleTypeConverter();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					values[i] = converter.convertIfNecessary(args.get(i), types[i]);
				Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.newInstance();
				json.put("result", method.invoke(target, values));
				return json.toString();
			}
			throw new NoSuchMethodException(className + "." + methodName);
		}
		catch (InvocationTargetException e)
		{
			json.put("error", e.getCause().toString());
		}
		catch (Exception e)
		{
			json.put("error", e.toString());
		}
		return json.toString();
	}
}
