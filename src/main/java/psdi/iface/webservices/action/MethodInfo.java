package psdi.iface.webservices.action;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import javax.jws.WebMethod;
import javax.jws.WebResult;

/**
 * A web method of a standard service: its Java method, parameters and return value.
 */
public class MethodInfo
{
	private final Method method;
	private final WebMethod webMethod;
	private final ParamInfo[] parameters;
	private final ParamInfo returnTypeInfo;

	MethodInfo(Method method, WebMethod webMethod)
	{
		this.method = method;
		this.webMethod = webMethod;
		Parameter[] params = method.getParameters();
		parameters = new ParamInfo[params.length];
		for (int i = 0; i < params.length; i++)
			parameters[i] = new ParamInfo(params[i]);
		WebResult result = method.getAnnotation(WebResult.class);
		returnTypeInfo = new ParamInfo(result != null && !result.name().isEmpty() ? result.name() : "return",
			method.getReturnType(), method.getGenericReturnType(), null);
	}

	/**
	 * The Java method to call.
	 */
	public Method getMethod()
	{
		return method;
	}

	/**
	 * The parameters, in the method's order.
	 */
	public ParamInfo[] getParameters()
	{
		return parameters;
	}

	/**
	 * The return value; its name is the element that holds it in the response.
	 */
	public ParamInfo getReturnTypeInfo()
	{
		return returnTypeInfo;
	}

	/**
	 * Whether the method returns nothing (the reply is an empty response element).
	 */
	public boolean isVoidReturnType()
	{
		return method.getReturnType() == void.class;
	}

	/**
	 * The WSDL operation name: WebMethod.operationName, else the method name.
	 */
	public String getOperationName()
	{
		return webMethod.operationName().isEmpty() ? method.getName() : webMethod.operationName();
	}

	/**
	 * Whether the method is left out of the web service (WebMethod.exclude).
	 */
	public boolean isExcludeWS()
	{
		return webMethod.exclude();
	}
}
