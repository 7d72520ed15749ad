package psdi.iface.webservices.action;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.jws.WebMethod;

/**
 * The web methods of a standard service.
 */
public class ServiceInfo
{
	private final Map<String, MethodInfo> methods = new TreeMap<String, MethodInfo>();

	ServiceInfo(String serviceName, Class<?> serviceClass)
	{
		for (Method method : serviceClass.getMethods())
		{
			WebMethod webMethod = method.getAnnotation(WebMethod.class);
			if (webMethod != null && !method.isBridge())
				methods.put(serviceName.toLowerCase() + method.getName(), new MethodInfo(method, webMethod));
		}
	}

	/**
	 * The web methods by their global name: the lower-cased service name followed by the method
	 * name (micloadSystemData), which is also the root element of a request.
	 */
	public Map<String, MethodInfo> getMethodInfoMap()
	{
		return Collections.unmodifiableMap(methods);
	}
}
