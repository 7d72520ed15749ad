package psdi.iface.mic;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of the integration work that runs on the current thread: set by the servlets,
 * beans, queue processors and channels, read further down the same call.
 */
public class IntegrationContext
{
	private static final ThreadLocal<IntegrationContext> current = new ThreadLocal<IntegrationContext>();

	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * The context of the current thread, or null.
	 */
	public static IntegrationContext getCurrentContext()
	{
		return current.get();
	}

	/**
	 * Gives the current thread a new, empty context.
	 */
	public static IntegrationContext createCurrentContext()
	{
		IntegrationContext context = new IntegrationContext();
		current.set(context);
		return context;
	}

	/**
	 * Removes the current thread's context.
	 */
	public static void destroyCurrentContext()
	{
		current.remove();
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	/**
	 * A property as text, or null.
	 */
	public String getStringProperty(String name)
	{
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * A property as a number, 0 when not set.
	 */
	public Integer getIntegerProperty(String name)
	{
		Object value = properties.get(name);
		return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public void setIntegerProperty(String name, int value)
	{
		properties.put(name, value);
	}

	/**
	 * A property as a long number, 0 when not set.
	 */
	public long getLongProperty(String name)
	{
		Object value = properties.get(name);
		return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	/**
	 * All properties.
	 */
	public Map<String, Object> getProperties()
	{
		return properties;
	}

	/**
	 * Adds properties (none for null).
	 */
	public void setProperties(Map<String, Object> map)
	{
		if (map != null)
			properties.putAll(map);
	}
}
