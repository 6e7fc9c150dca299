/*
 * Keeps one lazily created instance per class in a static map, built through the class's
 * no-argument constructor. The method is synchronized, so concurrent first calls for a class
 * create only one instance.
 */
package mirevel.context;

import java.util.HashMap;
import java.util.Map;

import mirevel.util.TdException;

/**
 * @title 平台上下文：每个类一个共享实例
 */
public class Context
{
	private static final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	/**
	 * 取得该类的共享实例，首次使用时用无参构造器创建
	 * @param clazz
	 * @return 共享实例
	 * @throws TdException 无法创建该类的实例
	 */
	public static synchronized Object getInstance(Class<?> clazz) throws TdException
	{
		Object instance = instances.get(clazz);
		if (instance == null)
		{
			try
			{
				// A missing or inaccessible no-argument constructor, or one that throws, is
				// rethrown as TdException carrying the class name.
				instance = clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e)
			{
				throw new TdException("无法创建实例:" + clazz.getName(), e);
			}
			instances.put(clazz, instance);
		}
		return instance;
	}
}
