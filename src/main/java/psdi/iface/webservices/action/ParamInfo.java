package psdi.iface.webservices.action;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.jws.WebParam;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;

/**
 * A parameter (or the return value) of a web method of a standard service.
 */
public class ParamInfo
{
	private final String paramName;
	private final Class<?> paramType;
	private final Class<?> compType;
	private final String mboName;

	ParamInfo(Parameter param)
	{
		this(paramName(param), param.getType(), param.getParameterizedType(), param.getAnnotation(WSMboKey.class));
	}

	ParamInfo(String paramName, Class<?> paramType, Type genericType, WSMboKey mboKey)
	{
		this.paramName = paramName;
		this.paramType = paramType;
		this.mboName = mboKey == null ? null : mboKey.value();
		Class<?> comp = Object.class;
		if (paramType.isArray())
			comp = paramType.getComponentType();
		else if (genericType instanceof ParameterizedType)
		{
			Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			if (arg instanceof ParameterizedType)
				arg = ((ParameterizedType) arg).getRawType();
			if (arg instanceof Class)
				comp = (Class<?>) arg;
		}
		this.compType = comp;
	}

	/**
	 * The name of the parameter: WebParam.name, else the name compiled into the class (javac
	 * -parameters).
	 */
	private static String paramName(Parameter param)
	{
		WebParam webParam = param.getAnnotation(WebParam.class);
		return webParam != null && !webParam.name().isEmpty() ? webParam.name() : param.getName();
	}

	/**
	 * The name of the element that carries the value.
	 */
	public String getParamName()
	{
		return paramName;
	}

	/**
	 * The Java type.
	 */
	public Class getParamType()
	{
		return paramType;
	}

	/**
	 * The type of the items of an array or a list (Object when a list does not say).
	 */
	public Class getParamCompType()
	{
		return compType;
	}

	/**
	 * Whether the caller's user is passed (no element).
	 */
	public boolean isParamUserInfo()
	{
		return UserInfo.class.isAssignableFrom(paramType);
	}

	/**
	 * Whether the request's transaction is passed (no element).
	 */
	public boolean isParamMXTransaction()
	{
		return MXTransaction.class.isAssignableFrom(paramType);
	}

	/**
	 * Whether the value is bytes (base64 text).
	 */
	public boolean isParamByteArray()
	{
		return paramType == byte[].class;
	}

	/**
	 * Whether the value is an array (one element per item).
	 */
	public boolean isParamArray()
	{
		return paramType.isArray();
	}

	/**
	 * Whether the value is a list (one element per item).
	 */
	public boolean isParamList()
	{
		return List.class.isAssignableFrom(paramType);
	}

	/**
	 * Whether the value is a record, or an array or list of records.
	 */
	public boolean isParamMbo()
	{
		return MboRemote.class.isAssignableFrom(isParamArray() || isParamList() ? compType : paramType);
	}

	/**
	 * Whether the value is a record set.
	 */
	public boolean isParamMboSet()
	{
		return MboSetRemote.class.isAssignableFrom(paramType);
	}

	/**
	 * The object of a record parameter (WSMboKey), or null.
	 */
	public String getMboName()
	{
		return mboName;
	}

	/**
	 * The owner object of a related set parameter: no annotation of this program names one, so null.
	 */
	public String getOwnerName()
	{
		return null;
	}

	/**
	 * The relationship of a related set parameter: null, as for getOwnerName.
	 */
	public String getRelation()
	{
		return null;
	}

	/**
	 * The object structure that serializes a record value: null, records are written plainly.
	 */
	public String getMosName()
	{
		return null;
	}
}
