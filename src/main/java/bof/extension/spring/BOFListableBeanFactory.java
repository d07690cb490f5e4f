/*
 * Bean factory that records each bean's Map and List property values under "beanName.property" and
 * merges a child bean's collection with the one its parent factory recorded under the same key.
 * After Spring applies the properties, the child's live collection is refilled with the parent's
 * entries first and its own after, so child map keys win, and the merged object also replaces the
 * parent's record.
 */
package bof.extension.spring;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class BOFListableBeanFactory extends DefaultListableBeanFactory
{
	/**
	 * Holds the collection read back from the bean through its getter, not the definition value.
	 */
	Map<String, Object> values = new HashMap<String, Object>();

	public BOFListableBeanFactory(BeanFactory internalParentBeanFactory)
	{
		super(internalParentBeanFactory);
	}

	// merges Map and List properties with the ones already set on the parent factory's bean of the same name
	@Override
	protected void applyPropertyValues(String beanName, BeanDefinition mbd, BeanWrapper bw, PropertyValues pvs)
	{
		super.applyPropertyValues(beanName, mbd, bw, pvs);

		try
		{
			for (PropertyValue pv : pvs.getPropertyValues())
			{
				String key = beanName + "." + pv.getName();
				if (pv.getValue() instanceof Map)
				{
					PropertyDescriptor pd = bw.getPropertyDescriptor(pv.getName());
					Map newMap = (Map) pd.getReadMethod().invoke(bw.getWrappedInstance());

					// The cast needs the parent to be a BOFListableBeanFactory as well; a root
					// factory has no parent, so this is null and nothing is merged.
					BOFListableBeanFactory parentBeanFactory = (BOFListableBeanFactory) getParentBeanFactory();
					if (parentBeanFactory != null)
					{
						Map map = (Map) parentBeanFactory.values.get(key);
						if (map != null)
						{
							// Example: parent {a=1,b=2} and child {b=3,c=4} give {a=1,b=3,c=4};
							// iteration order follows the bean's own map type.
							Map currentMap = new LinkedHashMap(newMap);
							newMap.clear();
							newMap.putAll(map);
							newMap.putAll(currentMap);

							parentBeanFactory.values.put(key, newMap);
						}

					}

					values.put(key, newMap);
				}
				else if (pv.getValue() instanceof List)
				{
					PropertyDescriptor pd = bw.getPropertyDescriptor(pv.getName());
					List newList = (List)pd.getReadMethod().invoke(bw.getWrappedInstance());

					BOFListableBeanFactory parentBeanFactory = (BOFListableBeanFactory) getParentBeanFactory();
					if (parentBeanFactory != null)
					{
						List list = (List) parentBeanFactory.values.get(key);
						if (list != null)
						{
							// Example: parent [x,y] and child [z] give [x,y,z]; duplicate elements
							// are kept.
							List currentList = new ArrayList(newList);
							newList.clear();
							newList.addAll(list);
							newList.addAll(currentList);
							parentBeanFactory.values.put(key, newList);
						}

					}

					values.put(key, newList);
				}
			}
		}
		catch (InvocationTargetException ex)
		{
			// Exceptions thrown by the getters are unwrapped to their cause.
			throw new IllegalArgumentException(ex.getCause());
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}
}
