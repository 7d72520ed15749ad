/*
 * Platform stand-in for conditions: a condition of table CONDITION whose expression is an SQL
 * where clause.
 */
package psdi.common.condition;

import psdi.mbo.MboSetRemote;

public class MaxCondition
{
	private final String expression;

	MaxCondition(String expression)
	{
		this.expression = expression;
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
}
