/*
 * Platform stand-in for conditions: a condition of table CONDITION whose expression is an SQL
 * where clause, or whose rule is a class (CustomCondition).
 */
package psdi.common.condition;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MaxCondition
{
	private final String expression;
	private final String className;

	MaxCondition(String expression, String className)
	{
		this.expression = expression;
		this.className = className;
	}

	/**
	 * The expression of the condition, or null.
	 */
	public String getExpression()
	{
		return expression;
	}

	/**
	 * The condition as a where clause for a set: its expression.
	 */
	public String toWhereClause(MboSetRemote msr)
	{
		return expression;
	}

	/**
	 * Whether a record meets the condition, as the condition's class decides.
	 */
	public boolean evaluateCondition(MboRemote mbo, Object param) throws MXException, RemoteException
	{
		try
		{
			return ((CustomCondition) Class.forName(className).getDeclaredConstructor().newInstance()).evaluateCondition(mbo, param);
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXSystemException("system", "classnotfound", new String[] { className }, e);
		}
	}
}
